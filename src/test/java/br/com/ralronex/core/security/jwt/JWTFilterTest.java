/*
 * Tests TokenGenerator and JWTFilter together. generator builds a TokenGenerator from properties
 * holding a base64 secret and a validity in seconds, and calls init before use. filter runs
 * JWTFilter over a mock request, records in applied the name the provider callback sees, and
 * returns the name the filter left in the security context. The context is cleared after each run
 * because SecurityContextHolder keeps thread-bound state shared between calls.
 */
package br.com.ralronex.core.security.jwt;

import static org.assertj.core.api.Assertions.*;

import br.com.ralronex.core.config.RalronexProperties;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.*;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class JWTFilterTest {

	/**
	 * gen signs with key "k1" and a 60-second validity. applied collects names across all filter
	 * calls in one test, and res is shared, so the status of a rejected call remains visible
	 * afterwards.
	 */
	final TokenGenerator gen = generator("k1", 60);
	final List<String> applied = new ArrayList<>();
	final MockHttpServletResponse res = new MockHttpServletResponse();

	static TokenGenerator generator(String key, long validity) {
		var p = new RalronexProperties();
		// The secret is stored base64-encoded from the raw key text.
		p.getJwt().setSecret(Base64.getEncoder().encodeToString(key.getBytes()));
		p.getJwt().setTokenValidityInSeconds(validity);
		var g = new TokenGenerator(p);
		g.init();
		return g;
	}

	String tk(String user) {
		return gen.createToken(new TestingAuthenticationToken(user, null), false);
	}

	String filter(String auth, String xAuth) throws Exception {
		var req = new MockHttpServletRequest();
		if (auth != null) req.addHeader("Authorization", "Bearer " + auth);
		if (xAuth != null) req.addHeader("X-AUTH-TOKEN", "Bearer " + xAuth);
		var chain = new MockFilterChain();
		// The callback reads the context when it is invoked, so a name in applied proves
		// authentication was set before it ran; a null authentication there would throw.
		new JWTFilter(gen, r -> applied.add(SecurityContextHolder.getContext().getAuthentication().getName())).doFilter(req, res, chain);
		var a = SecurityContextHolder.getContext().getAuthentication();
		SecurityContextHolder.clearContext();
		// The chain must have run exactly when the status stayed 200, so a rejected token must
		// stop the chain.
		assertThat(chain.getRequest() != null).isEqualTo(res.getStatus() == 200);
		return a == null ? null : a.getName();
	}

	/** Guards that a bearer token authenticates before the provider and chain run. */
	@Test
	void bearerTokenAuthenticates() throws Exception {
		assertThat(filter(tk("maria"), null)).isEqualTo("maria");
		assertThat(applied).containsExactly("maria");
	}

	/** Guards token expiry and the rejection of foreign or expired tokens. */
	@Test
	void tokenValidityAndValidation() {
		long now = System.currentTimeMillis();
		var ana = new TestingAuthenticationToken("ana", null);
		// A 60-second validity gives an expiry of now + 60,000 ms, allowing 3 s for execution
		// time.
		assertThat(gen.parseToken(tk("ana")).getExpiration().getTime()).isCloseTo(now + 60_000, within(3000L));
		var remember = gen.createToken(ana, true);
		// A remember-me token expires after 2,592,000,000 ms, that is 30 days.
		assertThat(gen.parseToken(remember).getExpiration().getTime()).isCloseTo(now + 2_592_000_000L, within(3000L));
		assertThat(gen.validateToken(remember)).isTrue();
		// A token signed with another key fails, and so does one with a negative validity, which
		// is already expired.
		assertThat(gen.validateToken(generator("k2", 60).createToken(ana, false))).isFalse();
		assertThat(gen.validateToken(generator("k1", -10).createToken(ana, false))).isFalse();
	}

	/** Guards header precedence, X-AUTH-TOKEN and 401 for a malformed token. */
	@Test
	void headersAndMalformedToken() throws Exception {
		// When both headers are present, Authorization wins over X-AUTH-TOKEN.
		assertThat(filter(tk("a"), tk("b"))).isEqualTo("a");
		assertThat(filter(null, tk("b"))).isEqualTo("b");
		// "abc" is not a JWT, so no authentication is set and the response is 401.
		assertThat(filter("abc", null)).isNull();
		assertThat(res.getStatus()).isEqualTo(401);
		// Only the two successful calls reached the provider; the malformed token did not add a
		// name.
		assertThat(applied).hasSize(2);
	}
}
