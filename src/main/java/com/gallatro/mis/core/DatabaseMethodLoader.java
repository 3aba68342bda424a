/*
 * Builds a lookup table of database handler methods from the classes that PackageScanner loads,
 * keyed first by version string and then by integer code. loadMethod walks the class list, and
 * checkClass registers each method that carries MISDatabaseMethod and whose first two parameters
 * are MISSocketRequest and Connection. Each registered method is wrapped in a DatabaseMethodStruct
 * together with one instance of its class. getDatabaseMethod only finds entries after loadMethod
 * has run, and returns null for any version or code never registered.
 */
package com.gallatro.mis.core;

import com.gallatro.mis.core.annotaion.MISDatabaseMethod;
import com.gallatro.mis.core.annotaion.SearchMethodVersion;
import com.gallatro.mis.core.model.MISSocketRequest;
import com.gallatro.mis.core.struct.DatabaseMethodStruct;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class DatabaseMethodLoader
{
    private static Logger LOGGER = Logger.getLogger(DatabaseMethodLoader.class);
    
    /**
     * Outer key is the version string, or "" for methods with no SearchMethodVersion annotation;
     * the inner key is the annotation's code.
     */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<Integer, DatabaseMethodStruct>> MIS_DATABASE_METHOD = new ConcurrentHashMap<>();
    
    public static DatabaseMethodStruct getDatabaseMethod(int code)
    {
        // "" is the key under which unversioned methods are stored, so this finds only methods
        // registered without a version annotation.
        return getDatabaseMethod("", code);
    }
    
    public static DatabaseMethodStruct getDatabaseMethod(String version, int code)
    {
        // An unknown version yields null here; an unknown code under a known version yields null
        // from the inner map.
        ConcurrentHashMap<Integer, DatabaseMethodStruct> map = MIS_DATABASE_METHOD.get(version);
        if (map != null)
        {
            return map.get(code);
        }
        return null;
    }
    
    public static void loadMethod(String packagePath)
    {
        final List<Class<?>> classList = PackageScanner.loadClass(packagePath);
        
        for (final Class<?> c : classList)
        {
            checkClass(c);
        }
    }
    
    private static void checkClass(Class<?> cClass)
    {
        final Method[] methods = cClass.getDeclaredMethods();
        
        // The instance is created lazily, so a class with no qualifying method is never
        // instantiated, and every qualifying method of one class shares the same object.
        Object obj = null;
        
        for (final Method m : methods)
        {
            MISDatabaseMethod ann = m.getAnnotation(MISDatabaseMethod.class);
            if (ann != null)
            {
                try
                {
                    final Parameter[] parameters = m.getParameters();
                    
                    // Extra parameters after the first two are allowed; an annotated method that
                    // fails this check is skipped without any log entry.
                    if (parameters.length >= 2 && parameters[0].getType() == MISSocketRequest.class
                            && parameters[1].getType() == Connection.class)
                    {
                        // newInstance needs an accessible no-argument constructor; if it throws,
                        // the catch skips this method and obj stays null, so the next qualifying
                        // method tries again.
                        if (obj == null)
                            obj = cClass.newInstance();
                        SearchMethodVersion versionAnnotation = m.getAnnotation(SearchMethodVersion.class);
                        String[] versions = {""};
                        if (versionAnnotation != null)
                        {
                            versions = versionAnnotation.version();
                        }
                        
                        for (final String version : versions)
                        {
                            ConcurrentHashMap<Integer, DatabaseMethodStruct> methodMap = MIS_DATABASE_METHOD.get(version);
                            if (methodMap == null)
                            {
                                methodMap = new ConcurrentHashMap<>();
                                MIS_DATABASE_METHOD.put(version, methodMap);
                            }
                            DatabaseMethodStruct struct = new DatabaseMethodStruct(m, obj);
                            // A second method with the same code and version replaces the first;
                            // for versions {"", "v2"} one method is stored twice, with a separate
                            // struct under each key.
                            methodMap.put(ann.code(), struct);
                            
                            LOGGER.debug("加载数据库查询方法[" + "名称：" + ann.name() + ", 代码："
                                    + ann.code() + ", 版本：" + version + ", 方法程序名称：" + m.getName() + "]");
                        }
                    }
                }
                catch (Exception e)
                {
                    // Failures are only printed, and the loop goes on with the next method of the
                    // class.
                    e.printStackTrace();
                }
            }
        }
    }
}
