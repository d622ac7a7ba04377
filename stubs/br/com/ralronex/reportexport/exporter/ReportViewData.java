// Stand-in for the outside report-export library, which no registry serves: a small working replacement written from the callers in this library.
package br.com.ralronex.reportexport.exporter;

import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.metamodel.MetaModelField;
import br.com.ralronex.core.utils.StringUtils;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.LogicalNode;
import cz.jirutka.rsql.parser.ast.Node;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;

/**
 * The data of a report: header texts, the fields to show and to sum, and the page (or page supplier) of rows.
 */
public class ReportViewData {

	private final String nomeEntidade, reportTitle, reportSubTitle, horaGeracao, filtroUtilizado, maxRecordExcedido;
	private final List<String> headerFields;
	private final List<MetaModelField> fields, sumFields;
	private final Page<?> page;
	private final Function<Pageable, Page<?>> pageSupplier;
	private final Pageable initialPageable;
	private List<String> fieldPaths, sumFieldPaths;

	protected ReportViewData(String nomeEntidade, String reportTitle, String reportSubTitle, String horaGeracao,
			String filtroUtilizado, String maxRecordExcedido, List<String> headerFields, List<MetaModelField> fields,
			List<MetaModelField> sumFields, Page<?> page, Function<Pageable, Page<?>> pageSupplier,
			Pageable initialPageable) {
		this.nomeEntidade = nomeEntidade;
		this.reportTitle = reportTitle;
		this.reportSubTitle = reportSubTitle;
		this.horaGeracao = horaGeracao;
		this.filtroUtilizado = filtroUtilizado;
		this.maxRecordExcedido = maxRecordExcedido;
		this.headerFields = headerFields == null ? List.of() : headerFields;
		this.fields = fields == null ? List.of() : fields;
		this.sumFields = sumFields == null ? List.of() : sumFields;
		this.page = page;
		this.pageSupplier = pageSupplier;
		this.initialPageable = initialPageable;
		this.fieldPaths = this.fields.stream().map(MetaModelField::getFieldPath).collect(Collectors.toList());
		this.sumFieldPaths = this.sumFields.stream().map(MetaModelField::getFieldPath).collect(Collectors.toList());
	}

	public static Builder builder(MetaModel metaModel) {
		return new Builder(metaModel);
	}

	public ReportViewModel toReportModelAndView() {
		List<Object> rows = new ArrayList<>();
		if (page != null) {
			rows.addAll(page.getContent());
		} else if (pageSupplier != null) {
			boolean paged = initialPageable != null && initialPageable.isPaged();
			Pageable pageable = PageRequest.of(0, paged ? initialPageable.getPageSize() : 100,
					initialPageable != null ? initialPageable.getSort() : Sort.unsorted());
			Page<?> current;
			do {
				current = pageSupplier.apply(pageable);
				rows.addAll(current.getContent());
				pageable = current.nextPageable();
			} while (current.hasNext());
		}
		List<List<String>> lines = rows.stream()
				.map(row -> fieldPaths.stream().map(path -> StringUtils.formatValue(read(row, path))).collect(Collectors.toList()))
				.collect(Collectors.toList());
		Map<String, String> totals = new LinkedHashMap<>();
		for (int i = 0; i < sumFields.size(); i++) {
			BigDecimal total = BigDecimal.ZERO;
			for (Object row : rows) {
				Object value = read(row, sumFieldPaths.get(i));
				if (value != null) {
					total = total.add(new BigDecimal(value.toString()));
				}
			}
			totals.put(sumFields.get(i).getCaption(), StringUtils.formatValue(total));
		}
		return new ReportViewModel(nomeEntidade, reportTitle, reportSubTitle, horaGeracao, filtroUtilizado,
				maxRecordExcedido, headerFields, lines, totals);
	}

	/** The value at the dotted path, or null when the path goes through a null. */
	private static Object read(Object row, String path) {
		Object value = row;
		for (String name : path.split("\\.")) {
			if (value == null) {
				return null;
			}
			value = PropertyAccessorFactory.forBeanPropertyAccess(value).getPropertyValue(name);
		}
		return value;
	}

	public static class Builder {

		private final MetaModel metaModel;
		private final List<MetaModelField> fields = new ArrayList<>(), sumFields = new ArrayList<>();
		private final List<String> fieldPaths = new ArrayList<>(), sumFieldPaths = new ArrayList<>();
		private String filter = "";
		private Page<?> page;
		private Function<Pageable, Page<?>> pageSupplier;
		private Pageable initialPageable;

		protected Builder(MetaModel metaModel) {
			this.metaModel = metaModel;
		}

		public Builder withFields(String csv, int maxColumns) {
			resolve(csv, maxColumns, fields, fieldPaths);
			return this;
		}

		public Builder withSumFields(String csvOrNull, int maxColumns) {
			if (csvOrNull != null && !csvOrNull.isBlank()) {
				resolve(csvOrNull, maxColumns, sumFields, sumFieldPaths);
			}
			return this;
		}

		public Builder withSearchFilter(String rsql) {
			this.filter = rsql == null || rsql.isBlank() ? "" : render(new RSQLParser().parse(rsql), false);
			return this;
		}

		public Builder withPage(Page<?> page) {
			this.page = page;
			return this;
		}

		public Builder withPageSupplier(Function<Pageable, Page<?>> pageSupplier) {
			this.pageSupplier = pageSupplier;
			return this;
		}

		public Builder withInitialPageable(Pageable initialPageable) {
			this.initialPageable = initialPageable;
			return this;
		}

		public ReportViewData build() {
			List<String> headers = fields.stream().map(MetaModelField::getCaption).collect(Collectors.toList());
			ReportViewData data = new ReportViewData(metaModel.getName(), metaModel.getCaption(), null,
					StringUtils.formatValue(LocalDateTime.now()), filter, null, headers, new ArrayList<>(fields),
					new ArrayList<>(sumFields), page, pageSupplier, initialPageable);
			data.fieldPaths = new ArrayList<>(fieldPaths);
			data.sumFieldPaths = new ArrayList<>(sumFieldPaths);
			return data;
		}

		private void resolve(String csv, int maxColumns, List<MetaModelField> target, List<String> paths) {
			target.clear();
			paths.clear();
			for (String part : csv == null ? new String[0] : csv.split(",")) {
				String path = part.trim();
				if (!path.isEmpty()) {
					target.add((MetaModelField) metaModel.byPath(path));
					paths.add(path);
				}
			}
			if (target.size() > maxColumns) {
				throw RestException.status(HttpStatus.BAD_REQUEST,
						String.format("O relatório permite no máximo %d colunas", maxColumns));
			}
		}

		private String render(Node node, boolean nested) {
			if (node instanceof ComparisonNode comparison) {
				MetaModelField field = metaModel.findFieldByPath(comparison.getSelector());
				return (field != null ? field.getCaption() : comparison.getSelector()) + " "
						+ comparison.getOperator().getSymbol() + " " + String.join(", ", comparison.getArguments());
			}
			LogicalNode logical = (LogicalNode) node;
			String joined = logical.getChildren().stream().map(child -> render(child, true))
					.collect(Collectors.joining(logical instanceof AndNode ? " e " : " ou "));
			return nested ? "(" + joined + ")" : joined;
		}
	}
}
