/*
 * Holds one static dbcp2 pool for the MariaDB database, which initialize sets and insertData uses,
 * so initialize must run before any insert. Passing a pool installs it as given. Passing null
 * builds a new pool from the DBDriver, DBUrl, DBUser and DBPassword config keys.
 */
package com.gallatro.mis.server.db;

import com.gallatro.mis.core.config.ConfigReader;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.log4j.Logger;

/**
 * MariaDB连接池管理（反馈信息等）
 */
public class DataBaseManager {
	private static Logger LOGGER = Logger.getLogger(DataBaseManager.class);

	private static BasicDataSource DATA_SOURCE;

	/**
	 * @Description 初始化连接池
	 * @Param basicDataSource 指定的连接池，为null时按配置文件创建
	 */
	public static void initialize(BasicDataSource basicDataSource) {
		if (basicDataSource == null) {
			ConfigReader config = ConfigReader.getInstance();
			basicDataSource = new BasicDataSource();
			basicDataSource.setDriverClassName(config.getValue("DBDriver"));
			basicDataSource.setUrl(config.getValue("DBUrl"));
			basicDataSource.setUsername(config.getValue("DBUser"));
			basicDataSource.setPassword(config.getValue("DBPassword"));
		}
		// Replacing the field does not close the pool it held before.
		DATA_SOURCE = basicDataSource;
	}

	/**
	 * @Description 执行一条插入语句
	 * @Return 执行成功为true
	 */
	public static boolean insertData(String sql) {
		try (Connection conn = DATA_SOURCE.getConnection(); Statement statement = conn.createStatement()) {
			// The affected-row count is ignored: any statement that runs without an SQLException
			// counts as success.
			statement.executeUpdate(sql);
			return true;
		} catch (SQLException e) {
			LOGGER.error("数据库插入失败：" + e.getMessage());
			return false;
		}
	}
}
