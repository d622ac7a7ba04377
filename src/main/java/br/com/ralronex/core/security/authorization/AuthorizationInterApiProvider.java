package br.com.ralronex.core.security.authorization;

import javax.servlet.http.HttpServletRequest;

/**
 * Applied by JWTFilter to an authenticated request; the application hands one in.
 */
@FunctionalInterface
public interface AuthorizationInterApiProvider {

	/**
	 * Any effect goes through the request, since the method returns nothing.
	 */
	void apply(HttpServletRequest request);
}
