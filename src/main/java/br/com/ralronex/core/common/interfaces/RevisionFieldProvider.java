/*
 * Implementers expose their audited fields as a name-to-RevisionFieldDTO map, hidden from Jackson,
 * and share two fixed key names.
 */
package br.com.ralronex.core.common.interfaces;

import br.com.ralronex.core.common.dto.log.RevisionFieldDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

public interface RevisionFieldProvider {

	String ENTITY_ID_KEY = "entityId";
	String TIPO_EVENTO_KEY = "tipoEvento";

	@JsonIgnore
	Map<String, RevisionFieldDTO> getRevisionsFields();
}
