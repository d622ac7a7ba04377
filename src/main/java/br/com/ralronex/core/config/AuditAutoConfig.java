/*
 * Registers the Envers hibernate package as an auto-configuration package, so scans that read
 * those packages include it.
 */
package br.com.ralronex.core.config;

import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigurationPackage(basePackages = "br.com.ralronex.core.jpa.hibernate.envers")
public class AuditAutoConfig {

}
