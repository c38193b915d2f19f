/*
 * Stand-in for ActiveAndroid's com.activeandroid.annotation.Table (the ORM is not served): names
 * the SQLite table that a Model subclass is stored in.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unlike ActiveAndroid's, declares no id().
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    /** The table name; the model's simple class name when left empty. */
    String name() default "";
}
