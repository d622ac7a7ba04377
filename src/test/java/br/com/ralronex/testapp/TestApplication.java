package br.com.ralronex.testapp;

import br.com.ralronex.core.annotation.EnableAudit;
import br.com.ralronex.core.security.jwt.JWTFilter;
import br.com.ralronex.core.security.jwt.TokenGenerator;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The application the tests run: the library joined as a service joins it.
 */
@EnableAudit
@SpringBootApplication
public class TestApplication {

	@Bean
	public JWTFilter jwtFilter(TokenGenerator tokenGenerator) {
		// The lambda sets the request attribute interApi to true; when it runs is up to JWTFilter.
		return new JWTFilter(tokenGenerator, request -> request.setAttribute("interApi", true));
	}
}
