package br.com.ralronex.core.jpa.hibernate.envers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Anotação para marcar métodos/campos que devem ser ignorados durante a serialização do diff de
 * revisões.
 *
 * <p><b>Exemplo:</b>
 *
 * <pre>
 * &#064;DiffRevisionIgnore
 * private Endereco endereco;
 * </pre>
 *
 * @see DiffRevisionIgnoreAnnotationIntrospector
 */
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DiffRevisionIgnore {
  // Marcador para indicar que o campo deve ser ignorado na geração de diffs
}
