/*
 * Repository of Pedido entities keyed by Long ids.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.repository.support.CrudRepository;

public interface PedidoRepository extends CrudRepository<Pedido, Long> {
}
