/*
 * Manages one shared SQLite connection for login records, query records and project info.
 * setConnection opens it and must run before the other methods. Rows are written and updated by
 * reflection: each public no-argument getX method becomes a column named X, so record classes must
 * mirror the table columns. Every public method is synchronized on the class, so only one thread
 * at a time uses the single connection.
 */
package com.gallatro.mis.server.db;

import com.gallatro.mis.core.config.ConfigReader;
import com.gallatro.mis.util.Tools;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 本地SQLite记录库：登录记录、查询记录、项目信息
 * 列名与各记录类的setter名称一致（Tools.getSQLData按setter名称读列）
 */
public class SQLiteManager {
	private static Logger LOGGER = Logger.getLogger(SQLiteManager.class);

	/**
	 * Tables are created only when missing, so reopening an existing file keeps its rows; column
	 * names equal getter names without the get prefix.
	 */
	private static final String[] CREATE_TABLES = {
			"CREATE TABLE IF NOT EXISTS login_record (DeviceId TEXT, Ip TEXT, LoginName TEXT, Time TEXT, UserName TEXT)",
			"CREATE TABLE IF NOT EXISTS query_record (RequestCode INTEGER, UserName TEXT, QueryTime TEXT, ProjectName TEXT, "
					+ "Overtime INTEGER, Ip TEXT, RequestJson TEXT, LoginName TEXT)",
			"CREATE TABLE IF NOT EXISTS project_info (DeviceId TEXT, ProjectName TEXT, ExpressName TEXT, Type INTEGER, "
					+ "City TEXT, LocalHost TEXT, StartUpDate TEXT, ProgramVersion TEXT, ProjectCreatedDate TEXT, "
					+ "ProjectNo TEXT, Remarks TEXT, SearchPlan TEXT, DataBaseName TEXT, DataBaseIP TEXT, "
					+ "DataBaseAccount TEXT, DataBasePassword TEXT, DeviceLocalHost TEXT)" };

	private static Connection CONNECTION;

	/**
	 * @Description 打开配置文件中的SQLite文件，缺少的表会被创建
	 */
	public static synchronized void setConnection() {
		String file = ConfigReader.getInstance().getValue("SQLiteFile");
		try {
			// The SQLite driver creates the file if it does not exist yet.
			CONNECTION = DriverManager.getConnection("jdbc:sqlite:" + file);
			try (Statement statement = CONNECTION.createStatement()) {
				for (String sql : CREATE_TABLES) {
					statement.execute(sql);
				}
			}
			LOGGER.info("SQLite数据库已打开：" + file);
		} catch (SQLException e) {
			// A failure is only logged; later calls use whatever connection the field holds.
			LOGGER.error("SQLite数据库打开失败：" + file);
			e.printStackTrace();
		}
	}

	/**
	 * @Description 按对象的getter写入一行
	 */
	public static synchronized boolean insert(String table, Object object) {
		// Class.getMethods returns methods in no fixed order, but columns and values come from the
		// same list, so they stay aligned.
		List<Method> getters = getters(object.getClass());
		StringBuilder columns = new StringBuilder();
		StringBuilder values = new StringBuilder();
		for (Method getter : getters) {
			// For example, getUserName gives column UserName; a LoginRecord yields five columns
			// and five placeholders.
			columns.append(columns.length() > 0 ? ", " : "").append(getter.getName().substring(3));
			values.append(values.length() > 0 ? ", " : "").append("?");
		}
		String sql = "INSERT INTO " + table + " (" + columns + ") VALUES (" + values + ")";
		try (PreparedStatement statement = CONNECTION.prepareStatement(sql)) {
			for (int i = 0; i < getters.size(); i++) {
				// Parameter indexes are one-based, hence i + 1.
				statement.setObject(i + 1, getters.get(i).invoke(object));
			}
			// Reflection and SQL exceptions alike are caught, logged and returned as false.
			return statement.executeUpdate() > 0;
		} catch (Exception e) {
			LOGGER.error("写入[" + table + "]失败：" + e);
			return false;
		}
	}

	/**
	 * @Description 按键列的值更新一行的所有列
	 * @Return 修改的行数，失败为0
	 */
	public static synchronized <T> int update(String table, Class<T> oClass, T object, String keyColumn) {
		// Getters come from oClass rather than the object's runtime class, so getters declared
		// only in a subclass are left out.
		List<Method> getters = getters(oClass);
		StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
		Method keyGetter = null;
		for (Method getter : getters) {
			String column = getter.getName().substring(3);
			// The key column is matched case-insensitively against getter names, and it is also
			// assigned its own value in the SET list.
			if (column.equalsIgnoreCase(keyColumn)) {
				keyGetter = getter;
			}
			sql.append(column).append(" = ?, ");
		}
		// Drops the trailing comma and space after the last assignment.
		sql.setLength(sql.length() - 2);
		sql.append(" WHERE ").append(keyColumn).append(" = ?");
		try (PreparedStatement statement = CONNECTION.prepareStatement(sql.toString())) {
			for (int i = 0; i < getters.size(); i++) {
				statement.setObject(i + 1, getters.get(i).invoke(object));
			}
			// The key value binds to the last placeholder, after one placeholder per column.
			statement.setObject(getters.size() + 1, keyGetter.invoke(object));
			return statement.executeUpdate();
		} catch (Exception e) {
			LOGGER.error("更新[" + table + "]失败：" + e);
			return 0;
		}
	}

	/**
	 * Row mapping is delegated to Tools.getSQLData while this class's lock is held; someBody is
	 * passed through unchanged.
	 */
	public static synchronized <T> List<T> getSQLData(String sql, Class<T> oClass, String someBody) {
		return Tools.getSQLData(sql, CONNECTION, oClass, someBody);
	}

	/**
	 * 无参数的getX方法，X即列名
	 */
	private static List<Method> getters(Class<?> oClass) {
		List<Method> getters = new ArrayList<>();
		for (Method m : oClass.getMethods()) {
			// Inherited public getters count too, so a subclass record writes its parent's
			// columns; getClass is excluded by the declaring-class check.
			if (m.getName().startsWith("get") && m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class) {
				getters.add(m);
			}
		}
		return getters;
	}
}
