/*
 * A 400 RestException that also keeps the list of EloViolation, readable through getViolations.
 */
package br.com.ralronex.core.exception;

import br.com.ralronex.core.validation.EloViolation;

import java.util.List;

import org.springframework.http.HttpStatus;

/**
 * Answered with 400; the reason lists the violations.
 */
public class EloValidationException extends RestException {

	private static final long serialVersionUID = 1L;

	/**
	 * Being transient, the list is left out of the exception's Java serialization and is null
	 * after deserializing.
	 */
	private final transient List<EloViolation> violations;

	public EloValidationException(String message, List<EloViolation> violations) {
		// The reason is the message, a colon, and the list's text form.
		super(HttpStatus.BAD_REQUEST, message + ": " + violations);
		this.violations = violations;
	}

	public List<EloViolation> getViolations() {
		return violations;
	}
}
