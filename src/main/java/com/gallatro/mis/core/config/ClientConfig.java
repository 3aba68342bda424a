/*
 * Holds client settings in static fields that loadConfig fills: the server IP and port from
 * ConfigReader, and a device ID built from the machine's MAC addresses. Until loadConfig has run,
 * the getters return an empty IP, port 0, and a null MAC list and device ID. Nothing guards
 * against concurrent loads, so loadConfig is meant to run once before the getters are read.
 */
package com.gallatro.mis.core.config;

import com.gallatro.mis.util.OSUtil;
import com.gallatro.mis.util.StringUtil;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 记录一些客户端基础配置信息
 *
 */
public class ClientConfig {
    private static Logger LOGGER = Logger.getLogger(ClientConfig.class);

    private static String ip = "";
    /**
     * 客户端连接的服务器IP地址
     * @return
     */
    public static String getIP()
    {
        return ip;
    }
    private static int port = 0;

    /**
     * 获取连接的服务器端口
     * @return
     */
    public static int getPort()
    {
        return port;
    }

    private static List<String> macList;
    public static List<String> getMacList() {
        return macList;
    }

    private static String deviceID;

    public static String getDeviceID() {
        return deviceID;
    }

    public static boolean loadConfig()
    {
        boolean result = true;
        try {
            ConfigReader configReader = ConfigReader.getInstance();

            macList = OSUtil.getInstance().getMacList();
            StringBuilder macs = new StringBuilder();
            for(String mac : macList)
            {
                macs.append(mac).append("-");
            }

            // Each MAC is followed by a dash, so MACs A and B give "A-B-", and StringUtil.getMD5
            // of that string becomes the device ID; a different list order gives a different ID.
            deviceID = StringUtil.getMD5(macs.toString());

            ip = configReader.getValue("IP");
            // A missing or non-numeric Port makes parseInt throw, and loadConfig then returns
            // false, but the MAC list, device ID and IP already assigned keep their new values.
            port = Integer.parseInt(configReader.getValue("Port"));
        } catch (Exception e) {
            LOGGER.info("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2\ufffd\ufffd\ufffd\ufffd");
            result = false;
            e.printStackTrace();
        }
        return result;
    }
}
