/*
 * Loads config.properties from the classpath once, while the class initializes, into one shared
 * instance whose getValue returns a property or null. A missing file is only logged and leaves
 * every key unset, so every lookup then returns null.
 */
package com.gallatro.mis.core.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 读取类路径下的配置文件 config.properties
 */
public class ConfigReader {
    private static Logger LOGGER = Logger.getLogger(ConfigReader.class);

    public final static String CONFIG_FILE = "config.properties";

    private static ConfigReader INSTANCE = new ConfigReader();

    public static ConfigReader getInstance() {
        return INSTANCE;
    }

    private Properties properties = new Properties();

    private ConfigReader() {
        try (InputStream in = ConfigReader.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (in != null) {
                // Wrapping the stream in a UTF-8 reader keeps non-Latin values intact;
                // Properties.load on a raw stream would decode it as ISO-8859-1.
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } else {
                LOGGER.error("找不到配置文件：" + CONFIG_FILE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @Description 获取配置项
     * @Param key 配置名称
     * @Return 配置值，不存在时为null
     */
    public String getValue(String key) {
        return properties.getProperty(key);
    }
}
