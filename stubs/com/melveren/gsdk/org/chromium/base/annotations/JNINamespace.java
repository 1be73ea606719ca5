/*
 * Stand-in for Chromium's base annotations (no registry serves them): the native namespace of a
 * class's JNI bindings.
 */
package com.melveren.gsdk.org.chromium.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface JNINamespace {
    String value();
}
