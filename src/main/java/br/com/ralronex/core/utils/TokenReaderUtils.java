package br.com.ralronex.core.utils;

import java.util.Map;
import java.util.Objects;

/**
 * Claims of the current Keycloak token.
 */
public final class TokenReaderUtils {

	private static final String SERVICE_ACCOUNT_PREFIX = "service-account-";

	private TokenReaderUtils() {
	}

	/**
	 * The entry key of the map held by the claim, or null.
	 */
	public static String getStringFromMapClaim(String claim, String key) {
		// Null when there is no Keycloak token, when the claim is not a map, or when the map lacks
		// the key. A non-text entry is given by its toString.
		return SecurityUtils.getAccessToken()
				.map(token -> token.getOtherClaims().get(claim))
				.filter(Map.class::isInstance)
				.map(map -> ((Map<?, ?>) map).get(key))
				.map(Objects::toString)
				.orElse(null);
	}

	/**
	 * The claim of a service account's token (its user name starts with service-account-), or null
	 * for other tokens.
	 */
	public static String getStringClaimForServiceAccount(String claim) {
		// A service account's token without the claim also gives null.
		return SecurityUtils.getAccessToken()
				.filter(token -> token.getPreferredUsername() != null
						&& token.getPreferredUsername().startsWith(SERVICE_ACCOUNT_PREFIX))
				.map(token -> token.getOtherClaims().get(claim))
				.map(Objects::toString)
				.orElse(null);
	}
}
