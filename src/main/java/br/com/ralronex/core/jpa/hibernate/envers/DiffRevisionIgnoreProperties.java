/*
 * Field annotation naming properties of the field's value that the diff introspector leaves out
 * when serializing.
 */
package br.com.ralronex.core.jpa.hibernate.envers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DiffRevisionIgnoreProperties {
  /**
   * The empty default adds no ignored names.
   */
  String[] value() default {};
}
