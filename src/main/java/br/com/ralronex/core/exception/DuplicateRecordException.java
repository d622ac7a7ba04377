/*
 * A RestException with status CONFLICT whose reason is the given message.
 */
package br.com.ralronex.core.exception;

import org.springframework.http.HttpStatus;

/**
 * Answered with 409.
 */
public class DuplicateRecordException extends RestException {

	private static final long serialVersionUID = 1L;

	public DuplicateRecordException(String message) {
		super(HttpStatus.CONFLICT, message);
	}
}
