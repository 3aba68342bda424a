/*
 * Lists the fully qualified names of the classes in a package by asking the class loader for every
 * resource that matches the package's slash path and scanning each one. Resources inside jars are
 * walked entry by entry, and directory resources are walked recursively on disk. Both add to one
 * shared list, so a package found in several classpath roots yields names from each, with repeats
 * kept. Sub-packages are included only when childPackage is true.
 */
package com.gallatro.mis.core;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * <p>查找某包下所有类的名称，目录与jar包中的类都会被找到。</p>
 */
public final class PackageUtil
{
    private static Logger LOGGER = Logger.getLogger(PackageUtil.class);
    
    private PackageUtil()
    {
        
    }
    
    /**
     * 获取某包下所有类名称
     * @param packagePath 包名
     * @param childPackage 是否包含子包
     * @return
     */
    public static List<String> getClassName(String packagePath, boolean childPackage)
    {
        List<String> classNames = new ArrayList<>();
        // Class-loader resource names use slashes, so a.b.c is looked up as a/b/c.
        String path = packagePath.replace('.', '/');
        try
        {
            Enumeration<URL> urls = PackageUtil.class.getClassLoader().getResources(path);
            while (urls.hasMoreElements())
            {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol()))
                {
                    // The whole jar is opened, and addJarClassNames keeps only the entries under
                    // the package path.
                    JarFile jarFile = ((JarURLConnection) url.openConnection()).getJarFile();
                    addJarClassNames(classNames, jarFile, path, childPackage);
                }
                else if ("file".equals(url.getProtocol()))
                {
                    // URL paths are percent-encoded, so a directory whose name contains spaces
                    // would not be found without decoding.
                    File dir = new File(URLDecoder.decode(url.getPath(), "UTF-8"));
                    addDirClassNames(classNames, dir, packagePath, childPackage);
                }
            }
        }
        catch (IOException e)
        {
            // On an I/O failure the error is logged and the names gathered so far are still
            // returned.
            LOGGER.error("扫描[" + packagePath + "]失败！");
            e.printStackTrace();
        }
        return classNames;
    }
    
    private static void addDirClassNames(List<String> classNames, File dir, String packagePath, boolean childPackage)
    {
        // listFiles returns null when dir cannot be listed; nothing is added then.
        File[] files = dir.listFiles();
        if (files == null)
            return;
        // An empty package name (the classpath root) gets no leading dot.
        String prefix = packagePath.isEmpty() ? "" : packagePath + ".";
        for (File file : files)
        {
            String name = file.getName();
            if (file.isDirectory())
            {
                // Recursion extends the dotted prefix by the directory name, so directory c under
                // a.b is scanned as a.b.c.
                if (childPackage)
                    addDirClassNames(classNames, file, prefix + name, true);
            }
            else if (name.endsWith(".class"))
            {
                // For example, Foo.class under a.b gives a.b.Foo, and a nested class file
                // Foo$Bar.class gives a.b.Foo$Bar.
                classNames.add(prefix + name.substring(0, name.length() - ".class".length()));
            }
        }
    }
    
    private static void addJarClassNames(List<String> classNames, JarFile jarFile, String path, boolean childPackage)
    {
        String prefix = path.isEmpty() ? "" : path + "/";
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements())
        {
            String name = entries.nextElement().getName();
            // Without childPackage, an entry counts only if no slash follows the prefix: with
            // prefix a/b/, a/b/C.class passes and a/b/c/D.class does not.
            if (name.startsWith(prefix) && name.endsWith(".class")
                    && (childPackage || name.indexOf('/', prefix.length()) < 0))
            {
                // The entry path loses .class and its slashes become dots, so a/b/C.class gives
                // a.b.C.
                classNames.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
            }
        }
    }
}
