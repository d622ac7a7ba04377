package br.com.ralronex.core.common.dto.log;

import br.com.ralronex.core.enumerable.log.RevisionTipoEvento;
import br.com.ralronex.core.jpa.hibernate.envers.Revision;

/**
 * An entity as it stood in a revision, with the revision and its event.
 */
public record RevisionObject(Object entity, Revision revision, RevisionTipoEvento tipoEvento) {
}
