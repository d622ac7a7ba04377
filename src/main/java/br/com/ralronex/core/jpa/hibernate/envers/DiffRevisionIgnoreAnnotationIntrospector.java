/*
 * Jackson introspector for diff serialization: members carrying DiffRevisionIgnore are dropped,
 * and names listed in DiffRevisionIgnoreProperties join the ignored properties of the annotated
 * field's value, alongside any standard Jackson ignorals.
 */
package br.com.ralronex.core.jpa.hibernate.envers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

public class DiffRevisionIgnoreAnnotationIntrospector extends JacksonAnnotationIntrospector {

  @Override
  public JsonIgnoreProperties.Value findPropertyIgnoralByName(
      MapperConfig<?> config, Annotated annotated) {
    JsonIgnoreProperties.Value superResult = super.findPropertyIgnoralByName(config, annotated);

    DiffRevisionIgnoreProperties diffRevisionIgnoreProperties =
        _findAnnotation(annotated, DiffRevisionIgnoreProperties.class);

    if (diffRevisionIgnoreProperties != null) {
      // withMerge makes these names combine with the superclass's JsonIgnoreProperties result
      // instead of replacing it.
      JsonIgnoreProperties.Value valuesFromDiffRevision =
          JsonIgnoreProperties.Value.empty().withMerge().withIgnored(diffRevisionIgnoreProperties.value());

      return superResult.withOverrides(valuesFromDiffRevision);
    }

    return superResult;
  }

  @Override
  public boolean hasIgnoreMarker(AnnotatedMember m) {
    // Either a standard Jackson ignore marker or DiffRevisionIgnore excludes the member.
    return super.hasIgnoreMarker(m) || m.hasAnnotation(DiffRevisionIgnore.class);
  }
}
