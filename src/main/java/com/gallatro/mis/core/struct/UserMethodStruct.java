/*
 * Wraps a user-function method and its target object exactly as a database method is wrapped. The
 * only difference is that it reports through its own logger, which the superclass reaches through
 * getLogger.
 */
package com.gallatro.mis.core.struct;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * 用户功能方法（MISSocketRequest, ChannelHandlerContext, ...），调用方式与数据库方法相同
 */
public class UserMethodStruct extends DatabaseMethodStruct {
    private static Logger LOGGER = Logger.getLogger(UserMethodStruct.class);

    public UserMethodStruct(Method method, Object object) {
        super(method, object);
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }
}
