/*
 * Carries an entity identifier as a raw Jackson JSON node.
 */
package br.com.ralronex.core.common.dto;

import com.fasterxml.jackson.databind.JsonNode;

public record EntityIdDTO(JsonNode id) {
}
