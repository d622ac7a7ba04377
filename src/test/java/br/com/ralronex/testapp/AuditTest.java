/*
 * Boots the full application with MockMvc and checks Envers auditing. It covers the revision data
 * recorded for a JWT user, a Keycloak user and no user, the /api/log endpoints, the revision
 * history service, and the thread values set by ReportsHandler. as adds a bearer token; ok sends
 * JSON, clears the context and expects 2xx. change loads, edits and saves a product in one
 * transaction, and count queries /api/log for a day range relative to today. User names carry a
 * nanoTime suffix so each test's rows are kept apart in the shared database.
 */
package br.com.ralronex.testapp;

import static org.assertj.core.api.Assertions.*;
import static org.hamcrest.Matchers.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import br.com.ralronex.core.common.dto.reports.ReportParams;
import br.com.ralronex.core.common.service.log.AuditQueryCustomizer;
import br.com.ralronex.core.common.service.reports.ReportsHandler;
import br.com.ralronex.core.dto.*;
import br.com.ralronex.core.security.jwt.TokenGenerator;
import br.com.ralronex.core.web.request.ContextHolder;

import com.jayway.jsonpath.JsonPath;

import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.AuditEntity;
import org.junit.jupiter.api.*;
import org.keycloak.*;
import org.keycloak.representations.AccessToken;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.*;
import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.*;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.*;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.*;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.request.RequestContextHolder;

@SpringBootTest
@AutoConfigureMockMvc
class AuditTest {

	@Autowired MockMvc mvc;
	@Autowired TokenGenerator tokens;
	@Autowired Services.ProdutoService service;
	@Autowired ProdutoRevisionService history;
	@Autowired TransactionTemplate tx;

	@TestConfiguration
	static class Cfg {
		/**
		 * Adds a customizer that excludes DEL revisions from the audit queries it is applied to.
		 */
		@Bean AuditQueryCustomizer semRemocao() { return q -> q.add(AuditEntity.revisionType().ne(RevisionType.DEL)); }
	}

	@AfterEach
	void clear() {
		// The security context is thread-bound; clearing it stops one test's user from leaking
		// into the next.
		SecurityContextHolder.clearContext();
	}

	MockHttpServletRequestBuilder as(String user, MockHttpServletRequestBuilder b) {
		// Signs a plain, non-remember-me token for the given user name, with no authorities.
		return b.header("Authorization", "Bearer " + tokens.createToken(new UsernamePasswordAuthenticationToken(user, null, List.of()), false));
	}

	ResultActions ok(MockHttpServletRequestBuilder b) throws Exception {
		ResultActions r = mvc.perform(b.contentType(MediaType.APPLICATION_JSON));
		// MockMvc runs on the test thread, so authentication set by the filter would stay in the
		// context. Clearing it keeps later direct service calls from being attributed to that
		// user.
		SecurityContextHolder.clearContext();
		return r.andExpect(status().is2xxSuccessful());
	}

	static <T> T read(ResultActions r, String path) throws Exception {
		return JsonPath.read(r.andReturn().getResponse().getContentAsString(), path);
	}

	/**
	 * Builds a Keycloak AccessToken with a subject, an issuer in realm "pref-externo", a username,
	 * a name, and client and impersonator claims. It installs the token as the principal and saves
	 * a product named "K", returning its id.
	 */
	Long keycloakSave(UUID sub) {
		AccessToken t = new AccessToken();
		t.subject(sub.toString());
		t.issuer("http://kc/realms/pref-externo");
		t.setPreferredUsername("service-account-bot");
		t.setName("Robo");
		t.setOtherClaims("impersonator", Map.of("id", "imp"));
		t.setOtherClaims("client_id", "bot");
		SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(new KeycloakPrincipal<>("s", new KeycloakSecurityContext("t", t, null, null)), null));
		// With no request attributes there is no HTTP request, and the revision's remoteIpAddress
		// is expected to be "LOCALHOST".
		RequestContextHolder.resetRequestAttributes();
		Produto p = new Produto();
		p.setNome("K");
		return service.save(p, null).getId();
	}

	void change(Object id, Consumer<Produto> c) {
		// Loading, editing and saving run in one transaction, so the product's collection can be
		// changed before the save.
		tx.executeWithoutResult(s -> {
			Produto p = service.findOne(Long.valueOf(id.toString()));
			c.accept(p);
			service.save(p, null);
		});
	}

	/**
	 * from and to are day offsets from today, so count(-1, -1) asks only for yesterday. kv holds
	 * name/value pairs that are added as extra parameters, and the result is totalElements.
	 */
	int count(int from, int to, String... kv) throws Exception {
		LocalDate d = LocalDate.now();
		MockHttpServletRequestBuilder b = get("/api/log").param("dataInicio", d.plusDays(from).toString()).param("dataFim", d.plusDays(to).toString());
		for (int i = 0; i < kv.length; i += 2) {
			b.param(kv[i], kv[i + 1]);
		}
		return read(ok(b), "$.totalElements");
	}

	/** Guards the Revision written for a JWT user and request headers, a Keycloak user and no user. */
	@Test
	void revisionData() throws Exception {
		String u = "u" + System.nanoTime();
		Object id = read(ok(as(u, post("/api/produtos")).content("{\"nome\":\"A\"}").header("ACTIVE_VIEW", "tela").header("OPENED_SCREENS", "t1")
				.header("OSUSER", "os").header("REVISION_MESSAGE", "msg").header("X-Forwarded-For", "10.0.0.1, 10.0.0.2")), "$.id");
		ok(as(u, put("/api/produtos/" + id)).content("{\"id\":" + id + ",\"nome\":\"B\"}").header("referer", "/origem").header("CLIENT_ID", "app"));
		ResultActions log = ok(get("/api/log/Produto").param("search", "userName==" + u + "*"));
		// content[0] is the newest revision, the update. Its userName gets "@app" from the
		// CLIENT_ID header, activeView comes from referer, and with no forwarded header the IP is
		// 127.0.0.1.
		assertThat((Map<String, Object>) read(log, "$.content[0].revision")).containsAllEntriesOf(Map.of("userName", u + "@app", "activeView", "/origem", "remoteIpAddress", "127.0.0.1"));
		// content[1] is the creation, carrying every custom header and the application name
		// "compras".
		assertThat((Map<String, Object>) read(log, "$.content[1].revision")).containsAllEntriesOf(Map.of("userName", u, "name", u, "activeView", "tela",
				"openedScreens", "t1", "osUser", "os", "revisionMessage", "msg", "remoteIpAddress", "10.0.0.1", "application", "compras"));
		UUID sub = UUID.randomUUID();
		Long kid = keycloakSave(sub);
		// With no user in the context, the following change is recorded as userName "SYSTEM".
		SecurityContextHolder.clearContext();
		change(kid, p -> p.setNome("S"));
		// Long.MAX_VALUE asks for the latest revision together with the previous one, here the
		// Keycloak save.
		log = ok(get("/api/log/Produto/" + Long.MAX_VALUE + "/" + kid));
		// The Keycloak revision takes the subject as userId, the last segment of the issuer as
		// realmName, and the impersonator and client claims.
		assertThat((Map<String, Object>) read(log, "$.anterior.revision")).containsAllEntriesOf(Map.of("userId", sub.toString(), "name", "Robo", "userName",
				"service-account-bot", "realmName", "pref-externo", "impersonatorId", "imp", "clientId", "bot", "remoteIpAddress", "LOCALHOST"));
		assertThat((Map<String, Object>) read(log, "$.atual.revision")).containsAllEntriesOf(Map.of("userName", "SYSTEM", "remoteIpAddress", "LOCALHOST"));
	}

	/** Guards the seven log endpoints over one product's revisions. */
	@Test
	void logEndpoints() throws Exception {
		String u = "l" + System.nanoTime();
		Object id = read(ok(as(u, post("/api/produtos")).content("{\"nome\":\"L\",\"preco\":1}")), "$.id");
		SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(u, null));
		change(id, p -> {
			Componente c = new Componente();
			c.setDescricao("c");
			c.setQuantidade(1);
			p.getComponentes().add(c);
			p.setObservacao("a");
		});
		change(id, p -> {
			p.getComponentes().get(0).setQuantidade(2);
			p.setObservacao("b");
		});
		ok(as(u, delete("/api/produtos/" + id)));
		// Create, two edits and a delete were done as u; the search lists three revisions with the
		// newest first, so revs.get(2) is the creation.
		List<Integer> revs = read(ok(get("/api/log/Produto").param("search", "userName==" + u)), "$.content[*].revision.revisionNumber");
		assertThat(revs).hasSize(3);
		ok(get("/api/log/Produto/model")).andExpect(jsonPath("$.caption").value("Produto"));
		// Asking for revision revs.get(1) pairs it with the older revs.get(2) as anterior.
		ok(get("/api/log/Produto/" + revs.get(1) + "/" + id)).andExpect(jsonPath("$.anterior.revision.revisionNumber").value(revs.get(2)));
		// At the creation revision the event is ADICAO and there is no earlier state.
		ok(post("/api/log/Produto/" + revs.get(2)).content("{\"id\":" + id + "}")).andExpect(jsonPath("$.atual.tipoEvento").value("ADICAO"))
				.andExpect(jsonPath("$.anterior").doesNotExist());
		// The usuario filter is given in upper case, and exactly one deletion matches today for
		// this user, table and module.
		assertThat(count(0, 0, "usuario", u.toUpperCase(), "tabela", "PRODUTO", "modulo", "COMPRAS", "tipoEvento", "REMOCAO")).isOne();
		assertThat(count(0, 0, "revisao", revs.get(0).toString(), "tipoEvento", "EDICAO")).isEqualTo(2);
		// Each field of a revision is returned as a map of valor, tipo and header.
		ok(get("/api/log/revisions/Produto/" + revs.get(1)).param("tipoEvento", "EDICAO"))
				.andExpect(jsonPath("$[0].nome").value(is(Map.of("valor", "L", "tipo", "String", "header", "Nome"))));
		String diff = "/api/log/diferencas/Produto/" + revs.get(0), body = "{\"id\":" + id + "}";
		// Without mostrarDetalhes the difference reports only the top-level collection; with it,
		// the nested path componentes[0].quantidade is reported.
		ok(post(diff).content(body)).andExpect(jsonPath("$[*].field").value(contains("componentes")));
		ok(post(diff).param("mostrarDetalhes", "true").content(body)).andExpect(jsonPath("$[*].field").value(contains("componentes[0].quantidade")));
	}

	/** Guards the log rules: required inclusive dates, module, full class name, unknown class or id. */
	@Test
	void logRules() throws Exception {
		String u = "r" + System.nanoTime();
		ok(as(u, post("/api/produtos")).content("{\"nome\":\"R\"}"));
		// A request without dataFim is rejected with 400.
		mvc.perform(get("/api/log").param("dataInicio", "2020-01-01")).andExpect(status().isBadRequest());
		// The dates are inclusive: today finds the one creation, while yesterday, tomorrow and an
		// unknown module find none.
		assertThat(List.of(count(0, 0, "usuario", u), count(-1, -1, "usuario", u), count(1, 1, "usuario", u), count(0, 0, "usuario", u, "modulo", "UNICO")))
				.containsExactly(1, 0, 0, 0);
		// The fully qualified class name is accepted as well as the simple name.
		ok(get("/api/log/" + Produto.class.getName()).param("search", "userName==" + u)).andExpect(jsonPath("$.totalElements").value(1));
		mvc.perform(get("/api/log/Nada")).andExpect(status().isNotFound());
		// An unknown entity answers 404 for its list but 204 for its model.
		mvc.perform(get("/api/log/Nada/model")).andExpect(status().isNoContent());
		// Id 0 has no revisions, so the latest-revision lookup answers 404.
		mvc.perform(get("/api/log/Produto/" + Long.MAX_VALUE + "/0")).andExpect(status().isNotFound());
	}

	/** Guards AbstractRevisionService: a user's paged history and a revision's detailed changes. */
	@Test
	void historyOfUser() {
		UUID sub = UUID.randomUUID();
		keycloakSave(sub);
		keycloakSave(sub);
		keycloakSave(UUID.randomUUID());
		String c = Produto.class.getName();
		// The page size is 1, but totalElements counts both saves for sub; the save with another
		// subject is excluded.
		var page = history.getHistorico(sub, c, PageRequest.of(0, 1));
		assertThat(page.getTotalElements()).isEqualTo(2);
		var r = page.getContent().get(0);
		assertThat(r.detalhes()).containsEntry("descricao", "criou produto K");
		// The creation's only change is nome going from null to "K".
		assertThat(history.getAlteracoesFromRevision(sub, c, r.rev())).containsExactly(new RevisionDiffDTO("nome", null, "K"));
	}

	/** Guards ReportsHandler.beforeHandle putting ENTIDADE and EXERCICIO in the thread's values. */
	@Test
	void reportsHandler() throws Exception {
		// The abstract methods are stubbed only so that beforeHandle can be called.
		ReportsHandler<Object> h = new ReportsHandler<>() {
			public boolean handle(String r) { return true; }
			public ReportParams<Object> loadData(String r, Map<String, String> p) { return null; }
		};
		// Running on a new thread starts with empty thread values. "entidade" is read
		// case-insensitively into ENTIDADE, EXERCICIO is copied, and OUTRO is not, so it reads
		// null.
		assertThat(CompletableFuture.supplyAsync(() -> {
			h.beforeHandle(Map.of("entidade", "7", "EXERCICIO", "2024", "OUTRO", "x"));
			return List.of("ENTIDADE", "EXERCICIO", "OUTRO").stream().map(ContextHolder::getHeaderValueStr).toList();
		}, r -> new Thread(r).start()).get()).containsExactly("7", "2024", null);
	}
}
