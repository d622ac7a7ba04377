/*
 * Product CRUD service, whose default RSQL filter the tests see applied to both search and count,
 * and a read-only component service that adds nothing to its base.
 */
package br.com.ralronex.testapp;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.core.service.support.ReadOnlyService;

import java.util.Optional;

import org.springframework.stereotype.Service;

public class Services {

	/**
	 * Products named OCULTO never come out of a search.
	 */
	@Service
	public static class ProdutoService extends CrudService<Produto, Long> {
		@Override
		public Optional<String> defaultSearchFilter() {
			return Optional.of("nome!=OCULTO");
		}
	}

	@Service
	public static class ComponenteService extends ReadOnlyService<Componente, Long> {
	}
}
