package br.com.ralronex.core.repository.support;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.Repository;

/**
 * Repositório de leitura; a aplicação declara uma interface que o estende.
 */
@NoRepositoryBean
public interface ReadOnlyRepository<T, K> extends Repository<T, K>, JpaSpecificationExecutor<T> {

	Page<T> findAll(Pageable pageable);

	Optional<T> findById(K id);

	/**
	 * Answers null for an unknown id.
	 */
	default T findOne(K id) {
		return findById(id).orElse(null);
	}
}
