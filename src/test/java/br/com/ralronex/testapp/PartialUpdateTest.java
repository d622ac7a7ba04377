/*
 * Tests PATCH on /api/produtos/{id} with a list of operations, then checks the stored result
 * through /api/produtos-consulta. produto saves a product with a unique name and the given
 * componentes through the repository, and returns the saved entity with its generated ids. patch
 * sends the operations written with single quotes, which it turns into double quotes.
 */
package br.com.ralronex.testapp;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

@SpringBootTest
@AutoConfigureMockMvc
class PartialUpdateTest {

	@Autowired
	MockMvc mvc;

	@Autowired
	ProdutoRepository repo;

	Produto produto(String... componentes) {
		Produto produto = new Produto();
		// nanoTime keeps product names distinct in the shared database.
		produto.setNome("Patch" + System.nanoTime());
		for (String descricao : componentes) {
			Componente componente = new Componente();
			componente.setDescricao(descricao);
			produto.getComponentes().add(componente);
		}
		// The returned entity carries the generated ids of the product and its componentes, which
		// a remove operation needs.
		return repo.save(produto);
	}

	ResultActions patch(Long id, String json) throws Exception {
		return mvc.perform(MockMvcRequestBuilders.patch("/api/produtos/" + id).contentType(MediaType.APPLICATION_JSON)
				.content(json.replace('\'', '"')));
	}

	/** PATCH replaces a field, adds a componente and removes one by id, and saves the product. */
	@Test
	void patchThroughTheResource() throws Exception {
		Produto produto = produto("A", "B");
		Long id = produto.getId(), idA = produto.getComponentes().get(0).getId();
		// The op names are accepted in any case. add on componentes takes a new object, and remove
		// takes a componente's id as its value, so A is dropped and B and C remain.
		patch(id, "[{'op':'Replace','path':'nome','value':'Novo " + id + "'},{'op':'add','path':'componentes','value':{'descricao':'C','quantidade':2}},"
				+ "{'op':'REMOVE','path':'componentes','value':" + idA + "}]")
				.andExpect(status().isOk()).andExpect(jsonPath("$.nome").value("Novo " + id));
		mvc.perform(get("/api/produtos-consulta/" + id)).andExpect(jsonPath("$.nome").value("Novo " + id))
				.andExpect(jsonPath("$.componentes[*].descricao", containsInAnyOrder("B", "C")))
				.andExpect(jsonPath("$.componentes[?(@.descricao=='C')].quantidade", contains(2)));
	}

	/** An unknown path and a value failing validation answer 400 and leave the product as it was. */
	@Test
	void invalidUpdates() throws Exception {
		Produto produto = produto();
		// An unknown path, "nada", and an empty nome that fails validation each answer 400.
		patch(produto.getId(), "[{'op':'replace','path':'nada','value':1}]").andExpect(status().isBadRequest());
		patch(produto.getId(), "[{'op':'replace','path':'nome','value':''}]").andExpect(status().isBadRequest());
		// After both failed patches the stored name must still be the original one.
		assertEquals(produto.getNome(), repo.findById(produto.getId()).get().getNome());
	}
}
