package com.gallatro.mis.core.struct;

import com.gallatro.mis.core.model.MISSocketRequest;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class DatabaseMethodStruct extends BaseMethodStruct{
    private static Logger LOGGER = Logger.getLogger(DatabaseMethodStruct.class);
    public DatabaseMethodStruct(Method method, Object object) {
        super(method, object);
    }

    /**
     *
     * @param args 0: MISSocketRequest
     * @return
     */
    @Override
    public Object invoke(Object... args) {
        Object result = null;
        if(!super.checkParameter(args))
        {
            System.out.println("DataBaseStruct:参数不符合条件啊~");
            // On mismatch, argument class names are printed for diagnosis, and null is returned.
            for(Object o : args)
            {
                System.out.println(o == null ? null : o.getClass().getName());
            }
            return result;
        }
        try {
            // The first argument must be the request; a wrong type is caught below and yields
            // null, with nothing to mark as failed.
            MISSocketRequest request = (MISSocketRequest)args[0];

            Object [] newArgs = new Object[super.getParameters().length];
            for(int i=0; i<newArgs.length; ++i)
            {
                newArgs[i] = args[i];
            }
            if(this.checkVersion(request.getVersion()))
            {
                // Returns the method's result only when the version check passes; otherwise null.
                result = super.getMethod().invoke(super.getObject(), newArgs);
            }
            else
            {
                super.infeasibleVersion(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed call returns null too, so the request carries code -1 and the error.
            if(args[0] instanceof MISSocketRequest)
            {
                ((MISSocketRequest)args[0]).setCode(-1);
                ((MISSocketRequest)args[0]).setMessage(e.toString());
            }
        }
        return result;
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }
}
