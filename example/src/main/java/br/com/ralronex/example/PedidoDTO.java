/*
 * The transfer shape of a Pedido, without its items.
 */
package br.com.ralronex.example;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class PedidoDTO {
	private Long id;
	private String descricao;
	private BigDecimal valor;
}
