package br.com.ralronex.core.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public final class MappingConverters {

	private MappingConverters() {
	}

	/**
	 * Registers the modules on the classpath (Java time, Optional, parameter names), writes dates
	 * as ISO text and ignores unknown properties.
	 */
	public static ObjectMapper configureObjectMapper(ObjectMapper mapper) {
		// Changes the given mapper itself and returns it; unknown properties are ignored rather
		// than failing.
		return mapper.findAndRegisterModules()
				.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	}
}
