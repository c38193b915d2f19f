/*
 * Stand-in for ActiveAndroid's com.activeandroid.annotation.Column (the ORM is not served): marks a
 * field of a Model subclass as a stored column.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /** The column name; the field's name when left empty. */
    String name() default "";
}
