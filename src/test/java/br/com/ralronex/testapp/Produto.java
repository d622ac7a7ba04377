/*
 * Audited JPA product entity for the test application, with a validated name, a non-negative price
 * and an active flag. Hibernate's ativoFilter can hide inactive rows. It owns its components
 * through a produto_id column on the component table.
 */
package br.com.ralronex.testapp;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.jpa.hibernate.envers.DiffRevisionIgnore;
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
import javax.validation.constraints.PositiveOrZero;

import lombok.Data;

import org.hibernate.annotations.Filter;
import org.hibernate.annotations.FilterDef;
import org.hibernate.envers.Audited;

@Data
@Entity
@Audited
@Caption("Produto")
@FilterDef(name = "ativoFilter", defaultCondition = "ativo = true")
@Filter(name = "ativoFilter")
public class Produto implements EloEntity<Long> {

	@Id
	@GeneratedValue
	@Caption("Código")
	private Long id;

	@NotBlank
	@Caption("Nome")
	private String nome;

	@PositiveOrZero
	@Caption("Preço")
	private BigDecimal preco;

	private boolean ativo = true;

	@DiffRevisionIgnore
	private String observacao;

	@Caption("Componentes")
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "produto_id")
	private List<Componente> componentes = new ArrayList<>();
}
