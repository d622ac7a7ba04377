/*
 * Checks the /model and /report endpoints of two product resources: /api/produtos, whose model is
 * ProdutoDTO, and /api/produtos-consulta, which carries @Caption captions. p is a name prefix
 * unique to each test instance, and s is a search that matches only the products saved with it.
 * produto saves directly through the repository, and get turns alternating name/value arguments
 * into query parameters.
 */
package br.com.ralronex.testapp;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

@SpringBootTest
@AutoConfigureMockMvc
class MetaModelReportTest {

	@Autowired
	MockMvc mvc;

	@Autowired
	ProdutoRepository repo;

	/**
	 * JUnit creates a new instance for each test by default, so each test gets its own prefix.
	 */
	final String p = "Rel" + System.nanoTime(), s = "nome==" + p + "*";

	void produto(String nome, String preco) {
		Produto produto = new Produto();
		produto.setNome(p + nome);
		produto.setPreco(new BigDecimal(preco));
		repo.save(produto);
	}

	ResultActions get(String url, String... params) throws Exception {
		MockHttpServletRequestBuilder request = MockMvcRequestBuilders.get(url);
		// params must alternate name and value; an odd count would read past the end of the array.
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return mvc.perform(request);
	}

	/** /model answers the meta-model, with @Caption captions, on both resources. */
	@Test
	void modelThroughTheResources() throws Exception {
		get("/api/produtos/model").andExpect(jsonPath("$.name").value("ProdutoDTO"))
				.andExpect(jsonPath("$.fields[*].name", contains("id", "nome", "preco")));
		get("/api/produtos-consulta/model").andExpect(jsonPath("$.caption").value("Produto"))
				.andExpect(jsonPath("$.fields[?(@.name=='preco')].caption", contains("Preço")));
	}

	/** /report answers captions, formatted rows, totals, the readable filter and the time on both resources. */
	@Test
	void reportThroughTheResources() throws Exception {
		// The prices 1234.5 and 10 are expected as "1.234,50" and "10,00", with a total of
		// "1.244,50", using a dot for thousands and a comma for decimals.
		produto("A", "1234.5");
		produto("B", "10");
		get("/api/produtos-consulta/report", "fields", "nome,preco", "sumFields", "preco", "search", s, "sort", "nome")
				.andExpect(status().isOk()).andExpect(jsonPath("$.titulo").value("Produto"))
				.andExpect(jsonPath("$.cabecalhos", contains("Nome", "Preço")))
				.andExpect(jsonPath("$.linhas", contains(List.of(p + "A", "1.234,50"), List.of(p + "B", "10,00"))))
				.andExpect(jsonPath("$.totais['Preço']").value("1.244,50"))
				.andExpect(jsonPath("$.filtro").value("Nome == " + p + "*"))
				.andExpect(jsonPath("$.horaGeracao", matchesPattern("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d")));
		get("/api/produtos/report", "fields", "preco", "sumFields", "preco", "search", s)
				.andExpect(jsonPath("$.cabecalhos", contains("preco"))).andExpect(jsonPath("$.linhas", hasSize(2)))
				.andExpect(jsonPath("$.totais.preco").value("1.244,50"));
	}

	/** Paths into relations, fields, JsonFilterFields, DTO-name selectors, paging, the column limit and unknown fields. */
	@Test
	void rules() throws Exception {
		get("/api/produtos-consulta/model", "path", "componentes.descricao").andExpect(jsonPath("$.caption").value("Descrição"));
		get("/api/produtos-consulta/model", "fields", "preco,nome").andExpect(jsonPath("$.fields[*].name", contains("preco", "nome")));
		get("/api/componentes/model").andExpect(jsonPath("$.fields[*].name", contains("descricao", "id")));
		// Three products priced 1, 2 and 3 give the expected report total of "6,00".
		produto("A", "1");
		produto("B", "2");
		produto("C", "3");
		get("/api/produtos-consulta", "search", s + ";ativo==true").andExpect(jsonPath("$.totalElements").value(3));
		get("/api/produtos", "search", s + ";ativo==true").andExpect(status().isBadRequest());
		get("/api/produtos", "search", s, "sort", "ativo").andExpect(status().isBadRequest());
		// One sort parameter with two values orders by price descending first, so the product
		// priced 3, p + "C", comes first.
		mvc.perform(MockMvcRequestBuilders.get("/api/produtos").param("search", s).param("sort", "preco,desc", "nome"))
				.andExpect(jsonPath("$.content[0].nome").value(p + "C"));
		get("/api/produtos-consulta/report", "fields", "nome", "sumFields", "preco", "search", s, "size", "1")
				.andExpect(jsonPath("$.linhas", hasSize(3))).andExpect(jsonPath("$.totais['Preço']").value("6,00"));
		get("/api/produtos/report", "fields", "nome", "search", s, "maximoRegistros", "2").andExpect(jsonPath("$.linhas", hasSize(2)));
		get("/api/produtos-consulta/report", "fields", "id,nome,preco,ativo").andExpect(status().isBadRequest());
		get("/api/produtos/report", "fields", "nome", "sumFields", "id,nome,preco,id").andExpect(status().isBadRequest());
		get("/api/produtos/report", "fields", "ativo").andExpect(status().isBadRequest());
	}
}
