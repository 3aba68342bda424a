/*
 * Runs one parsed Android request on a pool thread. It stamps the request with the connection's
 * user key, overriding whatever username the client sent. It then invokes the user method
 * registered for the request type, falling back to the method registered under 1001 when the type
 * has no entry.
 */
package com.gallatro.mis.server.channel;

import com.gallatro.mis.core.UserMethodLoader;
import com.gallatro.mis.core.model.MISSocketRequest;
import com.gallatro.mis.core.struct.UserMethodStruct;

import org.apache.log4j.Logger;

public class AndroidRequestHandler implements Runnable {
    private static Logger LOGGER = Logger.getLogger(AndroidRequestHandler.class);
    private MISSocketRequest request;
    private AndroidMessageHandler androidMessageHandler;

    public AndroidRequestHandler(MISSocketRequest request, AndroidMessageHandler androidMessageHandler) {
        this.request = request;
        this.androidMessageHandler = androidMessageHandler;
    }

    @Override
    public void run() {
        if (request != null && androidMessageHandler != null) {
            // The connector info is set before this task is created, because channelRead registers
            // the user before dispatching.
            request.setUsername(androidMessageHandler.getConnecterInfo().getUserKey());
            UserMethodStruct userMethodStruct = UserMethodLoader.getUserMethod(request.getType());
            if (userMethodStruct != null) {
                LOGGER.info("执行方法：[" + userMethodStruct.getName() + "]……");
                userMethodStruct.invoke(request, androidMessageHandler.getChannelHandlerContext(), androidMessageHandler);
            } else {
                userMethodStruct = UserMethodLoader.getUserMethod(1001);
                userMethodStruct.invoke(request, androidMessageHandler.getChannelHandlerContext(), androidMessageHandler);
            }
        }
    }
}
