/*
 * The Pedido service, taken wholly from CrudService and keyed by Long.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.service.support.CrudService;

import org.springframework.stereotype.Service;

@Service
public class PedidoService extends CrudService<Pedido, Long> {
}
