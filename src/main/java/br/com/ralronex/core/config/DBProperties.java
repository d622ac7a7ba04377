package br.com.ralronex.core.config;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * The settings of one database, bound from db.&lt;name&gt;.*.
 */
@Data
public class DBProperties {
	private String user;
	private String password;
	private String schema;
	private String url;
	private String host;
	private String server;
	private String port;
	private String db;
	private String driverClassName;
	private String validationQuery;
	private String platform;
	private String dialect;

	/**
	 * Throws naming the first of url, user and platform that is blank.
	 */
	public void validate() {
		if (StringUtils.isBlank(url)) {
			throw new IllegalStateException("url não informada");
		}
		if (StringUtils.isBlank(user)) {
			throw new IllegalStateException("user não informado");
		}
		if (StringUtils.isBlank(platform)) {
			throw new IllegalStateException("platform não informada");
		}
	}

	/**
	 * Platform ignores case and url must match exactly; nulls on both sides count as equal.
	 */
	public boolean hasSamePlatformAndDatabase(String platform, String url) {
		return StringUtils.equalsIgnoreCase(this.platform, platform) && StringUtils.equals(this.url, url);
	}
}
