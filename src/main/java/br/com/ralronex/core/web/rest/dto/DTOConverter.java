package br.com.ralronex.core.web.rest.dto;

/**
 * Converte entre a entidade E e o DTO D.
 */
public interface DTOConverter<E, D> {

	/**
	 * Entity to DTO; from goes the other way, onto an existing entity.
	 */
	D to(E entity);

	/**
	 * Copies the DTO onto the template (a new or a loaded entity) and returns the entity.
	 */
	E from(D dto, E template);
}
