package br.com.ralronex.core.common.dto.reports;

import java.util.List;
import java.util.Map;

/**
 * The data of a report and its parameters, as a ReportsHandler loads them.
 */
public record ReportParams<T>(List<T> data, Map<String, Object> parameters) {
}
