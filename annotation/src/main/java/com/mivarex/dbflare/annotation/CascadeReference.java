/*
 * Runtime-visible field annotation with one required string element, refField, which has no
 * default and must be given at every use.
 */
package com.mivarex.dbflare.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface CascadeReference {
    String refField();
}
