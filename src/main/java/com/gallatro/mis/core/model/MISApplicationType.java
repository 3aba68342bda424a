/*
 * Enum of the two startup modes; MISApplicationEnter defaults to CLIENT.
 */
package com.gallatro.mis.core.model;

public enum MISApplicationType {
    /**
     * 启动的是服务端
     */
    SERVER,
    /**
     * 启动的是客户端
     */
    CLIENT
}
