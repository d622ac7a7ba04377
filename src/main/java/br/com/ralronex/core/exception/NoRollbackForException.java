package br.com.ralronex.core.exception;

/**
 * Thrown from a CrudService without rolling its transaction back.
 */
public class NoRollbackForException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NoRollbackForException(String message) {
		super(message);
	}
}
