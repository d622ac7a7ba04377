package br.com.ralronex.testapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import javax.persistence.EntityManager;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
@AutoConfigureMockMvc
class ReadOnlyResourceTest {

	static final String URL = "/api/produtos-consulta/";

	@Autowired
	MockMvc mvc;

	@Autowired
	Services.ProdutoService service;

	@Autowired
	EntityManager em;

	Produto save(String nome, boolean ativo, String... componentes) {
		Produto p = new Produto();
		p.setNome(nome);
		p.setAtivo(ativo);
		for (String descricao : componentes) {
			Componente c = new Componente();
			c.setDescricao(descricao);
			p.getComponentes().add(c);
		}
		return service.save(p, null);
	}

	/** List with search and paging, /{id}, count with the default filter, and a one-to-many child. */
	@Test
	void readsThroughTheResource() throws Exception {
		Produto p = save("Consulta 1", true, "Perna");
		save("Consulta 2", true);
		save("OCULTO", true);
		mvc.perform(get(URL).param("search", "nome==Consulta*").param("size", "1").param("page", "1").param("sort", "nome,desc"))
				.andExpect(jsonPath("$.totalElements").value(2)).andExpect(jsonPath("$.content[0].nome").value("Consulta 1"));
		mvc.perform(get(URL + p.getId())).andExpect(jsonPath("$.nome").value("Consulta 1"));
		assertEquals(2L, service.count("nome==Consulta*,nome==OCULTO"));
		mvc.perform(get(URL + p.getId() + "/componentes/" + p.getComponentes().get(0).getId())).andExpect(jsonPath("$.descricao").value("Perna"));
	}

	/** 404 for an absent id or child, 400 for a property that is not one-to-many. */
	@Test
	void rulesOfTheResource() throws Exception {
		Produto p = save("Regra consulta", true, "Tampo");
		mvc.perform(get(URL + "999999")).andExpect(status().isNotFound());
		mvc.perform(get(URL + "999999/componentes/1")).andExpect(status().isNotFound());
		mvc.perform(get(URL + p.getId() + "/componentes/999999")).andExpect(status().isNotFound());
		mvc.perform(get(URL + p.getId() + "/nome/1")).andExpect(status().isBadRequest()).andExpect(status().reason("Propriedade nome inválida"));
	}

	/** findOne hides an inactive product only while the entity filter is enabled on the session. */
	@Test
	@Transactional
	void entityFilter() {
		Produto inativo = save("Inativo", false), ativo = save("Ativo", true);
		em.unwrap(Session.class).enableFilter("ativoFilter");
		assertNull(service.findOne(inativo.getId()));
		assertNotNull(service.findOne(ativo.getId()));
		em.unwrap(Session.class).disableFilter("ativoFilter");
		assertNotNull(service.findOne(inativo.getId()));
	}
}
