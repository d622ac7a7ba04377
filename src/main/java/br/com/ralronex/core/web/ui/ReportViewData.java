/*
 * Subclass of the report exporter's ReportViewData kept in this package and marked deprecated. Its
 * only constructor passes every argument, in the same order, straight to the parent constructor,
 * so this class adds no state or behaviour of its own.
 */
package br.com.ralronex.core.web.ui;

import br.com.ralronex.core.metamodel.MetaModelField;

import java.util.List;
import java.util.function.Function;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

@Deprecated
public class ReportViewData extends br.com.ralronex.reportexport.exporter.ReportViewData {

	protected ReportViewData(String nomeEntidade, String reportTitle, String reportSubTitle, String horaGeracao,
			String filtroUtilizado, String maxRecordExcedido, List<String> headerFields, List<MetaModelField> fields,
			List<MetaModelField> sumFields, Page<?> page, Function<Pageable, Page<?>> pageSupplier,
			Pageable initialPageable) {
		super(nomeEntidade, reportTitle, reportSubTitle, horaGeracao, filtroUtilizado, maxRecordExcedido, headerFields, fields,
				sumFields, page, pageSupplier, initialPageable);
	}

}
