/*
 * Maps products to and from a DTO that holds only id, name and price. Because the active flag,
 * notes and components are never copied, from keeps whatever the template already holds for them.
 * The nested validator rejects the name PROIBIDO.
 */
package br.com.ralronex.testapp;

import br.com.ralronex.core.validation.CustomValidator;
import br.com.ralronex.core.web.rest.dto.DTOConverter;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;

@Component
public class ProdutoConverter implements DTOConverter<Produto, ProdutoDTO> {

	@Override
	public ProdutoDTO to(Produto produto) {
		ProdutoDTO dto = new ProdutoDTO();
		dto.setId(produto.getId());
		dto.setNome(produto.getNome());
		dto.setPreco(produto.getPreco());
		return dto;
	}

	@Override
	public Produto from(ProdutoDTO dto, Produto template) {
		template.setId(dto.getId());
		template.setNome(dto.getNome());
		template.setPreco(dto.getPreco());
		return template;
	}

	/**
	 * Refuses a DTO named PROIBIDO.
	 */
	@Component
	public static class ProdutoValidator implements CustomValidator<ProdutoDTO> {
		@Override
		public boolean supports(Class<?> clazz) {
			return ProdutoDTO.class.isAssignableFrom(clazz);
		}

		@Override
		public void validate(Object target, Errors errors) {
			// The cast assumes supports accepted the target; any other type throws
			// ClassCastException here.
			if ("PROIBIDO".equals(((ProdutoDTO) target).getNome())) {
				errors.rejectValue("nome", "proibido", "nome proibido");
			}
		}
	}
}
