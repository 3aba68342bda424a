/*
 * Wraps a reflected method and the object it is called on, so handlers can be run through one
 * abstract invoke. The constructor records the method name, makes the method accessible, caches
 * its parameters, and reads an optional TargetAppVersion as the minimum client version.
 * SearchMethodStruct and DatabaseMethodStruct call checkParameter first, then checkVersion with
 * the request's version, and call infeasibleVersion to mark the request when the version is too
 * low.
 */
package com.gallatro.mis.core.struct;

import com.gallatro.mis.core.annotaion.TargetAppVersion;
import com.gallatro.mis.core.model.MISSocketRequest;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.math.BigInteger;

import org.apache.log4j.Logger;

public abstract class BaseMethodStruct {
    private String name = null;
    private Method method;
    private Object object;
    /**
     * Stays empty when there is no TargetAppVersion or its version is empty, and checkVersion then
     * lets every caller through, even one with a null version.
     */
    private String targetVersion = "";

    private Parameter[] parameters;

    public BaseMethodStruct(Method method, Object object)
    {
        this.method = method;
        this.object = object;
        name = this.method.getName();
        // Lets invoke reach methods that are not public.
        this.method.setAccessible(true);
        TargetAppVersion version = this.method.getAnnotation(TargetAppVersion.class);
        if(version != null)
        {
            targetVersion = version.version();
        }

        parameters = method.getParameters();

    }

    public abstract Object invoke(Object ... args);

    protected boolean checkParameter(Object ... args)
    {
        // Arguments beyond the parameter count are accepted, and callers pass on only the first
        // parameters.length of them; for example, a two-parameter method accepts three arguments.
        if(args.length < parameters.length)
            return false;

        for(int i=0; i<parameters.length; ++i)
        {
            Parameter p = parameters[i];
            Object o = args[i];

            Class<?> pClass = p.getType();
            // A null argument fits any parameter but a primitive one.
            if(o == null)
            {
                if(pClass.isPrimitive())
                    return false;
                continue;
            }
            Class<?> aClass = o.getClass();

            // Primitive parameter types are compared as their boxed types, which the arguments
            // arrive as.
            if(pClass.isPrimitive())
                pClass = MethodType.methodType(pClass).wrap().returnType();
            // The check is by class only, with no widening: an Integer argument for a long
            // parameter fails, because Long is not assignable from Integer.
            if(pClass != aClass && !pClass.isAssignableFrom(aClass))
            {
                return false;
            }
        }
        return true;
    }

    public Parameter[] getParameters() {
        return parameters;
    }

    /**
     * A null user version passes only when there is no target version; otherwise it must compare
     * equal or higher, so user "1.10" against target "1.9" passes because 10 beats 9 numerically.
     */
    public boolean checkVersion(String userVersion)
    {
        boolean result = false;
        if(userVersion == null)
        {
            if("".equals(targetVersion))
            {
                return true;
            }
            return false;
        }
        if("".equals(targetVersion))
        {
            result = true;
        }
        else
        {
            result = compareVersion(userVersion, targetVersion) >= 0;
        }
        return result;
    }

    /**
     * Compares dotted versions part by part: numerically where both parts are numbers, so "10.0"
     * ranks above "9.0", and as strings otherwise. A missing part counts as "0".
     */
    private static int compareVersion(String a, String b)
    {
        String[] aParts = a.split("\\.");
        String[] bParts = b.split("\\.");
        for(int i=0; i<Math.max(aParts.length, bParts.length); ++i)
        {
            String aPart = i < aParts.length ? aParts[i] : "0";
            String bPart = i < bParts.length ? bParts[i] : "0";
            // BigInteger keeps long digit runs from overflowing, and padding makes "1.0" equal
            // "1". Mixed parts fall back to string order, so "2" ranks above "10a" because '2'
            // sorts after '1'.
            int result = aPart.matches("\\d+") && bPart.matches("\\d+")
                    ? new BigInteger(aPart).compareTo(new BigInteger(bPart)) : aPart.compareTo(bPart);
            if(result != 0)
                return result;
        }
        return 0;
    }

    protected void infeasibleVersion(MISSocketRequest request)
    {
        // Code -1 and this message mark the request as refused; invoke returns null, so the client
        // learns the reason from the request.
        request.setCode(-1);
        request.setMessage("应用版本过低，无法使用此功能！");
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Method getMethod() {
        return method;
    }

    public Object getObject() {
        return object;
    }

    public abstract Logger getLogger();
}
