package br.com.ralronex.core.rsql;

import com.github.tennaito.rsql.jpa.JpaPredicateVisitor;
import com.github.tennaito.rsql.misc.Mapper;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.Node;

import java.util.Optional;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.jpa.domain.Specification;

public final class RsqlUtils {

	private RsqlUtils() {
	}

	/**
	 * Joins a default filter and a request filter with "and". Each part is wrapped in parentheses so
	 * that an "or" inside the request expression cannot escape the default filter. For example,
	 * "a==1" and "b==2,c==3" become "(a==1) and (b==2,c==3)". A blank request filter adds nothing;
	 * when neither filter exists, the result is empty, and callers then fall back to an unfiltered
	 * query.
	 */
	public static String and(Optional<String> defaultRsql, String rsqlFromRequest) {
		StringBuilder sb = new StringBuilder();
		final boolean hasRequestRsql = !StringUtils.isBlank(rsqlFromRequest);

		if (defaultRsql.isPresent() && hasRequestRsql) {
			sb.append('(').append(defaultRsql.get()).append(')');
			sb.append(" and ");
			sb.append('(').append(rsqlFromRequest).append(')');
		} else if (defaultRsql.isPresent()) {
			// A lone filter is returned without parentheses, since there is no second part to
			// guard.
			sb.append(defaultRsql.get());
		} else if (hasRequestRsql) {
			sb.append(rsqlFromRequest);
		}
		return sb.toString();
	}

	public static <T> Specification<T> createSpecFrom(EntityManager em, String rsql) {
		return createSpecFrom(em, rsql, Optional.empty());
	}

	/**
	 * Parses the RSQL at once; the specification builds its predicate on the query's root, the
	 * mapper (when present) translating the selectors.
	 */
	public static <T> Specification<T> createSpecFrom(EntityManager em, String rsql, Optional<Mapper> mapper) {
		// A syntax error throws here, before any query runs. The parsed node is shared by every
		// use of the specification.
		Node node = new RSQLParser().parse(rsql);
		return (root, query, builder) -> {
			// A new visitor is made for each call because it holds the root of that one query, so
			// reusing the specification never mixes roots.
			JpaPredicateVisitor<T> visitor = new JpaPredicateVisitor<T>().defineRoot(root);
			// Without a mapper, the selectors are used as property names.
			mapper.ifPresent(visitor.getBuilderTools()::setPropertiesMapper);
			return node.accept(visitor, em);
		};
	}
}
