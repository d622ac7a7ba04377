/*
 * Tests the static helpers of JpaUtil that read JPA mapping annotations and build sequence queries
 * for each dialect. It also covers the project's PostgreSQL dialect type mapping and the binding
 * of LiquibasePropertiesCustom. Nota, Base and Filha are fixtures whose annotations drive the name
 * lookups. clear binds a single property through a Spring Binder and reads back the
 * clear-checksums flag.
 */
package br.com.ralronex.core.jpa.support;

import static br.com.ralronex.core.jpa.support.JpaUtil.*;
import static org.assertj.core.api.Assertions.*;

import br.com.ralronex.core.config.LiquibasePropertiesCustom;
import br.com.ralronex.core.jpa.hibernate.PostgreSQLDialect;
import java.util.*;
import java.util.function.Function;
import javax.persistence.*;
import org.hibernate.dialect.*;
import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;

class JpaUtilTest {

	@Table(name = "tb_nota", catalog = "cat")
	static class Nota {
		@Column(name = "vl_total") Long total;
		@Column Long obs;
	}

	/**
	 * A blank catalog must read as null, and SINGLE_TABLE inheritance makes the subclass Filha
	 * resolve to its root's table, which has no name and so takes the class name "Base".
	 */
	@Table(catalog = " ") @Inheritance(strategy = InheritanceType.SINGLE_TABLE)
	static class Base {
	}

	static class Filha extends Base {
	}

	/**
	 * The single entry is placed under the prefix "l", so clear("contexts", "dev") binds
	 * "l.contexts". That call shows the flag reads true when clear-checksums is not set.
	 */
	static boolean clear(String key, String value) {
		return new Binder(new MapConfigurationPropertySource(Map.of("l." + key, value))).bind("l", LiquibasePropertiesCustom.class).get().isClearChecksums();
	}

	/** Guards mapped table, catalog and column names and simple properties. */
	@Test
	void mappingNames() throws Exception {
		// Filha carries no @Table of its own but still maps to "Base", the root table of the
		// hierarchy.
		assertThat(List.of(getTablename(Nota.class), getTablename(Base.class), getTablename(Filha.class))).containsExactly("tb_nota", "Base", "Base");
		assertThat(getCatalog(Nota.class)).isEqualTo("cat");
		assertThat(getCatalog(Base.class)).isNull();
		assertThat(getDatabaseColumnName(Nota.class.getDeclaredField("total"))).isEqualTo("vl_total");
		assertThat(getDatabaseColumnName(Nota.class.getDeclaredField("obs"))).isEqualTo("obs");
		assertThat(isSimpleProperty(java.time.LocalDate.class)).isTrue();
		assertThat(isSimpleProperty(Nota.class)).isFalse();
	}

	/** Guards sequence queries per dialect, pg-uuid and clear-checksums binding. */
	@Test
	void dialectsAndLiquibase() {
		for (Function<Dialect, String> q : List.<Function<Dialect, String>>of(JpaUtil::getQuerySequencesStringWithSchema,
				JpaUtil::getQuerySequencesStringWithoutSchema, JpaUtil::getQueryAllSequences)) {
			// PostgreSQL and H2 must produce the identical information_schema query, for each of
			// the three query builders.
			assertThat(q.apply(new PostgreSQLDialect())).contains("from information_schema.sequences").isEqualTo(q.apply(new H2Dialect()));
			assertThat(q.apply(new Oracle10gDialect())).contains("FROM ALL_SEQUENCES");
			// Any dialect other than these three is expected to throw, with a message containing
			// "não suportado".
			assertThatThrownBy(() -> q.apply(new SQLServerDialect())).hasMessageContaining("não suportado");
		}
		assertThat(new PostgreSQLDialect().getHibernateTypeName(java.sql.Types.OTHER)).isEqualTo("pg-uuid");
		assertThat(clear("clear-checksums", "false")).isFalse();
		assertThat(clear("contexts", "dev")).isTrue();
	}
}
