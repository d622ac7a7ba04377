package br.com.ralronex.core.domain.support;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Entidade com chave do tipo K; é nova enquanto não tem id.
 *
 * @param <K> tipo da chave primária
 */
public interface EloEntity<K> {

	K getId();

	/**
	 * Kept out of JSON, where it would appear as a "new" property.
	 */
	@JsonIgnore
	default boolean isNew() {
		return getId() == null;
	}
}
