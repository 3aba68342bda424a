/*
 * Provides one shared instance whose getMacList walks every network interface and formats each
 * hardware address as upper-case hex bytes joined by dashes.
 */
package com.gallatro.mis.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * 本机系统信息
 */
public class OSUtil {
    private static OSUtil INSTANCE = new OSUtil();

    public static OSUtil getInstance() {
        return INSTANCE;
    }

    private OSUtil() {
    }

    /**
     * @Description 获取本机所有网卡的MAC地址
     * @Return 形如 00-1A-2B-3C-4D-5E 的地址列表
     */
    public List<String> getMacList() throws SocketException {
        List<String> macList = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            byte[] mac = interfaces.nextElement().getHardwareAddress();
            // Interfaces without a hardware address, such as loopback, return null or an empty
            // array and are skipped.
            if (mac == null || mac.length == 0) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                if (i > 0) {
                    sb.append("-");
                }
                // %02X on a Byte treats negative values as unsigned, so -1 prints as FF and 10 as
                // 0A.
                sb.append(String.format("%02X", mac[i]));
            }
            macList.add(sb.toString());
        }
        return macList;
    }
}
