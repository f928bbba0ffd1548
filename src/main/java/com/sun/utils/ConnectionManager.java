/*
 * Builds a pooled DataSource in init and gives each thread one reused Connection until
 * closeConnection hands it back to the pool. init must run before getConnection.
 */
package com.sun.utils;

import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * 数据库连接管理,每个线程一个连接池中的连接
 * 
 */
public class ConnectionManager {
	// 连接池
	private static DataSource dataSource;
	// 当前线程的连接
	private static ThreadLocal<Connection> local = new ThreadLocal<>();

	/**
	 * 由连接池配置文件(类路径)创建连接池
	 */
	public static void init(String poolPath) throws Exception {
		Properties props = new Properties();
		try (InputStream in = ConnectionManager.class.getResourceAsStream("/" + poolPath)) {
			props.load(in);
		}
		dataSource = DruidDataSourceFactory.createDataSource(props);
	}

	public static Connection getConnection() throws SQLException {
		Connection conn = local.get();
		if (conn == null) {
			// Only the first call on a thread borrows from the pool; later calls on that thread
			// get the same connection, so they share its transaction state.
			conn = dataSource.getConnection();
			local.set(conn);
		}
		return conn;
	}

	/**
	 * 关闭连接,即归还给连接池
	 */
	public static void closeConnection() throws SQLException {
		Connection conn = local.get();
		if (conn != null) {
			// The slot is cleared before close, so the next getConnection borrows a fresh
			// connection even if close throws.
			local.remove();
			conn.close();
		}
	}
}
