/*
 * Field annotation retained at runtime with a single integer value, which defaults to 0 when the
 * field leaves it unset.
 */
package com.gallatro.mis.core.annotaion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SQLSentenceValue {
    /**
     * 指定SQL语句的位置
     * @return
     */
    int value() default 0;
}
