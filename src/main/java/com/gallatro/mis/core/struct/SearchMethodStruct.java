/*
 * Invokes a search handler whose first two arguments are the request and a JDBC connection, then
 * closes the connection. The handler's return value is discarded and invoke returns null on every
 * path, so any result has to travel on the request. On a reflection or SQL failure, the request
 * gets a null result, code -1 and the exception text, and the error is logged.
 */
package com.gallatro.mis.core.struct;

import com.gallatro.mis.core.model.MISSocketRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SearchMethodStruct extends BaseMethodStruct{
    private static Logger LOGGER = Logger.getLogger(SearchMethodStruct.class);

    public SearchMethodStruct(Method method, Object object) {
        super(method, object);
    }

    @Override
    public Object invoke(Object... args) {
        if(!super.checkParameter(args))
        {
            System.out.println("参数不符合条件啊~");
            for(Object o : args)
            {
                System.out.println(o == null ? null : o.getClass().getName());
            }
            return null;
        }
        // Wrong types of the request and connection are not caught, so they propagate to the
        // caller. The connection, when there is one, is closed whether or not the method throws.
        MISSocketRequest request = (MISSocketRequest)args[0];
        try (Connection conn = (Connection)args[1]) {
            Object [] newArgs = new Object[super.getParameters().length];
            for(int i=0; i<newArgs.length; ++i)
            {
                newArgs[i] = args[i];
            }
            if(this.checkVersion(request.getVersion()))
            {
                super.getMethod().invoke(super.getObject(), newArgs);
            }
            else
            {
                super.infeasibleVersion(request);
            }
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | SQLException e) {
            // Clears any result the handler stored before it failed, so the client sees only the
            // error.
            request.setResult(null);
            request.setCode(-1);
            request.setMessage(e.toString());
            e.printStackTrace();
            getLogger().error(e);
        }
        return null;
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }
}
