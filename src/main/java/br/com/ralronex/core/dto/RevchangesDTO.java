/*
 * One changed entity of a revision together with that revision's data, produced by
 * Revchanges.toDTO in LogService's findAllRevchanges and returned by PedidoResource's history. The
 * detalhes map carries extra data about the change.
 */
package br.com.ralronex.core.dto;

import br.com.ralronex.core.enumerable.log.RevisionTipoEvento;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;

/**
 * One changed entity of a revision, with the revision's data.
 */
public record RevchangesDTO(UUID id, Long rev, String userName, LocalDateTime revisionDate, String remoteIpAddress,
		String descricao, RevisionTipoEvento tipoEvento, String activeView, String application, String name,
		String impersonatorId, String impersonatorUserName, String clientId, String clientHost, String clientAddress,
		String entityName, String userId, String realmName, boolean usuarioExterno, Map<String, Object> detalhes) {

	/**
	 * A shortcut without details: detalhes becomes Map.of(), an empty unmodifiable map, so this
	 * path never leaves it null.
	 */
	public RevchangesDTO(UUID id, Long rev, String userName, LocalDateTime revisionDate, String remoteIpAddress,
			String descricao, RevisionTipoEvento tipoEvento, String activeView, String application, String name,
			String impersonatorId, String impersonatorUserName, String clientId, String clientHost, String clientAddress,
			String entityName, String userId, String realmName, boolean usuarioExterno) {
		this(id, rev, userName, revisionDate, remoteIpAddress, descricao, tipoEvento, activeView, application, name,
				impersonatorId, impersonatorUserName, clientId, clientHost, clientAddress, entityName, userId, realmName,
				usuarioExterno, Map.of());
	}
}
