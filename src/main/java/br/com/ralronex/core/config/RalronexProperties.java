package br.com.ralronex.core.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings under ralronex.*.
 */
@Data
@ConfigurationProperties(prefix = "ralronex")
public class RalronexProperties {

	/**
	 * Final, so binding fills this instance through the getter, as Data gives no setter.
	 */
	private final Report report = new Report();

	private final Jwt jwt = new Jwt();

	@Data
	public static class Report {
		/**
		 * The most columns (and sum columns) a report may have.
		 */
		private int maximoColunas = 10;
	}

	@Data
	public static class Jwt {
		/**
		 * The Base64 key that signs the tokens; it has no default.
		 */
		private String secret;
		/**
		 * 1800 seconds is 30 minutes.
		 */
		private long tokenValidityInSeconds = 1800;
		/**
		 * 2592000 seconds is 30 days.
		 */
		private long tokenValidityInSecondsForRememberMe = 2592000;
	}
}
