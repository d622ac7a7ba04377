/*
 * Carries a product's id, name and price as the REST body.
 */
package br.com.ralronex.testapp;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class ProdutoDTO {
	private Long id;
	private String nome;
	private BigDecimal preco;
}
