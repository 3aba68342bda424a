/*
 * One object carries a message in each direction: the sender fills type, the identity fields and
 * requestJson, and the reply comes back in the same class with code, message and result set. In
 * the shown tests, code 1 marks success, -1 a handled error and 3 a malformed frame. Result holds
 * the JSON payload, and version is checked against a method's target app version before the method
 * runs.
 */
package com.gallatro.mis.core.model;

/**
 * 安卓端、项目端与云服务器之间传递的消息，以Gson JSON收发
 */
public class MISSocketRequest {
    private long key;
    /**
     * Request code that selects the handler; in the tests, for example, 1002 submits feedback and
     * 1009 counts queries per code.
     */
    private int type;
    private int code;
    /**
     * Text for the user, set mainly on errors; some handlers put their notice in result instead.
     */
    private String message;
    private String result;
    private String version;
    /**
     * On replies to Android clients, the tests expect this to hold the online-list key, the name
     * and the connection hash joined by a comma.
     */
    private String username;
    private String loginName;
    private String phoneIMEI;
    /**
     * Stored as the DeviceId column of a login record, taken from phoneIMEI in the tests.
     */
    private String deviceId;
    /**
     * The handler's parameters as a JSON string; null for request types that take none.
     */
    private String requestJson;
    private long overTime;

    public long getKey() {
        return key;
    }

    public void setKey(long key) {
        this.key = key;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPhoneIMEI() {
        return phoneIMEI;
    }

    public void setPhoneIMEI(String phoneIMEI) {
        this.phoneIMEI = phoneIMEI;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getRequestJson() {
        return requestJson;
    }

    public void setRequestJson(String requestJson) {
        this.requestJson = requestJson;
    }

    public long getOverTime() {
        return overTime;
    }

    public void setOverTime(long overTime) {
        this.overTime = overTime;
    }
}
