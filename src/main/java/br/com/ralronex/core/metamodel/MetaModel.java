package br.com.ralronex.core.metamodel;

import br.com.ralronex.core.exception.RestException;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.http.HttpStatus;

/**
 * The description of a class: its name, caption, type and fields in declaration order.
 */
@Getter
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class MetaModel {

	private final String name;

	private final String caption;

	private final String type;

	private final List<MetaModelField> fields;

	/**
	 * The model of the field at the dotted path, with its own fields; 400 for an unknown path.
	 */
	public MetaModel byPath(String path) {
		MetaModelField field = findFieldByPath(path);
		if (field == null) {
			throw RestException.status(HttpStatus.BAD_REQUEST, String.format("Campo %s não encontrado", path));
		}
		// This always returns a field, so callers may cast the result to MetaModelField.
		return field;
	}

	/**
	 * The field at the dotted path, such as "itens.descricao", or null when there is none.
	 */
	public MetaModelField findFieldByPath(String path) {
		MetaModelField found = null;
		List<MetaModelField> current = fields;
		// An empty path or an empty segment, as in "a..b", matches no name and gives null. A
		// trailing dot is dropped by split.
		for (String name : path.split("\\.")) {
			found = current.stream().filter(field -> field.getName().equals(name)).findFirst().orElse(null);
			if (found == null) {
				return null;
			}
			// Loads the fields of the value's class so the next segment can be found there. A path
			// that ends here still returns the field with its fields loaded.
			found = found.withFields();
			current = found.getFields();
		}
		return found;
	}
}
