/*
 * The event type of a revision row, converted from Envers' RevisionType in LogService.
 */
package br.com.ralronex.core.enumerable.log;

public enum RevisionTipoEvento {
	ADICAO, EDICAO, REMOCAO
}
