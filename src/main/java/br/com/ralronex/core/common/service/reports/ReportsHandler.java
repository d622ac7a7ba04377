/*
 * Contract for report handlers: handle says whether this handler serves a report name, loadData
 * builds the typed report parameters, and beforeHandle copies ENTIDADE and EXERCICIO into the
 * context first.
 */
package br.com.ralronex.core.common.service.reports;

import br.com.ralronex.core.common.dto.reports.ReportParams;
import br.com.ralronex.core.context.HeaderContextHolder;
import br.com.ralronex.core.web.request.ContextHolder;

import java.util.Map;

public interface ReportsHandler<T> {

	boolean handle(String reportname);

	ReportParams<T> loadData(String reportname, Map<String, String> params);

	default void beforeHandle(Map<String, String> params) {
		// Keys match case-insensitively for ContextHolder, but the header values are read with
		// params.get on the exact upper-case keys.
		params.entrySet().stream()
			.filter(e -> e.getKey().equalsIgnoreCase("ENTIDADE") || e.getKey().equalsIgnoreCase("EXERCICIO"))
			.forEach(e -> {
				ContextHolder.setKeyValue(e.getKey().toUpperCase(), e.getValue());
				HeaderContextHolder.addHeader("ENTIDADE", params.get("ENTIDADE"));
				HeaderContextHolder.addHeader("EXERCICIO", params.get("EXERCICIO"));
			});
	}

}
