/*
 * Gathers SQL sentence arrays from annotated fields of the scanned classes into a table keyed by
 * version string and then by code. loadSentence walks PackageScanner's class list, and checkClass
 * creates one instance of a class once it meets a field carrying SQLSentenceValue. It then reads
 * such fields from that instance, private ones included. Only values that are String[] are stored,
 * and getSentence returns the stored array or null.
 */
package com.gallatro.mis.core;

import com.gallatro.mis.core.annotaion.FieldVersion;
import com.gallatro.mis.core.annotaion.SQLSentenceValue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class SQLSentenceLoader
{
    private static Logger LOGGER = Logger.getLogger(SQLSentenceLoader.class);
    
    /** SQL语句存储结构：<版本，<代码，实际语句内容>>  */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<Integer, String[]>> SQL_SENTENCE = new ConcurrentHashMap<>();
    
    /**
     * 获取SQL语句
     * @param code
     * @return
     */
    public static String[] getSentence(int code)
    {
        // "" is the version key used for fields without a FieldVersion annotation.
        return getSentence("", code);
    }
    
    /**
     * 获取SQL语句
     * @param version
     * @param code
     * @return
     */
    public static String[] getSentence(String version, int code)
    {
        // A missing version gives null here, and a missing code gives null from the inner map.
        ConcurrentHashMap<Integer, String[]> map = SQL_SENTENCE.get(version);
        if (map != null)
        {
            return map.get(code);
        }
        return null;
    }
    
    private SQLSentenceLoader()
    {
        
    }
    
    public static void loadSentence(String packagePath)
    {
        final List<Class<?>> classList = PackageScanner.loadClass(packagePath);
        
        for (final Class<?> c : classList)
        {
            checkClass(c);
        }
    }
    
    private static void checkClass(Class<?> cClass)
    {
        // The single try covers the whole class, so one failing field abandons the remaining
        // fields of that class.
        try
        {
            final Field[] fields = cClass.getDeclaredFields();
            
            Object instance = null;
            
            for (final Field field : fields)
            {
                SQLSentenceValue sentenceValue = field.getAnnotation(SQLSentenceValue.class);
                if (sentenceValue != null)
                {
                    // The instance is created before any field is read, so values set by
                    // initializers or the constructor are the ones stored.
                    if(instance == null)
                        instance = cClass.newInstance();
                    
                    field.setAccessible(true);
                    Object obj = field.get(instance);
                    // A null value or any type other than String[] is skipped without a log entry.
                    if(obj instanceof String[])
                    {
                        FieldVersion fieldVersion = field.getAnnotation(FieldVersion.class);
                        String[] versions = {""};
                        if (fieldVersion != null)
                        {
                            versions = fieldVersion.value();
                        }
                        // The array read from the field is stored as is, and every version key for
                        // this field points to that same array object.
                        String[] value = (String[]) obj;
                        for(String version : versions)
                        {
                            ConcurrentHashMap<Integer, String[]> methodMap = SQL_SENTENCE.get(version);
                            if (methodMap == null)
                            {
                                methodMap = new ConcurrentHashMap<>();
                                SQL_SENTENCE.put(version, methodMap);
                            }
                            
                            // A later field with the same code and version replaces the earlier
                            // entry.
                            methodMap.put(sentenceValue.value(), value);
                        }
                        // Logged once per field, even when it is stored under several versions.
                        LOGGER.debug("找到SQL语句：" + sentenceValue.value());
                    }
                }
            }
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
