/*
 * Method annotation whose version string BaseMethodStruct reads as the lowest client version
 * allowed to call the method.
 */
package com.gallatro.mis.core.annotaion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TargetAppVersion {
    String version() default "";
}
