/*
 * Audited child entity of the test app's product, with a generated id, a required description with
 * a caption, and an optional quantity. JsonFilterFields exposes only descricao and id, in that
 * order.
 */
package br.com.ralronex.testapp;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.core.web.advice.JsonFilterFields;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.validation.constraints.NotBlank;

import lombok.Data;

import org.hibernate.envers.Audited;

@Data
@Entity
@Audited
@JsonFilterFields(of = { "descricao", "id" })
public class Componente implements EloEntity<Long> {

	@Id
	@GeneratedValue
	private Long id;

	@NotBlank
	@Caption("Descrição")
	private String descricao;

	private Integer quantidade;
}
