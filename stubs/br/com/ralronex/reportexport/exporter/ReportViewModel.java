// Stand-in for the outside report-export library, which no registry serves: a small working replacement written from the callers in this library.
package br.com.ralronex.reportexport.exporter;

import java.util.List;
import java.util.Map;

/**
 * The report as Spring serialises it to JSON: header data, column captions, formatted rows and totals.
 */
public record ReportViewModel(String nomeEntidade, String titulo, String subTitulo, String horaGeracao, String filtro,
		String maxRecordExcedido, List<String> cabecalhos, List<List<String>> linhas, Map<String, String> totais) {
}
