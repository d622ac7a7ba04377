/*
 * Checks that the context's ObjectMapper is built by passing a base mapper through each
 * ObjectMapperCustomizer bean in @Order order. The mapper each customizer returns feeds the next
 * one. It also checks that the result writes LocalDate as ISO text, unwraps Optional and ignores
 * unknown properties when reading.
 */
package br.com.ralronex.core.config;

import static com.fasterxml.jackson.databind.SerializationFeature.INDENT_OUTPUT;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.*;
import java.time.LocalDate;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.validation.ValidationAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;

class ObjectMapperConfigurationTest {

	/**
	 * Static and never cleared, so it records the order the customizers ran in; a second context
	 * in this class would append to it.
	 */
	static final List<String> CALLS = new ArrayList<>();

	static class Customizers {
		@Bean @Order(2)
		ObjectMapperCustomizer second() {
			// Seeing INDENT_OUTPUT already on proves this ran after first. It returns a copy, so
			// the bean must be the returned mapper, not the one passed in.
			return m -> { CALLS.add("second:" + m.isEnabled(INDENT_OUTPUT)); return m.copy().setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE); };
		}

		/**
		 * Declared after second but ordered 1, so declaration order does not decide.
		 */
		@Bean @Order(1)
		ObjectMapperCustomizer first() {
			return m -> { CALLS.add("first"); return m.enable(INDENT_OUTPUT); };
		}
	}

	static class Dia {
		public LocalDate dataDia = LocalDate.of(2025, 3, 5);
		public Optional<Integer> qtd = Optional.of(1);
	}

	/** Guards that the context mapper is the base one run through the customizers in order. */
	@Test
	void customizersBuildTheContextMapper() {
		new ApplicationContextRunner().withUserConfiguration(Customizers.class)
				.withConfiguration(AutoConfigurations.of(RalronexAutoConfiguration.class, JacksonAutoConfiguration.class, ValidationAutoConfiguration.class)).run(ctx -> {
					ObjectMapper m = ctx.getBean(ObjectMapper.class);
					assertThat(CALLS).containsExactly("first", "second:true");
					// The space after each colon comes from indentation, data_dia comes from
					// second's snake_case, and Optional.of(1) writes as 1.
					assertThat(m.writeValueAsString(new Dia())).contains("\"data_dia\" : \"2025-03-05\"", "\"qtd\" : 1");
					// The unknown x is ignored, and a JSON null reads into an Optional field as
					// Optional.empty().
					assertThat(m.readValue("{\"data_dia\":\"2025-04-01\",\"qtd\":null,\"x\":1}", Dia.class)).hasFieldOrPropertyWithValue("dataDia", LocalDate.of(2025, 4, 1))
							.hasFieldOrPropertyWithValue("qtd", Optional.empty());
				});
	}
}
