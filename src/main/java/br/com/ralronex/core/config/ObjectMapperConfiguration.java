/*
 * Builds the application ObjectMapper: MappingConverters sets the base configuration, then each
 * ObjectMapperCustomizer bean runs in list order, and whatever instance it returns replaces the
 * current mapper.
 */
package br.com.ralronex.core.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ObjectMapperConfiguration {

	@Bean
	public ObjectMapper objectMapper(List<ObjectMapperCustomizer> customizers) {
		ObjectMapper mapper = MappingConverters.configureObjectMapper(new ObjectMapper());
		for (ObjectMapperCustomizer customizer : customizers) {
			mapper = customizer.customize(mapper);
		}
		return mapper;
	}

}
