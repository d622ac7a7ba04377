/*
 * Turns raw connection values for one database into JDBC settings: it decodes the password on
 * construction, fills in a default port per platform, and derives the URL, driver, dialect, schema
 * and validation query from a dbtype matched ignoring case. getProperties publishes them all under
 * db.<prefix>.*, for example db.compras.url when the prefix is compras.
 */
package br.com.ralronex.core.config;

import br.com.ralronex.core.utils.Cipher;

import java.util.Locale;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.StringUtils;

public class DBConfigPropertyConfigurer {
	private static final String DEFAULT_ORACLE_PORT = "1521";
	private static final String DEFAULT_POSTGRES_PORT = "5432";
	private static final String DEFAULT_MSSQL_PORT = "1433";
	
	private final String prefix;
	private final String db;
	private final String dbtype;
	private final String host;
	private final String password;
	private final String user;
	private final String server;
	private final String port;
	private final String instance;

	@Getter @Setter
	private String jdbcOptions;
	
	public DBConfigPropertyConfigurer(String prefix, String db, String dbtype, String host, String password, String user, String server, String port, String instance) {
		this.prefix = prefix;
		this.db = db;
		this.dbtype = dbtype;
		this.host = host;
		// The stored password is already decoded, so getPassword and getProperties hand out the
		// decoded form.
		this.password = Cipher.xorDecodeHex(password);
		this.user = user;
		this.server = server;
		this.port = port;
		this.instance = instance;
	}
	
	public String getDb() {
		return db;
	}

	public String getDbtype() {
		return dbtype;
	}

	public String getHost() {
		return host;
	}

	public String getPassword() {
		return password;
	}

	public String getUser() {
		return user;
	}

	public String getServer() {
		return server;
	}
	
	/**
	 * A blank port falls back to 1521 for Oracle, 5432 for Postgres or 1433 for SQLServer; h2 and
	 * unknown types get the blank value back unchanged.
	 */
	public String getPort() {
		if (StringUtils.isBlank(port)) {
			if (isOracle()) return DEFAULT_ORACLE_PORT;
			if (isPostgres()) return DEFAULT_POSTGRES_PORT;
			if (isSQLServer()) return DEFAULT_MSSQL_PORT;
		}
		return port;
	}

	private boolean isOracle() {
		return "Oracle".equalsIgnoreCase(dbtype);
	}
	
	private boolean isPostgres() {
		return "Postgres".equalsIgnoreCase(dbtype);
	}
	
	private boolean isSQLServer() {
		return "SQLServer".equalsIgnoreCase(dbtype);
	}

	private boolean isH2() {
		return "h2".equalsIgnoreCase(dbtype);
	}
	
	public String getValidationQuery() {
		if (isOracle()) return "select 1 from dual";
		return "select 1";
	}
	
	/**
	 * Oracle schemas are the user name upper-cased with Locale.ROOT, so the result does not depend
	 * on the default locale; other platforms use the user as given.
	 */
	public String getSchema() {
		if (isOracle()) {
			return user.toUpperCase(Locale.ROOT);
		}
		return user;
	}

	public String getUrl() {
		return getUrl("");
	}

	public String getUrl(String jdbcUrlOptions) {
		if (isOracle()) {
			return String.format("jdbc:oracle:thin:@%s:%s:%s", server, getPort(), db);
		}else if (isPostgres()) {
			return String.format("jdbc:postgresql://%s:%s/%s%s", host, getPort(), db, jdbcUrlOptions);
		}
		if (StringUtils.isNotBlank(instance)) {
			return String.format("jdbc:jtds:sqlserver://%s:%s;instance=%s;databasename=%s", host, getPort(), instance, db);
		}
		return String.format("jdbc:jtds:sqlserver://%s:%s;databasename=%s", host, getPort(), db);
	}
	
	/**
	 * Unknown types get an empty driver name rather than an error.
	 */
	public String getDriverClassName() {
		if (isOracle()) {
			return "oracle.jdbc.OracleDriver";
		}else if (isPostgres()) {
			return "org.postgresql.Driver";
		}else if (isSQLServer()){
			return "net.sourceforge.jtds.jdbc.Driver";
		}else if (isH2()) {
			return "org.h2.Driver";
		}
		return "";
	}
	
	/**
	 * Only Oracle and Postgres have a dialect; every other type gets an empty string.
	 */
	public String getDialect() {
		if (isOracle()) {
			return "org.hibernate.dialect.Oracle10gDialect";
		}else if (isPostgres()) {
			return "br.com.ralronex.core.jpa.hibernate.PostgreSQLDialect";
		}
		return "";
	}
	
	public Properties getProperties(){
		return this.getProperties("");		
	}

	public Properties getProperties(String jdbcUrlOptions){

		Properties properties = new Properties();

		properties.put(String.format("db.%s.user", prefix), user);
		properties.put(String.format("db.%s.password", prefix), password);
		properties.put(String.format("db.%s.schema", prefix), getSchema());
		properties.put(String.format("db.%s.url", prefix), getUrl(jdbcUrlOptions));
		properties.put(String.format("db.%s.host", prefix), getHost());
		properties.put(String.format("db.%s.server", prefix), getServer());
		properties.put(String.format("db.%s.port", prefix), getPort());
		properties.put(String.format("db.%s.db", prefix), getDb());
	 	properties.put(String.format("db.%s.driverClassName", prefix), getDriverClassName());
		properties.put(String.format("db.%s.validation-query", prefix), getValidationQuery());
		properties.put(String.format("db.%s.platform", prefix), getDbtype());
		properties.put(String.format("db.%s.dialect", prefix), getDialect());


		return properties;

	}

}
