/*
 * Tests the binding and start-up validation of the database settings. props builds one named
 * database's properties through DBConfigPropertyConfigurer with a hex XOR-encoded password. The
 * runner binds six Postgres sets into DBConfigProperties. The tests check a bound result, the
 * settings produced for other platforms, and the start-up failures.
 */
package br.com.ralronex.core.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.*;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class DBConfigPropertiesTest {

	static Properties props(String name, String type, String port, String instance) {
		// Encodes the password the way Cipher.xorDecodeHex reverses it, XOR with the same key
		// bytes and then hex. The binding test expects the plain text back, which proves the round
		// trip.
		byte[] b = "segredo".getBytes(), k = "ralronex".getBytes();
		for (int i = 0; i < b.length; i++) b[i] ^= k[i % k.length];
		// A null or blank port lets the configurer pick the platform default, as the 5432 and 1521
		// in the assertions show. The query string is appended to the url.
		return new DBConfigPropertyConfigurer(name, "bd", type, "host", HexFormat.of().formatHex(b), name, "srv", port, instance).getProperties("?ssl=true");
	}

	@EnableConfigurationProperties(DBConfigProperties.class)
	static class Cfg {
	}

	/**
	 * Each of the six names contributes its key=value pairs, flattened into one property list, so
	 * the base context starts valid.
	 */
	final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(Cfg.class)
			.withPropertyValues(Stream.of("unico", "eloarquivo", "contabilidade", "compras", "aise", "protocolo")
					.flatMap(n -> props(n, "Postgres", null, null).entrySet().stream()).map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new));

	/** Guards that a complete configurer-built set binds and starts. */
	@Test
	void completeSetStarts() {
		// The password comes back decoded, and the url carries the default Postgres port with the
		// appended query string.
		runner.run(ctx -> assertThat(ctx.getBean(DBConfigProperties.class).getCompras()).extracting("url", "password", "driverClassName", "dialect", "validationQuery")
				.containsExactly("jdbc:postgresql://host:5432/bd?ssl=true", "segredo", "org.postgresql.Driver", "br.com.ralronex.core.jpa.hibernate.PostgreSQLDialect", "select 1"));
	}

	/** Guards the settings of the other platforms. */
	@Test
	void platformSettings() {
		// For Oracle, a blank port still defaults to 1521 and the url takes the SID form with the
		// database name.
		assertThat(props("o", "Oracle", "", null).values()).contains("jdbc:oracle:thin:@srv:1521:bd", "oracle.jdbc.OracleDriver", "org.hibernate.dialect.Oracle10gDialect", "select 1 from dual", "O");
		// A SQL Server instance goes into the jTDS url along with the database name.
		assertThat(props("s", "SQLServer", null, "i").values()).contains("jdbc:jtds:sqlserver://host:1433;instance=i;databasename=bd", "net.sourceforge.jtds.jdbc.Driver");
		assertThat(props("h", "h2", "9092", null).values()).contains("org.h2.Driver");
	}

	/** Guards start-up validation: missing url, url apart from unico, unico off. */
	@Test
	void validationAtStart() {
		String other = "db.aise.url=jdbc:postgresql://host:5432/outro";
		// Blanking one url must fail start-up, with a message naming that database.
		runner.withPropertyValues("db.compras.url=").run(ctx -> assertThat(ctx.getStartupFailure()).hasStackTraceContaining("Compras inválido"));
		// A url pointing at a different database than unico's must fail start-up.
		runner.withPropertyValues(other).run(ctx -> assertThat(ctx.getStartupFailure()).hasStackTraceContaining("Aise não está no mesmo tipo banco e banco do único"));
		// With unico disabled and its url blank, the differing aise url is accepted.
		runner.withPropertyValues("ralronex.unico.enabled=false", "db.unico.url=", other).run(ctx -> assertThat(ctx).hasNotFailed());
	}
}
