package br.com.ralronex.core.json.update;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One operation of a partial update: the dotted path of a field and its JSON value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JsonUpdatePartial {
	/**
	 * Stays null when the JSON has no "op", and apply then fails on its switch.
	 */
	private JsonUpdateOperation op;
	private String path;
	private JsonNode value;
}
