/*
 * Field annotation kept at runtime for reflection, holding an array of version strings that
 * defaults to one empty string.
 */
package com.gallatro.mis.core.annotaion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldVersion {
    /**
     * 对用户来说，分版本对应关系
     * @return
     */
    String [] value() default "";
}
