package br.com.ralronex.core.validation;

import java.util.List;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

/**
 * Runs Bean Validation and turns the violations into {@link EloViolation}s.
 */
public class EloValidatorExecutor {

	private final Validator validator;

	public EloValidatorExecutor(Validator validator) {
		this.validator = validator;
	}

	public <T> List<EloViolation> validate(T object) {
		// With an empty prefix, paths are relative to the object, e.g. "nome".
		return validator.validate(object).stream().map(v -> toViolation("", v)).toList();
	}

	/**
	 * Validates the child that belongs to root under propertyPath; the paths start with it.
	 */
	public <T> List<EloViolation> validateChild(Object root, T child, String propertyPath) {
		// Paths get the prefix: "itens[0]" and "descricao" give "itens[0].descricao".
		return validator.validate(child).stream().map(v -> toViolation(propertyPath + ".", v)).toList();
	}

	private static EloViolation toViolation(String prefix, ConstraintViolation<?> violation) {
		return new EloViolation(prefix + violation.getPropertyPath(), violation.getMessage());
	}
}
