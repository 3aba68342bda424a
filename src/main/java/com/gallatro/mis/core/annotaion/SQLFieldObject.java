/*
 * Field annotation read by reflection at runtime, giving a name, a comparison operator that
 * defaults to "=", and an optional date format.
 */
package com.gallatro.mis.core.annotaion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SQLFieldObject {
    String name() default "";
    String operator() default "=";
    String dateFormat() default "";
}
