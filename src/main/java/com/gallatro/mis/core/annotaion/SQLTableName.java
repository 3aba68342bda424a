/*
 * Type annotation retained at runtime with three string elements, firstTableName, secondTbaleName
 * and checkFieldName, each defaulting to the empty string when the annotated class leaves it out.
 */
package com.gallatro.mis.core.annotaion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SQLTableName {
    /**
     * 第一张表的名字
     * @return
     */
    String firstTableName() default "";

    /**
     * 第二张表名字
     * @return
     */
    String secondTbaleName() default "";

    /**
     * 检测的时候第一张表使用的字段名字
     * @return
     */
    String checkFieldName() default "";
}
