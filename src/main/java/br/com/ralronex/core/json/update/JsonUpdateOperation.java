package br.com.ralronex.core.json.update;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum JsonUpdateOperation {
	ADD, REPLACE, REMOVE;

	/**
	 * Accepts the operation in any letter case, as in {"op": "replace"}.
	 */
	@JsonCreator
	public static JsonUpdateOperation of(String op) {
		// A name that is not one of the three throws IllegalArgumentException from valueOf, and a
		// null op throws NullPointerException.
		return valueOf(op.toUpperCase());
	}
}
