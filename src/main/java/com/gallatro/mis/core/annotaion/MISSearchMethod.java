/*
 * Method annotation kept at runtime, carrying a numeric code that defaults to 0 and a name that
 * defaults to empty.
 */
package com.gallatro.mis.core.annotaion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MISSearchMethod {
    int code() default 0;
    String name() default "";
}
