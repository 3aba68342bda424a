/*
 * Builds the table of search methods from the classes that PackageScanner loads, keyed by version
 * string and then by the code in MISSearchMethod. A method qualifies only if its first three
 * parameters are MISSocketRequest, Connection and String. Each qualifying method is wrapped in a
 * SearchMethodStruct that shares one lazily created instance of its class. getSearchMethod returns
 * the struct, or null when the version or the code was never registered. loadMethod has to run
 * before lookups can find anything.
 */
package com.gallatro.mis.core;

import com.gallatro.mis.core.annotaion.MISSearchMethod;
import com.gallatro.mis.core.annotaion.SearchMethodVersion;
import com.gallatro.mis.core.model.MISSocketRequest;
import com.gallatro.mis.core.struct.SearchMethodStruct;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * <p>该类加载用于安卓的查询方法。
 * 其存储结构如下：<版本，<功能代码，方法信息结构>>。</p>
 * 
 *
 */
public final class SearchMethodLoader
{
    private static Logger LOGGER = Logger.getLogger(SearchMethodLoader.class);
    
    /**
     * <p>安卓功能方法程序库，结构为：<br>
     * [版本，[功能代码，方法信息结构]]</p>
     * 
     */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<Integer, SearchMethodStruct>> MIS_SEARCH_PLAN = new ConcurrentHashMap<>();
    
    public static SearchMethodStruct getSearchMethod(int code)
    {
        // Looks up under "", the key for methods without a SearchMethodVersion annotation.
        return getSearchMethod("", code);
    }
    
    /**
     * 根据查询代码查找方法
     * @param version
     * @param code
     * @return
     */
    public static SearchMethodStruct getSearchMethod(String version, int code)
    {
        // Two lookups, and either one may miss: an unknown version returns null at once, and an
        // unknown code returns null from the inner map.
        ConcurrentHashMap<Integer, SearchMethodStruct> map = MIS_SEARCH_PLAN.get(version);
        if(map != null)
        {
            return map.get(code);
        }
        return null;
    }
    
    private SearchMethodLoader()
    {
        
    }
    
    @Deprecated
    public static void loadMethod()
    {
        // Passes "" as the package path; because PackageScanner caches its first result, a list
        // already scanned by another loader is reused instead.
        loadMethod("");
    }
    
    public static void loadMethod(String packagePath)
    {
        final List<Class<?>> classList = PackageScanner.loadClass(packagePath);
        
        for (final Class<?> c : classList)
        {
            checkClass(c);
        }
    }
    
    /**
     * 检查类中的方法
     * @param cClass
     */
    private static void checkClass(Class<?> cClass)
    {
        final Method[] methods = cClass.getDeclaredMethods();
        
        Object obj = null;
        
        for (final Method m : methods)
        {
            MISSearchMethod ann = m.getAnnotation(MISSearchMethod.class);
            if (ann != null)
            {
                try
                {
                    final Parameter[] parameters = m.getParameters();
                    
                    // Extra parameters beyond the third are allowed; annotated methods failing the
                    // check are skipped without logging.
                    if (parameters.length >= 3 && parameters[0].getType() == MISSocketRequest.class
                            && parameters[1].getType() == Connection.class
                            && parameters[2].getType() == String.class)
                    {
                        // One instance per class, made only when the first qualifying method is
                        // found; if construction throws, this method is skipped and the next
                        // qualifying one tries again.
                        if (obj == null)
                            obj = cClass.newInstance();
                        // With no version annotation the method goes under "" only; with {"a",
                        // "b"} it is stored under both keys.
                        SearchMethodVersion versionAnnotation = m.getAnnotation(SearchMethodVersion.class);
                        String[] versions = {""};
                        if (versionAnnotation != null)
                        {
                            versions = versionAnnotation.version();
                        }
                        
                        for (final String version : versions)
                        {
                            ConcurrentHashMap<Integer, SearchMethodStruct> methodMap = MIS_SEARCH_PLAN.get(version);
                            if (methodMap == null)
                            {
                                methodMap = new ConcurrentHashMap<>();
                                MIS_SEARCH_PLAN.put(version, methodMap);
                            }
                            // A fresh struct is made for each version, each wrapping the same
                            // Method and instance.
                            SearchMethodStruct struct = new SearchMethodStruct(m, obj);
                            // The same code under the same version overwrites the earlier method.
                            methodMap.put(ann.code(), struct);
                            
                            LOGGER.debug("加载安卓功能方法[" + "名称：" + ann.name() + ", 代码："
                                    + ann.code() + ", 版本：" + version + ", 方法程序名称：" + m.getName() + "]");
                        }
                    }
                }
                catch (Exception e)
                {
                    // The exception is printed and scanning goes on with the class's next method.
                    e.printStackTrace();
                }
            }
        }
    }
}
