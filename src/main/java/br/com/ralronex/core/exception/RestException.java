/*
 * Base of the library's REST errors: a ResponseStatusException whose status and reason Spring puts
 * into the response, with static factories for the common statuses.
 */
package br.com.ralronex.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * An exception that Spring answers with its status and reason.
 */
public class RestException extends ResponseStatusException {

	private static final long serialVersionUID = 1L;

	public RestException(HttpStatus status, String reason) {
		super(status, reason);
	}

	/**
	 * No reason is given; LogService throws this when a class or revision is missing.
	 */
	public static RestException notFound() {
		return notFound(null);
	}

	public static RestException notFound(String reason) {
		return status(HttpStatus.NOT_FOUND, reason);
	}

	public static RestException conflict() {
		return status(HttpStatus.CONFLICT, null);
	}

	/**
	 * Every factory ends here, so each one returns a plain RestException, never a subclass.
	 */
	public static RestException status(HttpStatus status, String reason) {
		return new RestException(status, reason);
	}
}
