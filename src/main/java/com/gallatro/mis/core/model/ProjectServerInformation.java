/*
 * A plain mutable holder for one project's server settings: naming and location details, dates and
 * a version kept as strings, and database connection details, each with its own getter and setter.
 * copyFromOtherInfo overwrites every field from another instance, so one shared object can be
 * refreshed in place and every holder of its reference sees the new values. No field is validated
 * or synchronized, and unset fields stay at Java's defaults of null and zero.
 */
package com.gallatro.mis.core.model;

/**
 * 用于存储服务端在数据库中配置
 *
 */
public class ProjectServerInformation {
    /**
     * 工程名字
     */
    private String projectName;
    private String expressName;
    /**
     * Numeric type code; an object where it was never set reports 0, not null like the string
     * fields.
     */
    private int type;
    private String city;
    private String localHost;
    /**
     * This date, projectCreatedDate and programVersion are plain strings with no format enforced,
     * so code that parses them has to agree on a format itself.
     */
    private String startUpDate;
    private String programVersion;
    private String projectCreatedDate;
    private String projectNo;
    private String remarks;
    /**
     * Accessed through getDeviceId and setDeviceId, whose capitalization differs from the field's,
     * so bean tools that go by accessor names see a property called deviceId.
     */
    private String deviceID;
    private String searchPlan;

    private String dataBaseName;
    private String dataBaseIP;
    private String dataBaseAccount;
    private String dataBasePassword;

    /**
     * Held separately from localHost; both are copied by copyFromOtherInfo and neither is derived
     * from the other.
     */
    private String deviceLocalHost;

    /**
     * Copies all seventeen fields through the other object's getters, so string references are
     * shared rather than duplicated, which is harmless because strings are immutable. A null
     * argument throws NullPointerException at the first getter, before any field has changed.
     * Passing this object itself leaves every field as it was.
     */
    public void copyFromOtherInfo(ProjectServerInformation projectServerInformation)
    {
        this.projectName = projectServerInformation.getProjectName();
        this.expressName = projectServerInformation.getExpressName();
        this.type = projectServerInformation.getType();
        this.city = projectServerInformation.getCity();
        this.localHost = projectServerInformation.getLocalHost();
        this.startUpDate = projectServerInformation.getStartUpDate();
        this.programVersion = projectServerInformation.getProgramVersion();
        this.projectCreatedDate = projectServerInformation.getProjectCreatedDate();
        this.projectNo = projectServerInformation.getProjectNo();
        this.remarks = projectServerInformation.getRemarks();
        this.deviceID = projectServerInformation.getDeviceId();
        this.searchPlan = projectServerInformation.getSearchPlan();

        this.dataBaseName = projectServerInformation.getDataBaseName();
        this.dataBaseAccount = projectServerInformation.getDataBaseAccount();
        this.dataBaseIP = projectServerInformation.getDataBaseIP();
        this.dataBasePassword = projectServerInformation.getDataBasePassword();
        this.deviceLocalHost = projectServerInformation.getDeviceLocalHost();
    }
    public String getDataBaseName() {
        return dataBaseName;
    }

    public void setDataBaseName(String dataBaseName) {
        this.dataBaseName = dataBaseName;
    }

    public String getDataBaseIP() {
        return dataBaseIP;
    }

    public void setDataBaseIP(String dataBaseIP) {
        this.dataBaseIP = dataBaseIP;
    }

    public String getDataBaseAccount() {
        return dataBaseAccount;
    }

    public void setDataBaseAccount(String dataBaseAccount) {
        this.dataBaseAccount = dataBaseAccount;
    }

    public String getDataBasePassword() {
        return dataBasePassword;
    }

    public void setDataBasePassword(String dataBasePassword) {
        this.dataBasePassword = dataBasePassword;
    }

    public String getDeviceLocalHost() {
        return deviceLocalHost;
    }

    public void setDeviceLocalHost(String deviceLocalHost) {
        this.deviceLocalHost = deviceLocalHost;
    }
    public String getSearchPlan() {
        return searchPlan;
    }

    public void setSearchPlan(String searchPlan) {
        this.searchPlan = searchPlan;
    }
    public String getDeviceId() {
        return deviceID;
    }

    public void setDeviceId(String deviceID) {
        this.deviceID = deviceID;
    }
    public void setRemarks(String remarks)
    {
        this.remarks = remarks;
    }
    public String getRemarks()
    {
        return remarks;
    }
    public void setProjectNo(String projectNo)
    {
        this.projectNo = projectNo;
    }
    public String getProjectNo()
    {
        return projectNo;
    }
    public void setProjectCreatedDate(String projectCreatedDate)
    {
        this.projectCreatedDate = projectCreatedDate;
    }
    public String getProjectCreatedDate(){
        return projectCreatedDate;
    }
    public void setStartUpDate(String startUpDate)
    {
        this.startUpDate = startUpDate;
    }
    public String getStartUpDate()
    {
        return startUpDate;
    }
    public void setProgramVersion(String programVersion)
    {
        this.programVersion = programVersion;
    }
    public String getProgramVersion()
    {
        return programVersion;
    }
    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getExpressName() {
        return expressName;
    }

    public void setExpressName(String expressName) {
        this.expressName = expressName;
    }

    /**
     * Returns 0 when setType was never called.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setLocalHost(String localHost) {
        this.localHost = localHost;
    }

    public String getLocalHost() {
        return localHost;
    }
}
