/*
 * Builds the only security filter chain. CSRF checks are off and every request is allowed. The
 * library's JWTFilter, built from the TokenGenerator with a callback that does nothing, runs ahead
 * of UsernamePasswordAuthenticationFilter.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.security.jwt.JWTFilter;
import br.com.ralronex.core.security.jwt.TokenGenerator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

@Configuration
public class SecurityConfig {

	/**
	 * Every request is permitted; a bearer token, when sent, authenticates it.
	 */
	@Bean
	public SecurityFilterChain filterChain(HttpSecurity http, TokenGenerator tokenGenerator) throws Exception {
		return http.csrf().disable()
				.authorizeRequests(requests -> requests.anyRequest().permitAll())
				.addFilterBefore(new JWTFilter(tokenGenerator, request -> { }), UsernamePasswordAuthenticationFilter.class)
				.build();
	}
}
