package com.gallatro.mis.core.annotaion;

import com.gallatro.mis.core.model.MISApplicationType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注MIS应用的入口类
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MISApplicationEnter {
    /**
     * 是服务端启动还是客户端启动
     * @return
     */
    MISApplicationType applicationType() default MISApplicationType.CLIENT;
}
