/*
 * Integration tests that boot the full test application. They exercise the read-only product
 * resource through MockMvc, the service's count with its default filter, Hibernate's ativoFilter
 * and the JpaUtil helpers. Every row is saved through ProdutoService.save. Only entityFilter runs
 * in a test transaction, which Spring rolls back, so rows from the other tests stay in the
 * database they share.
 */
package br.com.ralronex.testapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.ralronex.core.jpa.hibernate.envers.Revchanges;
import br.com.ralronex.core.jpa.support.JpaUtil;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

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

	@Autowired
	TransactionTemplate tx;

	/**
	 * Adds one component per description, then saves the product through the service. Through the
	 * cascade, the returned product carries the generated ids of the product and its components,
	 * which later URLs rely on.
	 */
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
		// The search matches Consulta 1 and Consulta 2, and OCULTO fails it anyway. Sorted by name
		// descending, the order is Consulta 2 then Consulta 1. With size 1, page index 1
		// (zero-based) holds Consulta 1, while totalElements still counts both.
		mvc.perform(get(URL).param("search", "nome==Consulta*").param("size", "1").param("page", "1").param("sort", "nome,desc"))
				.andExpect(jsonPath("$.totalElements").value(2)).andExpect(jsonPath("$.content[0].nome").value("Consulta 1"));
		mvc.perform(get(URL + p.getId())).andExpect(jsonPath("$.nome").value("Consulta 1"));
		// The OR also names OCULTO, yet the count is 2, so count applies the default filter
		// nome!=OCULTO too.
		assertEquals(2L, service.count("nome==Consulta*,nome==OCULTO"));
		// Reads a single child through /{id}/componentes/{childId}, using the component id filled
		// in by the cascade on save.
		mvc.perform(get(URL + p.getId() + "/componentes/" + p.getComponentes().get(0).getId())).andExpect(jsonPath("$.descricao").value("Perna"));
	}

	/** 404 for an absent id or child, 400 for a property that is not one-to-many. */
	@Test
	void rulesOfTheResource() throws Exception {
		Produto p = save("Regra consulta", true, "Tampo");
		// Relies on no product having id 999999; a missing parent gives 404 even when a child id
		// is added.
		mvc.perform(get(URL + "999999")).andExpect(status().isNotFound());
		mvc.perform(get(URL + "999999/componentes/1")).andExpect(status().isNotFound());
		mvc.perform(get(URL + p.getId() + "/componentes/999999")).andExpect(status().isNotFound());
		// nome is a plain property, not a one-to-many collection, so the child route answers 400
		// with this reason instead of 404.
		mvc.perform(get(URL + p.getId() + "/nome/1")).andExpect(status().isBadRequest()).andExpect(status().reason("Propriedade nome inválida"));
	}

	/** findOne hides an inactive product only while the entity filter is enabled on the session. */
	@Test
	@Transactional
	void entityFilter() {
		Produto inativo = save("Inativo", false), ativo = save("Ativo", true);
		// Filters are enabled per Hibernate session, so this affects only the session bound to
		// this test's transaction.
		em.unwrap(Session.class).enableFilter("ativoFilter");
		assertNull(service.findOne(inativo.getId()));
		assertNotNull(service.findOne(ativo.getId()));
		// Disabling the same filter makes the inactive row visible again. This shows the filter
		// hid it and that the row was not missing.
		em.unwrap(Session.class).disableFilter("ativoFilter");
		assertNotNull(service.findOne(inativo.getId()));
	}

	/** JpaUtil loads a lazy proxy into its entity, and joins a collection reached through a many-to-one. */
	@Test
	void jpaUtilOnProxiesAndNestedPaths() {
		Long id = save("Proxy", true).getId();
		// getReference and the criteria path need an open persistence context, so they run inside
		// a programmatic transaction.
		tx.executeWithoutResult(status -> {
			// getReference yields an uninitialised proxy; initializeAndUnproxy has to load it for
			// getNome to return the saved name.
			assertEquals("Proxy", JpaUtil.initializeAndUnproxy(em.getReference(Produto.class, id)).getNome());
			CriteriaBuilder cb = em.getCriteriaBuilder();
			CriteriaQuery<Revchanges> query = cb.createQuery(Revchanges.class);
			Root<Revchanges> root = query.from(Revchanges.class);
			// The path goes from Revchanges to its revision and then into that revision's
			// revchanges collection, so getFieldPath must join a collection there. A non-empty
			// result depends on the audit rows written when a Produto was saved.
			query.where(cb.equal(JpaUtil.getFieldPath(root, "revision.revchanges.entityName"), "Produto"));
			assertFalse(em.createQuery(query).getResultList().isEmpty());
		});
	}
}
