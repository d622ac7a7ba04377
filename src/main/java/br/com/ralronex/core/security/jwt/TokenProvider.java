package br.com.ralronex.core.security.jwt;

import org.springframework.security.core.Authentication;

/**
 * Validates a JWT and gives the authentication it carries.
 */
public interface TokenProvider {

	boolean validateToken(String authToken);

	/**
	 * This is separate from validation, so a caller checks the token with validateToken first.
	 */
	Authentication getAuthentication(String token);
}
