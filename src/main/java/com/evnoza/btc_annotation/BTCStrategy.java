/*
 * Defines an annotation for methods and fields. Class retention keeps it in compiled class files,
 * but reflection cannot read it at runtime.
 */
package com.evnoza.btc_annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.CLASS)
public @interface BTCStrategy {
    String owner();

    String key();

    String dec();

    // Both flags have defaults, so each use must supply only owner, key and dec.
    boolean isDynamic() default true;
    boolean isSticky() default false;
}
