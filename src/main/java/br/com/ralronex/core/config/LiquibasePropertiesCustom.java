/*
 * Extends Spring Boot's Liquibase settings with a clearChecksums flag, on by default.
 */
package br.com.ralronex.core.config;

import lombok.Data;

import org.springframework.boot.autoconfigure.liquibase.LiquibaseProperties;

@Data
public class LiquibasePropertiesCustom extends LiquibaseProperties {

	private boolean clearChecksums = true;

}
