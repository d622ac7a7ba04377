package br.com.ralronex.testapp;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.endsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import com.jayway.jsonpath.JsonPath;

@SpringBootTest
@AutoConfigureMockMvc
class CrudResourceTest {

	@Autowired
	MockMvc mvc;

	String create(String json) throws Exception {
		String body = mvc.perform(post("/api/produtos").contentType(MediaType.APPLICATION_JSON).content(json))
				.andExpect(status().isCreated()).andExpect(header().string("Location", containsString("/api/produtos/")))
				.andReturn().getResponse().getContentAsString();
		return JsonPath.read(body, "$.id").toString();
	}

	@Test
	void crudThroughTheResource() throws Exception {
		String id = create("{\"nome\":\"Mesa\",\"preco\":100}");
		mvc.perform(get("/api/produtos/" + id)).andExpect(jsonPath("$.nome").value("Mesa"));
		mvc.perform(put("/api/produtos/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"id\":" + id + ",\"nome\":\"Mesa 2\",\"preco\":120}"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.nome").value("Mesa 2"));
		mvc.perform(get("/api/produtos").param("search", "nome==Mesa*").param("sort", "preco,desc"))
				.andExpect(jsonPath("$.content[0].nome").value("Mesa 2"));
		mvc.perform(delete("/api/produtos/" + id)).andExpect(status().isOk());
		mvc.perform(get("/api/produtos/" + id)).andExpect(status().isNotFound());
	}
}
