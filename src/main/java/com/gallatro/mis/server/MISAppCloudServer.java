/*
 * Boots the cloud server. A static entry initializes the database manager with an optional
 * connection pool, then hands the main class to the core launcher. start() prepares user methods
 * and SQLite before it opens the Android listener and the project-server listener, each on its own
 * thread.
 */
package com.gallatro.mis.server;

import com.gallatro.mis.core.MISCoreLuncher;
import com.gallatro.mis.core.UserMethodLoader;
import com.gallatro.mis.core.annotaion.MISApplicationEnter;
import com.gallatro.mis.core.assembly.MISProgramLuncher;
import com.gallatro.mis.core.model.MISApplicationType;
import com.gallatro.mis.server.channel.AndroidConnectListener;
import com.gallatro.mis.server.channel.ClientServerConnectListener;
import com.gallatro.mis.server.db.DataBaseManager;
import com.gallatro.mis.server.db.SQLiteManager;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * @Description 云服务启动类
 */
@MISApplicationEnter(applicationType = MISApplicationType.SERVER)
public class MISAppCloudServer implements MISProgramLuncher {
    /**
     * @Description 默认main入口
     */
    public static void main(String[] args) {
        MISAppCloudServer.lunch(null);
    }

    /**
     * @Description 自定义初始化数据库和启动应用
     * @Param basicDataSource 初始数据库连接
     */
    public static void lunch(BasicDataSource basicDataSource) {
        MISAppCloudServer.lunch(basicDataSource, MISAppCloudServer.class);
    }

    public static void lunch(BasicDataSource basicDataSource, Class<? extends MISProgramLuncher> mainClass) {
        DataBaseManager.initialize(basicDataSource);
        MISCoreLuncher.run(mainClass);
    }

    @Override
    public void start() {
        // The package comes from the runtime class, so a subclass scans its own package rather
        // than this one.
        UserMethodLoader.loadMethod(this.getClass().getPackage().getName());
        // User methods and the SQLite connection are ready before either listener starts. Android
        // requests look up user methods, and the first message of each connection inserts a login
        // record.
        SQLiteManager.setConnection();
        Thread thread = new Thread(AndroidConnectListener.getInstance());
        thread.setName("安卓客户端监听线程");
        thread.start();
        thread = new Thread(ClientServerConnectListener.getInstance());
        thread.setName("项目服务器监听线程");
        thread.start();
    }
}
