/*
 * Exercises the /api/produtos CRUD resource through MockMvc with the full Spring context. It also
 * calls CrudServiceException's duplicate helper and the service's validateChild directly. send
 * attaches a JSON body to any request, and create expects 201 with a Location header and returns
 * the new id as text.
 */
package br.com.ralronex.testapp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.ralronex.core.exception.DuplicateRecordException;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudServiceException;
import br.com.ralronex.core.validation.EloViolation;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.jayway.jsonpath.JsonPath;

@SpringBootTest
@AutoConfigureMockMvc
class CrudResourceTest {

	@Autowired
	MockMvc mvc;

	@Autowired
	Services.ProdutoService service;

	ResultActions send(MockHttpServletRequestBuilder request, String json) throws Exception {
		return mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(json));
	}

	String create(String json) throws Exception {
		String body = send(post("/api/produtos"), json)
				.andExpect(status().isCreated()).andExpect(header().string("Location", containsString("/api/produtos/")))
				.andReturn().getResponse().getContentAsString();
		// The id is read as a JSON number and turned into text so it can be joined into URLs.
		return JsonPath.read(body, "$.id").toString();
	}

	@Test
	void crudThroughTheResource() throws Exception {
		String id = create("{\"nome\":\"Mesa\",\"preco\":100}");
		mvc.perform(get("/api/produtos/" + id)).andExpect(jsonPath("$.nome").value("Mesa"));
		// The PUT body repeats the id that is in the path.
		mvc.perform(put("/api/produtos/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"id\":" + id + ",\"nome\":\"Mesa 2\",\"preco\":120}"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.nome").value("Mesa 2"));
		// A trailing * in the search value matches by prefix.
		mvc.perform(get("/api/produtos").param("search", "nome==Mesa*").param("sort", "preco,desc"))
				.andExpect(jsonPath("$.content[0].nome").value("Mesa 2"));
		// After the delete, a GET of the same id must answer 404.
		mvc.perform(delete("/api/produtos/" + id)).andExpect(status().isOk());
		mvc.perform(get("/api/produtos/" + id)).andExpect(status().isNotFound());
	}

	/** 409 for POST of an existing id, 404 for unknown ids, 400 from Bean Validation and the CustomValidator. */
	@Test
	void rulesOfTheResource() throws Exception {
		String id = create("{\"nome\":\"Cadeira\"}");
		// A POST that carries an existing id answers 409, and the stored name stays "Cadeira".
		send(post("/api/produtos"), "{\"id\":" + id + ",\"nome\":\"Outra\"}").andExpect(status().isConflict());
		mvc.perform(get("/api/produtos/" + id)).andExpect(jsonPath("$.nome").value("Cadeira"));
		// Id 999999 is assumed not to exist, so PUT and DELETE answer 404.
		send(put("/api/produtos/999999"), "{\"nome\":\"X\"}").andExpect(status().isNotFound());
		mvc.perform(delete("/api/produtos/999999")).andExpect(status().isNotFound());
		// A blank nome fails Bean Validation, and the reason names the property as "nome: ".
		send(post("/api/produtos"), "{\"nome\":\" \"}").andExpect(status().isBadRequest()).andExpect(status().reason(containsString("nome: ")));
		// "PROIBIDO" is not blank, so this 400 comes from the custom validation, not from
		// @NotBlank.
		send(post("/api/produtos"), "{\"nome\":\"PROIBIDO\"}").andExpect(status().isBadRequest());
	}

	/** Duplicate messages in singular and plural, and validateChild's paths under the given property. */
	@Test
	void duplicatesAndChildValidation() {
		Produto a = new Produto(), b = new Produto();
		a.setId(5L);
		b.setId(7L);
		// One entity gives the singular message with "Id :{5}"; two give the plural with the ids
		// joined by commas, "{5,7}".
		assertThat(assertThrows(DuplicateRecordException.class, () -> CrudServiceException.throwDuplicateRecordException(List.of(a))).getReason())
				.isEqualTo("Já existe um cadastro para esses dados. Id :{5}");
		assertThat(assertThrows(DuplicateRecordException.class, () -> CrudServiceException.throwDuplicateRecordException(List.of(a, b))).getReason())
				.isEqualTo("Já existem cadastros para esses dados. Ids :{5,7}");
		Componente c = new Componente();
		// The violation path is the given property path followed by the child's field:
		// "componentes[0]" plus ".descricao".
		assertThat(assertThrows(EloValidationException.class, () -> service.validateChild(a, c, "componentes[0]")).getViolations())
				.extracting(EloViolation::path).containsExactly("componentes[0].descricao");
		c.setDescricao("Pé");
		// Once the description is set, the same call must not throw.
		service.validateChild(a, c, "componentes[0]");
	}

	/**
	 * Search by DTO names keeps the service's and the resource's default filters (OCULTO and ESCONDIDO hidden, also
	 * from an "or" and an empty search) and every sort order; /template gives a new DTO.
	 */
	@Test
	void searchWithDefaultFilterAndTemplate() throws Exception {
		create("{\"nome\":\"OCULTO\"}");
		create("{\"nome\":\"ESCONDIDO\"}");
		create("{\"nome\":\"Lupa B\",\"preco\":1}");
		create("{\"nome\":\"Lupa A\",\"preco\":2}");
		// The commas join the terms as "or". OCULTO and ESCONDIDO stay hidden even when asked for
		// by name, and both sorts apply in order, name first.
		mvc.perform(get("/api/produtos").param("search", "nome==Lupa*,nome==OCULTO,nome==ESCONDIDO").param("sort", "nome,asc").param("sort", "preco,asc"))
				.andExpect(jsonPath("$.content[*].nome").value(contains("Lupa A", "Lupa B")));
		// An empty search still applies the default filters; size 1000 is meant to bring every row
		// into one page.
		mvc.perform(get("/api/produtos").param("search", "").param("size", "1000")).andExpect(status().isOk())
				.andExpect(jsonPath("$.content[*].nome").value(allOf(hasItem("Lupa A"), not(hasItem("ESCONDIDO")))));
		// observacao is not a searchable DTO name, so the search is rejected with 400.
		mvc.perform(get("/api/produtos").param("search", "observacao==x")).andExpect(status().isBadRequest());
		// /template answers an empty DTO whose fields are null.
		mvc.perform(get("/api/produtos/template")).andExpect(content().json("{\"id\":null,\"nome\":null}"));
	}
}
