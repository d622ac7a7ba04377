/*
 * CRUD repository for products, keyed by a Long id.
 */
package br.com.ralronex.testapp;

import br.com.ralronex.core.repository.support.CrudRepository;

public interface ProdutoRepository extends CrudRepository<Produto, Long> {
}
