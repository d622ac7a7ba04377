/*
 * Placed on a configuration class, this makes Spring import AuditAutoConfig, LogService and
 * LogResource, so the audit setup and its log service and resource are registered in the
 * application that declares it.
 */
package br.com.ralronex.core.annotation;

import br.com.ralronex.core.common.resource.log.LogResource;
import br.com.ralronex.core.common.service.log.LogService;
import br.com.ralronex.core.config.AuditAutoConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Import({ AuditAutoConfig.class, LogService.class, LogResource.class })
public @interface EnableAudit {
}
