/*
 * Builds a table of user methods, keyed by version string and then by code, from the classes that
 * PackageScanner loads. It reads the same MISSearchMethod annotation as SearchMethodLoader, but it
 * takes only methods whose first two parameters are MISSocketRequest and a Netty
 * ChannelHandlerContext. The second parameter type therefore decides which of the two loaders
 * registers an annotated method. Each match is wrapped in a UserMethodStruct that shares one
 * instance of its class, and getUserMethod returns it or null.
 */
package com.gallatro.mis.core;

import com.gallatro.mis.core.annotaion.MISSearchMethod;
import com.gallatro.mis.core.annotaion.SearchMethodVersion;
import com.gallatro.mis.core.model.MISSocketRequest;
import com.gallatro.mis.core.struct.UserMethodStruct;

import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class UserMethodLoader
{
    private static Logger LOGGER = Logger.getLogger(UserMethodLoader.class);
    
    private static final ConcurrentHashMap<String, ConcurrentHashMap<Integer, UserMethodStruct>> MIS_USER_METHOD = new ConcurrentHashMap<>();
    
    public static UserMethodStruct getUserMethod(int code)
    {
        // "" is the version key for methods that have no SearchMethodVersion annotation.
        return getUserMethod("", code);
    }
    
    public static UserMethodStruct getUserMethod(String version, int code)
    {
        // A null result from the outer map means no method was ever loaded for this version.
        ConcurrentHashMap<Integer, UserMethodStruct> map = MIS_USER_METHOD.get(version);
        if (map != null)
        {
            return map.get(code);
        }
        return null;
    }
    
    private UserMethodLoader()
    {
        
    }
    
    @Deprecated
    public static void loadMethod()
    {
        // Uses "" as the package path, though PackageScanner hands back its cached list if any
        // loader scanned before.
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
                    
                    // A method whose second parameter is Connection fails here, so search-style
                    // methods under the same annotation are not registered twice.
                    if (parameters.length >= 2 && parameters[0].getType() == MISSocketRequest.class
                            && parameters[1].getType() == ChannelHandlerContext.class)
                    {
                        // Created lazily and shared by every qualifying method of the class; a
                        // class without one is never instantiated.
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
                            ConcurrentHashMap<Integer, UserMethodStruct> methodMap = MIS_USER_METHOD.get(version);
                            if (methodMap == null)
                            {
                                methodMap = new ConcurrentHashMap<>();
                                MIS_USER_METHOD.put(version, methodMap);
                            }
                            UserMethodStruct struct = new UserMethodStruct(m, obj);
                            // Duplicate codes within one version keep only the last method
                            // registered.
                            methodMap.put(ann.code(), struct);
                            
                            LOGGER.debug("加载用户功能方法[" + "名称：" + ann.name() + ", 代码："
                                    + ann.code() + ", 版本：" + version + ", 方法程序名称：" + m.getName() + "]");
                        }
                    }
                }
                catch (Exception e)
                {
                    // The error is only printed; the remaining methods of the class are still
                    // checked.
                    e.printStackTrace();
                }
            }
        }
    }
}
