/*
 * Starts an application from its launcher class. run reads MISApplicationEnter from that class and
 * chooses the client path for CLIENT and the server path for any other type. Both paths
 * instantiate the class and call start(). The client path first makes sure the cache directory
 * exists, and a class without the annotation makes run return without doing anything.
 */
package com.gallatro.mis.core;

import com.gallatro.mis.core.annotaion.MISApplicationEnter;
import com.gallatro.mis.core.assembly.MISProgramLuncher;
import com.gallatro.mis.core.model.MISApplicationType;

import java.io.File;

import org.apache.log4j.Logger;

public final class MISCoreLuncher
{
    private static Logger LOGGER = Logger.getLogger(MISCoreLuncher.class);
    
    /**
     * Relative path, so it is resolved against the process's working directory.
     */
    public final static String CACHE_DIR_PATH = "../MIS/cache";
    
    public static void run(Class<? extends MISProgramLuncher> mainClass)
    {
        MISApplicationEnter enter = mainClass.getAnnotation(MISApplicationEnter.class);
        if(enter != null)
        {
            if(enter.applicationType() == MISApplicationType.CLIENT)
            {
                lunchClientProgram(mainClass, enter);
            }
            else
            {
                lunchServerProgram(mainClass, enter);
            }
        }
    }
    
    /**
     * 启动本地客户服务器
     * @param mainClass
     * @param enter
     */
    private static void lunchClientProgram(Class<? extends MISProgramLuncher> mainClass, MISApplicationEnter enter)
    {
        LOGGER.debug("作为项目服务器客户端启动……");
        //首先，必须有缓存文件夹。
        File cacheDir = new File(CACHE_DIR_PATH);
        if(!cacheDir.exists())
        {
            // The mkdirs result is not checked; start() still runs if the directory could not be
            // created.
            cacheDir.mkdirs();
        }
        instanceLuncher(mainClass);
    }
    
    private static void lunchServerProgram(Class<? extends MISProgramLuncher> mainClass, MISApplicationEnter enter)
    {
        LOGGER.debug("作为云端服务器服务端启动……");
        instanceLuncher(mainClass);
    }
    
    private static void instanceLuncher(Class<? extends MISProgramLuncher> mainClass)
    {
        try
        {
            // Needs an accessible no-argument constructor; if instantiation fails the error is
            // printed and start() is never called, while exceptions thrown by start() are not
            // caught here.
            MISProgramLuncher luncher = mainClass.newInstance();
            luncher.start();
        }
        catch (InstantiationException | IllegalAccessException e)
        {
            e.printStackTrace();
        }
    }
}
