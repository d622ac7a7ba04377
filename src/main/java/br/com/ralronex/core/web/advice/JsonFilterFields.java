package br.com.ralronex.core.web.advice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Limits the meta-model of the annotated entity to the named fields.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonFilterFields {
	/**
	 * Each entry names a field, in the order wanted in the model.
	 */
	String[] of();
}
