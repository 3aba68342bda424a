package com.gallatro.mis.core.annotaion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 此注释 用于 存到数据库定义的方法 注释
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MISDatabaseMethod {
    /**
     * 数据库存储方法名字
     * @return
     */
    String name() default "";
    /**
     * 从0开始
     * @return
     */
    int code() default -1;
}
