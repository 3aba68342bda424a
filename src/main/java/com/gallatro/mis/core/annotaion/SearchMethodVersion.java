/*
 * Method annotation kept at runtime that lists version strings; left unset, it holds a single
 * empty string.
 */
package com.gallatro.mis.core.annotaion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SearchMethodVersion {
    String[] version() default "";
}
