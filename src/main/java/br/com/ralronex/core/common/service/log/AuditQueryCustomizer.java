package br.com.ralronex.core.common.service.log;

import org.hibernate.envers.query.AuditQuery;

/**
 * Interface para customização de uma AuditQuery
 */
@FunctionalInterface
public interface AuditQueryCustomizer {

	/**
	 * Called with the query before it runs, so implementations can add restrictions or ordering in
	 * place.
	 */
	void customize(AuditQuery query);

}
