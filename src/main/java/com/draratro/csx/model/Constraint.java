/*
 * Runtime-readable annotation on getters that declares rules for the returned value. The rules are
 * required, a regex pattern, numeric bounds, the CodeValue type the value must come from, and a
 * maximum count. The defaults (empty pattern, Long extremes, NullValue, Integer.MAX_VALUE) mean
 * the rule is not set.
 */
package com.draratro.csx.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Constraint {

    boolean required() default false;

    String pattern() default "";

    long maxValue() default Long.MAX_VALUE;

    long minValue() default Long.MIN_VALUE;

    Class<? extends CodeValue> typeClass() default NullValue.class;

    int maxCount() default Integer.MAX_VALUE;

    /**
     * The default typeClass, meaning no code type applies; its getValue returns null.
     */
    class NullValue implements CodeValue {
        @Override
        public Object getValue() {
            return null;
        }
    }
}
