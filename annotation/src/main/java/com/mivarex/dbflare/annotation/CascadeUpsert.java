/*
 * Element-free marker annotation for fields, retained at runtime so code can find it through
 * reflection.
 */
package com.mivarex.dbflare.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface CascadeUpsert {
}
