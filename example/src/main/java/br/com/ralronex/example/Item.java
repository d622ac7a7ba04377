/*
 * A JPA entity audited by Envers that holds a product name and a quantity under a generated Long
 * id; Pedido keeps these as its items.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;

import org.hibernate.envers.Audited;

@Data
@Entity
@Audited
@Caption("Item")
public class Item implements EloEntity<Long> {

	@Id
	@GeneratedValue
	private Long id;

	@Caption("Produto")
	private String produto;

	@Caption("Quantidade")
	private Integer quantidade;
}
