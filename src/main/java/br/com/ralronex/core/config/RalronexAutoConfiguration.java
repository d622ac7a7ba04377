/*
 * Spring Boot auto-configuration for the library, ordered before Jackson's own and bound to
 * RalronexProperties. It imports the ObjectMapper configuration and TokenGenerator, and builds the
 * validator executor, the partial JSON update applier and, when DTO converters exist, an RSQL
 * mapper. Each of these beans is built from a bean the context already holds.
 */
package br.com.ralronex.core.config;

import br.com.ralronex.core.json.update.JsonUpdatePartialApplier;
import br.com.ralronex.core.rsql.RsqlMapper;
import br.com.ralronex.core.security.jwt.TokenGenerator;
import br.com.ralronex.core.validation.EloValidatorExecutor;
import br.com.ralronex.core.web.rest.dto.DTOConverter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.tennaito.rsql.misc.Mapper;

import java.util.List;

import javax.validation.Validator;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * Registers what the library's resources and services autowire; the audit trail stays opt-in
 * through EnableAudit.
 */
@AutoConfiguration(before = JacksonAutoConfiguration.class)
@EnableConfigurationProperties(RalronexProperties.class)
@Import({ ObjectMapperConfiguration.class, TokenGenerator.class })
public class RalronexAutoConfiguration {

	@Bean
	public EloValidatorExecutor eloValidatorExecutor(Validator validator) {
		// Wraps the context's javax.validation Validator.
		return new EloValidatorExecutor(validator);
	}

	@Bean
	public JsonUpdatePartialApplier jsonUpdatePartialApplier(ObjectMapper objectMapper) {
		// Built on the context's ObjectMapper, so partial updates are read with that mapper's
		// settings.
		return new JsonUpdatePartialApplier(objectMapper);
	}

	/**
	 * Translates RSQL selectors written against the DTOs of the application's converters.
	 */
	@Bean
	@ConditionalOnBean(DTOConverter.class)
	public Mapper rsqlMapper(List<DTOConverter<?, ?>> converters) {
		// ConditionalOnBean means at least one converter exists when this runs, so the list is not
		// empty.
		return RsqlMapper.ofConverters(converters);
	}
}
