package br.com.ralronex.core.validation;

/**
 * A Bean Validation violation: the property path and its message.
 */
public record EloViolation(String path, String message) {

	@Override
	public String toString() {
		// A path "nome" and a message "required" give "nome: required".
		return path + ": " + message;
	}
}
