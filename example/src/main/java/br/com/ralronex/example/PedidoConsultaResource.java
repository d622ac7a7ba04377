/*
 * Exposes Pedido at /api/pedidos-consulta through ReadOnlyResource, adding no endpoints of its
 * own.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.resource.support.ReadOnlyResource;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pedidos-consulta")
public class PedidoConsultaResource extends ReadOnlyResource<Pedido, Long> {
}
