/*
 * Adds save, delete and flush to ReadOnlyRepository; @NoRepositoryBean keeps Spring Data from
 * instantiating it directly.
 */
package br.com.ralronex.core.repository.support;

import org.springframework.data.repository.NoRepositoryBean;

/**
 * Repositório de leitura e escrita.
 */
@NoRepositoryBean
public interface CrudRepository<T, K> extends ReadOnlyRepository<T, K> {

	<S extends T> S save(S entity);

	void delete(T entity);

	void flush();
}
