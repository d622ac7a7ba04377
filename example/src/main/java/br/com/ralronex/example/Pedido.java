/*
 * An audited JPA order entity with a required description, a value and a list of items; each
 * Caption gives a field its label for the metamodel.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotBlank;

import lombok.Data;

import org.hibernate.envers.Audited;

@Data
@Entity
@Audited
@Caption("Pedido")
public class Pedido implements EloEntity<Long> {

	@Id
	@GeneratedValue
	@Caption("Código")
	private Long id;

	@NotBlank
	@Caption("Descrição")
	private String descricao;

	@Caption("Valor")
	private BigDecimal valor;

	/**
	 * Items are saved and removed along with the order, and an item dropped from this list is
	 * deleted; the pedido_id join column lives in the Item table.
	 */
	@Caption("Itens")
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "pedido_id")
	private List<Item> itens = new ArrayList<>();
}
