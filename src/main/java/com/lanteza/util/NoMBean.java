/*
 * Marker annotation retained at runtime so that reflection can detect it.
 */
package com.lanteza.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NoMBean
{
}
