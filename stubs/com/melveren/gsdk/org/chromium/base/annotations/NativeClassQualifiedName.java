/*
 * Stand-in for Chromium's base annotations (no registry serves them): the native class that a
 * native method's handle points to.
 */
package com.melveren.gsdk.org.chromium.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface NativeClassQualifiedName {
    String value();
}
