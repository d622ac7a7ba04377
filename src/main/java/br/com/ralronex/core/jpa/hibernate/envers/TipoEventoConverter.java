/*
 * Maps an Envers revision type to the application's event kind: ADD to ADICAO, MOD to EDICAO and
 * DEL to REMOCAO.
 */
package br.com.ralronex.core.jpa.hibernate.envers;

import br.com.ralronex.core.enumerable.log.RevisionTipoEvento;

import org.hibernate.envers.RevisionType;

public final class TipoEventoConverter {

	private TipoEventoConverter() {
	}

	public static RevisionTipoEvento fromRevisionType(RevisionType revisionType) {
		// The switch expression covers all three RevisionType constants, so it needs no default; a
		// null argument throws NullPointerException.
		return switch (revisionType) {
			case ADD -> RevisionTipoEvento.ADICAO;
			case MOD -> RevisionTipoEvento.EDICAO;
			case DEL -> RevisionTipoEvento.REMOCAO;
		};
	}
}
