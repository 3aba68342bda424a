/*
 * Static helpers that convert between JSON and objects with Gson, format dates relative to now,
 * read a text file, list stack frames, map query rows onto objects through their setters, format
 * percentages, and build SQL from annotated objects. createSQL walks an object's declared fields,
 * passing each to createSQLCheckField, which appends an AND condition whose value goes through
 * escapeSQLValue. createSQL may also switch to a second table name based on a boolean field. Most
 * methods catch their own exceptions, print the stack trace and return null, an empty string or a
 * partly built result instead of throwing.
 */
package com.gallatro.mis.util;

import com.gallatro.mis.core.annotaion.SQLFieldObject;
import com.gallatro.mis.core.annotaion.SQLTableName;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

//1. transform object to json, json to object.
//2. get resultSet data
//3. calculate percent
//4. create sql 
public class Tools {
	
	/***
	 * transform json to object. 
	 * ***/	
	public static <T> T getObjectFromJson(String json, Class<T> oClass) {
		// Stays null when Gson throws, such as on malformed JSON, so callers must check for null.
		T result = null;
		try {
			Gson gs = new Gson();
			result = gs.fromJson(json, oClass);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/***
	 * transform json to object. 
	 * ***/	
	public static <T> T getObjectFromJson(String json, Type type) {
		T result = null;
		try {
			Gson gs = new Gson();
			// A parameterized Type, such as one from Gson's TypeToken, keeps generic element types
			// that a plain Class loses.
			result = gs.fromJson(json, type);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/***
	 * transform object to json
	 * ***/
	public static String getJsonFromObject(Object obj) {
		String result = null;
		try {
			Gson gs = new Gson();
			result = gs.toJson(obj);
		}
		catch (Exception e) {
			// On a serialization failure the caller gets an empty string, not null.
			result = "";
		}
		return result;
	}
	
	/***
	 * get current host ip
	 * ***/
	public static String getLocalHost() {
		// Stays empty when the local host cannot be resolved.
		String result = "";
		try {
			result = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/***
	 * get current time
	 * pattern: "yyyy-MM-dd HH:mm:ss" or other.
	 * **/
	public static String getCurrentTime(String pattern) {
		// A new formatter is made on each call because SimpleDateFormat is not safe to share
		// between threads.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
		return simpleDateFormat.format(new Date());
	} 
	
	/***
	 * get last or previous day
	 * **/
	public static String getLastDay(String pattern, int days) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
		Date date = new Date();
		// Shifts by whole 24-hour spans, and a negative count moves into the past. The 24L keeps
		// the product in long arithmetic: 30 days is 2,592,000,000 ms, which would overflow an
		// int.
		date.setTime(date.getTime() + days*24L*3600*1000);
		return simpleDateFormat.format(date);
	} 
	
	/***
	 * get date info from long
	 * **/
	public static String getDateFromLong(long longTime, String pattern) {
		Date date = new Date(longTime);
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}
	
	/***
	 * transform string to Date Object
	 * **/
	public static Date getDateObjectFromString(String dateString, String pattern){
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		try {
			return format.parse(dateString);
		}
		catch (ParseException e) {
			e.printStackTrace();
			// Null means the text did not match the pattern.
			return null;
		}
	}
	
	/***
	 * read file data
	 * **/
	public static StringBuilder readFile(File file) {
		StringBuilder sb = new StringBuilder();
		if (file.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String line = "";
				// readLine drops line terminators and they are not added back, so "a\nb" comes out
				// as "ab". A missing file gives an empty builder.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb;
	}
	
	/***
	 * debug exception info
	 * **/
	public static StringBuilder debugException(Exception exception){
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement e : exception.getStackTrace()) {
			// Only the frames are listed, one per line. The message and cause are not included.
			sb.append(e.toString()).append("\n");
		}
		return sb;
	}
	
	/***
	 * get data from database
	 * setter names of obj (without "set") are used as the resultset column names.
	 * **/
	public static<T> List<T> getSQLData(String sql, Connection conn, Class<T> obj, String someBody) {
		System.out.println("语句为："+sql);
		// Missing arguments return null before any database work.
		if (sql == null || conn == null || obj == null) { return null; }  
		List<T> list = new ArrayList<T>();
		PreparedStatement pst = null;
		ResultSet rs = null;
		// getMethods includes inherited public setters. Each name minus "set" is the column label,
		// so setUserId reads column "UserId". Only String, int, char and long parameters are
		// filled, and other setters are skipped.
		Method[] set_methods = obj.getMethods();
		try {
			pst = conn.prepareStatement(sql);
			rs = pst.executeQuery();
			while (rs.next()) {
				T e = obj.newInstance();
				for (Method m : set_methods) {
					String name = m.getName();
					if (name.startsWith("set")) {
						String parameterType = m.getParameterTypes()[0].getSimpleName();
						if (parameterType.toLowerCase().equals("string")) {
							m.invoke(e, rs.getString(name.substring(3)));
						}
						else if (parameterType.toLowerCase().equals("int")) {
							m.invoke(e, rs.getInt(name.substring(3)));
						}
						
						else if (parameterType.toLowerCase().equals("char")) {
							// A char takes the first character, and a null or empty column leaves
							// the field at its default.
							String value = rs.getString(name.substring(3));
							if (value != null && !value.isEmpty()) {
								m.invoke(e, value.charAt(0));
							}
						}
						else if (parameterType.toLowerCase().equals("long")) {
							m.invoke(e, rs.getLong(name.substring(3)));
						}
					}
				}
				list.add(e);
			}
			// The finally block still closes the statement and result set after this return.
			return list;
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (pst != null) {pst.close();}
				if (rs != null) {rs.close();}
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Any failure, including a missing column, discards the rows read so far and returns null.
		return null;
	}
	
	
	/***
	 * calculate percent
	 * **/
	public static String getPercent(int a, int b) {
		// The cast to float avoids integer division, so 1 and 3 give "33.33%". A zero b does not
		// throw. The default locale may print a comma as the decimal separator.
		return String.format(Locale.getDefault(), "%.2f", (float) a/b*100f)+"%";
	}
	
	
	public static StringBuilder createSQL(Object obj, String [] baseSQL) {
		// A limit of -1 adds no LIMIT clause.
		return createSQL(obj, baseSQL, -1);
	}
	/***
	 * create sql language.
	 * **/
	public static StringBuilder createSQL(Object obj, String [] baseSQL, int limit) {
		// Element 0 precedes the table name. With three or more elements, element 1 follows the
		// table name and comes before the conditions, and the rest follow them. With exactly two,
		// element 1 follows the conditions. {"SELECT * FROM ", "WHERE 1=1 ", " ORDER BY id"} gives
		// "SELECT * FROM t WHERE 1=1 AND ... ORDER BY id".
		if (baseSQL.length < 2) {
			return null;
		}
		StringBuilder sb = new StringBuilder(baseSQL[0]);
		Class<?> oClass = obj.getClass();
		SQLTableName sqlTableName = oClass.getAnnotation(SQLTableName.class);
		if (sqlTableName == null) {
			return null;
		}
		String tableName = sqlTableName.firstTableName();
		
		Field [] field = oClass.getDeclaredFields();
		try {
			StringBuilder tempString = new StringBuilder();
			for (int i = 0; i < field.length; i ++) {
				createSQLCheckField(tempString, obj, field[i]);
				
				// field[i].get works here on a private field because createSQLCheckField has just
				// made it accessible in this iteration. A true value in the named field selects
				// the second table.
				if(sqlTableName.checkFieldName().equals(field[i].getName())) {
					Object checkObj = field [i].get(obj);
					if(checkObj instanceof Boolean && checkObj.equals(true)) {
						tableName = sqlTableName.secondTbaleName();
					}
					
				}
				
			}
			sb.append(tableName).append(" ");
			if (baseSQL.length>=3) {
				sb.append(baseSQL[1]);
			}
			sb.append(tempString);
			for(int i = (baseSQL.length>=3) ? 2 : 1; i < baseSQL.length; i ++) {
					sb.append(baseSQL[i]);
			}
			
			if(limit > 0) {
				sb.append(" LIMIT "+limit);
			}
			
			return sb;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// After an exception the partly built SQL is returned.
		return sb;
	}
	
	
	/***
	 * append an "AND" condition for an annotated field that has a value
	 * **/
	private final static void createSQLCheckField(StringBuilder sb, Object obj, Field field) {
		
		try {
			field.setAccessible(true);
			SQLFieldObject fieldObject = field.getAnnotation(SQLFieldObject.class);
			if (fieldObject != null) {
				
				Object o = field.get(obj);
				if (o != null) {
					String value = o.toString();
					// An empty value and "-1" count as unset, so an int field holding -1 adds no
					// filter.
					if (value == null || "".equals(value) || "-1".equals(value)) {
						return;
					}
					// The operator follows the name directly, so any spacing must come from the
					// annotation values. Every condition starts with "AND ", so baseSQL must
					// supply a WHERE clause that an AND can follow.
					sb.append("AND ").append(fieldObject.name()).append(fieldObject.operator());
					if (!"".equals(fieldObject.dateFormat())) {
						// With a date format, the condition becomes name, operator, then
						// DATE_FORMAT('value','format').
						sb.append("DATE_FORMAT('").append(escapeSQLValue(value)).append("','")
							.append(fieldObject.dateFormat()).append("') ");
					}
					else {
						sb.append("'").append(escapeSQLValue(value)).append("' ");
					}
					
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/***
	 * escape a value for use inside a quoted sql string literal
	 * **/
	private static String escapeSQLValue(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i ++) {
			char c = value.charAt(i);
			// Single quotes are doubled and backslashes and control characters get backslash
			// escapes, so a value cannot close its quoted literal.
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("''"); break;
				case '\0': sb.append("\\0"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\u001A': sb.append("\\Z"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
