/*
 * Turns a package path into loaded Class objects. loadClass first gets class names from
 * PackageUtil through loadClassName, then on its first call loads each name with Class.forName.
 * Names and classes are cached in static fields, so later calls return the same lists whatever
 * path they pass. Classes that fail to load are logged and left out, so the list may be shorter
 * than the name list.
 */
package com.gallatro.mis.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>扫描某包下所有class文件并加载，结果只在首次调用时生成。</p>
 * 
 *
 */
public final class PackageScanner
{
    private static Logger LOGGER = Logger.getLogger(PackageScanner.class);
    
    /**
     * Both stay null until first use; after that, the packagePath of later calls is ignored.
     */
    private static List<String> CLASS_NAMES = null;
    private static List<Class<?>> CLASS_LIST = null;
    
    private PackageScanner()
    {
        
    }
    
    /**
     * 载入该包下所有类名称
     * @param packagePath
     * @return
     */
    public static List<String> loadClassName(String packagePath)
    {
        if(CLASS_NAMES == null)
            CLASS_NAMES = PackageUtil.getClassName(packagePath, true);
            
        return CLASS_NAMES;
    }
    
    /**
     * 载入该包下所有类
     * @param packagePath
     * @return
     */
    public static List<Class<?>> loadClass(String packagePath)
    {
        LOGGER.debug("尝试扫描[" + packagePath + "]下所有Class……");
        List<String> classNames = loadClassName(packagePath);
        // Checked apart from CLASS_NAMES, so the class list is built only once even though
        // loadClassName runs on every call.
        if(CLASS_LIST == null)
        {
            CLASS_LIST = new ArrayList<>();
            
            // A null name list leaves an empty class list, and that empty list is cached for all
            // later calls.
            if(classNames != null)
            {
                for(String name : classNames)
                {
                    tryLoadClass(name);
                }
            }
        }
        return CLASS_LIST;
    }
    
    /**
     * 尝试加载某一个类
     * @param name
     */
    private static void tryLoadClass(String name)
    {
        try
        {    
            LOGGER.debug("检查：" + name + "");
            // forName also initializes the class and runs its static initializers, which is why
            // ExceptionInInitializerError is among the caught errors.
            Class<?> c = Class.forName(name);
            CLASS_LIST.add(c);
        }
        catch(NoClassDefFoundError | ClassNotFoundException | ExceptionInInitializerError e)
        {
            LOGGER.error("类[" + name + "]加载失败！");
            e.printStackTrace();
        }
    }
}
