package br.com.ralronex.core.rsql;

import com.github.tennaito.rsql.jpa.JpaPredicateVisitor;
import com.github.tennaito.rsql.misc.Mapper;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.Node;

import java.util.Optional;

import javax.persistence.EntityManager;

import org.springframework.data.jpa.domain.Specification;

public final class RsqlUtils {

	private RsqlUtils() {
	}

	public static <T> Specification<T> createSpecFrom(EntityManager em, String rsql) {
		return createSpecFrom(em, rsql, Optional.empty());
	}

	/**
	 * Parses the RSQL at once; the specification builds its predicate on the query's root, the
	 * mapper (when present) translating the selectors.
	 */
	public static <T> Specification<T> createSpecFrom(EntityManager em, String rsql, Optional<Mapper> mapper) {
		Node node = new RSQLParser().parse(rsql);
		return (root, query, builder) -> {
			JpaPredicateVisitor<T> visitor = new JpaPredicateVisitor<T>().defineRoot(root);
			mapper.ifPresent(visitor.getBuilderTools()::setPropertiesMapper);
			return node.accept(visitor, em);
		};
	}
}
