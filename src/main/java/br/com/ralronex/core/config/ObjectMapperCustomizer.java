/*
 * Receives the current ObjectMapper and returns the instance to use next.
 */
package br.com.ralronex.core.config;

import com.fasterxml.jackson.databind.ObjectMapper;

@FunctionalInterface
public interface ObjectMapperCustomizer {

	ObjectMapper customize(ObjectMapper mapper);

}
