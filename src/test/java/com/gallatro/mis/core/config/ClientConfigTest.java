/*
 * Checks that the client configuration reads the server address and port, derives its device id
 * from the machine's MAC addresses, and reports failure when the port is missing or not a number.
 */
package com.gallatro.mis.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class ClientConfigTest {
    @Test
    public void loadsServerAddressAndDeviceId() throws Exception {
        assertTrue(ClientConfig.loadConfig());
        assertEquals("127.0.0.1:8989", ClientConfig.getIP() + ":" + ClientConfig.getPort());

        // Builds the expected id the same way: each address as dash-joined upper-case hex, every
        // address followed by a dash, then the MD5 of that text.
        StringBuilder macs = new StringBuilder();
        List<String> list = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = ni.getHardwareAddress();
            if (mac != null && mac.length > 0) {
                StringBuilder one = new StringBuilder();
                for (byte b : mac)
                    one.append(one.length() > 0 ? "-" : "").append(String.format("%02X", b));
                macs.append(one).append("-");
                list.add(one.toString());
            }
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(macs.toString().getBytes(StandardCharsets.UTF_8));
        // %032x keeps the leading zeros that BigInteger drops, so a digest whose first byte is
        // 0x0f still prints as 32 hex digits starting 0f.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), ClientConfig.getDeviceID());
        // Requires at least one address, so the comparisons are not made on empty input.
        assertFalse(list.isEmpty());
        assertEquals(list, ClientConfig.getMacList());
    }

    @Test
    public void portThatIsNotANumberFails() throws Exception {
        // Reaches the shared ConfigReader's Properties by reflection so Port can be changed in
        // place; the finally block puts the value back for other tests.
        Field field = ConfigReader.class.getDeclaredField("properties");
        field.setAccessible(true);
        Properties properties = (Properties) field.get(ConfigReader.getInstance());
        String port = properties.getProperty("Port");
        properties.setProperty("Port", "not a port");
        try {
            assertFalse(ClientConfig.loadConfig());
            // A missing key must fail as well, not only a non-numeric value.
            properties.remove("Port");
            assertFalse(ClientConfig.loadConfig());
        } finally {
            properties.setProperty("Port", port);
        }
    }
}
