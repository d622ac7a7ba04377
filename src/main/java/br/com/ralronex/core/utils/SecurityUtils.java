/*
 * Reads the current user from Spring Security's context. getAccessToken yields a token only when
 * the principal is a KeycloakPrincipal. The public getters prefer that token's claims and
 * otherwise fall back to the authentication's own name.
 */
package br.com.ralronex.core.utils;

import java.util.Optional;
import java.util.UUID;

import org.keycloak.KeycloakPrincipal;
import org.keycloak.representations.AccessToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The user of the current authentication; a Keycloak principal gives its token's claims.
 */
public final class SecurityUtils {

	private SecurityUtils() {
	}

	/**
	 * The Keycloak subject, or null when the principal is not a Keycloak one.
	 */
	public static UUID getUserId() {
		// UUID.fromString throws IllegalArgumentException when the subject is not in UUID form,
		// and NullPointerException for a null subject.
		return getAccessToken().map(token -> UUID.fromString(token.getSubject())).orElse(null);
	}

	public static String getNomeUsuario() {
		// A token whose name claim is null also falls back to getUsername, since Optional.map
		// turns a null result into empty.
		return getAccessToken().map(AccessToken::getName).orElseGet(SecurityUtils::getUsername);
	}

	public static String getUsername() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication == null) {
			return null;
		}
		// Authentications that are not Keycloak answer with Authentication.getName.
		return getAccessToken().map(AccessToken::getPreferredUsername).orElseGet(authentication::getName);
	}

	/**
	 * Package-private so that TokenReaderUtils, in the same package, can read claims. A Keycloak
	 * context holding no token gives empty.
	 */
	static Optional<AccessToken> getAccessToken() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null && authentication.getPrincipal() instanceof KeycloakPrincipal<?> principal) {
			return Optional.ofNullable(principal.getKeycloakSecurityContext().getToken());
		}
		return Optional.empty();
	}
}
