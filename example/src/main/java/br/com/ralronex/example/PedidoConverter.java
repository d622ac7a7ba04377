/*
 * Maps Pedido to and from PedidoDTO by copying id, description and value; the items are not copied
 * in either direction.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.web.rest.dto.DTOConverter;

import org.springframework.stereotype.Component;

@Component
public class PedidoConverter implements DTOConverter<Pedido, PedidoDTO> {

	@Override
	public PedidoDTO to(Pedido pedido) {
		PedidoDTO dto = new PedidoDTO();
		dto.setId(pedido.getId());
		dto.setDescricao(pedido.getDescricao());
		dto.setValor(pedido.getValor());
		return dto;
	}

	@Override
	public Pedido from(PedidoDTO dto, Pedido template) {
		// Writes onto the given template and returns it, so the template's items are kept as they
		// were.
		template.setId(dto.getId());
		template.setDescricao(dto.getDescricao());
		template.setValor(dto.getValor());
		return template;
	}
}
