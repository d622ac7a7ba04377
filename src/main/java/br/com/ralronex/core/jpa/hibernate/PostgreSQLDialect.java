/*
 * Extends the PostgreSQL 9.5 dialect so that JDBC Types.OTHER columns map to Hibernate's pg-uuid
 * type.
 */
package br.com.ralronex.core.jpa.hibernate;

import java.sql.Types;

import org.hibernate.dialect.PostgreSQL95Dialect;

public class PostgreSQLDialect extends PostgreSQL95Dialect {

  public PostgreSQLDialect() {
    super();
    registerHibernateType(Types.OTHER, "pg-uuid");
  }
}
