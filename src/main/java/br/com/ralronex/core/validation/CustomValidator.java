package br.com.ralronex.core.validation;

import org.springframework.validation.Validator;

/**
 * A Spring validator for the DTO D, added to the binder of the resource of that DTO.
 */
public interface CustomValidator<D> extends Validator {
}
