/*
 * Reads the Envers audit history of any JPA entity named by its simple or full class name,
 * resolving the name against the EntityManager's metamodel and answering 404 when nothing matches.
 * Audit queries return rows of entity, revision entity and revision type, which toRevisionObject
 * turns into RevisionObject. atAndBefore supplies the pair of snapshots that both the compare
 * methods and findRevisionDiffs use. findAllRevchanges instead queries the Revchanges table
 * through JPA criteria. The injected ObjectMapper converts incoming ids, while its copy,
 * diffMapper, serializes snapshots for diffing.
 */
package br.com.ralronex.core.common.service.log;

import br.com.ralronex.core.common.dto.EntityIdDTO;
import br.com.ralronex.core.common.dto.log.LogSearchFilter;
import br.com.ralronex.core.common.dto.log.RevisionCompare;
import br.com.ralronex.core.common.dto.log.RevisionFieldDTO;
import br.com.ralronex.core.common.dto.log.RevisionObject;
import br.com.ralronex.core.common.interfaces.RevisionFieldProvider;
import br.com.ralronex.core.dto.RevchangesDTO;
import br.com.ralronex.core.dto.RevisionDiffDTO;
import br.com.ralronex.core.enumerable.log.RevisionTipoEvento;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.jpa.hibernate.envers.DiffRevisionIgnoreAnnotationIntrospector;
import br.com.ralronex.core.jpa.hibernate.envers.Revchanges;
import br.com.ralronex.core.jpa.hibernate.envers.Revision;
import br.com.ralronex.core.jpa.hibernate.envers.TipoEventoConverter;
import br.com.ralronex.core.jpa.support.JpaUtil;
import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.metamodel.loader.MetaModelLoader;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.utils.EloPage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.EntityType;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.AuditQuery;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;

/**
 * Reads the Envers audit history behind LogResource.
 */
@SuppressWarnings("unchecked")
public class LogService {

	private final EntityManager em;
	private final ObjectMapper objectMapper;
	/**
	 * A copy of the injected mapper, so the DiffRevisionIgnoreAnnotationIntrospector applies only
	 * to diff serialization and the shared mapper stays as it was configured.
	 */
	private final ObjectMapper diffMapper;
	/**
	 * Applied to every query that getLog builds, before the revision-number restriction is added.
	 */
	private final List<AuditQueryCustomizer> customizers;

	public LogService(EntityManager em, ObjectMapper objectMapper, List<AuditQueryCustomizer> customizers) {
		this.em = em;
		this.objectMapper = objectMapper;
		this.diffMapper = objectMapper.copy().setAnnotationIntrospector(new DiffRevisionIgnoreAnnotationIntrospector());
		this.customizers = customizers;
	}

	/**
	 * Returns the revisions of the audited entity class, newest first, optionally filtered by an
	 * RSQL search over the Revision fields.
	 */
	public Page<RevisionObject> getLog(String classname, String search, Pageable pageable) {
		Class<?> clazz = requireClass(classname);
		// null means there is no search, so logQuery adds no revision-number filter.
		List<Long> numbers = null;
		if (StringUtils.isNotBlank(search)) {
			CriteriaBuilder cb = em.getCriteriaBuilder();
			CriteriaQuery<Long> query = cb.createQuery(Long.class);
			Root<Revision> root = query.from(Revision.class);
			// The RSQL search first selects the matching revision numbers from the Revision table;
			// the audit query is then limited to those numbers.
			Specification<Revision> spec = RsqlUtils.createSpecFrom(em, search);
			query.select(root.get("revisionNumber")).where(spec.toPredicate(root, query, cb));
			numbers = em.createQuery(query).getResultList();
			// When no revision matches, an empty page is returned at once, without querying the
			// audit tables and without building an empty IN list.
			if (numbers.isEmpty()) {
				return new PageImpl<>(List.of(), pageable, 0);
			}
		}
		// The count projection and the ordered, paged row query are built on two separate
		// AuditQuery objects that carry the same filters.
		long total = ((Number) logQuery(clazz, numbers).addProjection(AuditEntity.revisionNumber().count()).getSingleResult()).longValue();
		// Rows come newest revision first, deleted entities included; page 2 of size 20 starts at
		// row 40 and takes up to 20 rows.
		List<Object[]> rows = logQuery(clazz, numbers).addOrder(AuditEntity.revisionNumber().desc())
				.setFirstResult((int) pageable.getOffset()).setMaxResults(pageable.getPageSize()).getResultList();
		return new PageImpl<>(rows.stream().map(LogService::toRevisionObject).toList(), pageable, total);
	}

	/**
	 * Returns the metamodel of the entity class, or empty when the class is unknown.
	 */
	public Optional<MetaModel> getModel(String classname) {
		return findClass(classname).map(MetaModelLoader::newMetaModel);
	}

	/**
	 * Same as getCompare, with the id given as text and converted to the entity's id type.
	 */
	public RevisionCompare getCompareWithParsedId(String classname, Long revisionNumber, String id) {
		Class<?> clazz = requireClass(classname);
		// convertValue turns the text into the entity's id type, for example "42" into 42L for a
		// Long id.
		return compare(clazz, revisionNumber, objectMapper.convertValue(id, idType(clazz)));
	}

	/**
	 * Returns the entity at the given revision (or the last one before it) and at the revision before
	 * that.
	 */
	public RevisionCompare getCompare(String classname, Long revisionNumber, EntityIdDTO entityId) throws JsonProcessingException {
		Class<?> clazz = requireClass(classname);
		// The id arrives as a JSON node inside EntityIdDTO and is read as the entity's id type.
		return compare(clazz, revisionNumber, objectMapper.treeToValue(entityId.id(), idType(clazz)));
	}

	/**
	 * Returns a page of changed entities in revisions, filtered by the search filter, newest first.
	 */
	public EloPage<RevchangesDTO> findAllRevchanges(Pageable pageable, LogSearchFilter filter) {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<Revchanges> query = cb.createQuery(Revchanges.class);
		Root<Revchanges> root = query.from(Revchanges.class);
		// Fetching the revision brings it in the same query, instead of loading it separately for
		// each row.
		root.fetch("revision");
		query.where(predicates(root, cb, filter)).orderBy(cb.desc(root.get("rev")));
		List<RevchangesDTO> content = em.createQuery(query).setFirstResult((int) pageable.getOffset())
				.setMaxResults(pageable.getPageSize()).getResultList().stream().map(Revchanges::toDTO).toList();

		// The count query uses its own root because predicates are bound to the root they were
		// built from, so the same filter is built again for it.
		CriteriaQuery<Long> count = cb.createQuery(Long.class);
		Root<Revchanges> countRoot = count.from(Revchanges.class);
		count.select(cb.count(countRoot)).where(predicates(countRoot, cb, filter));
		return new EloPage<>(content, pageable, em.createQuery(count).getSingleResult());
	}

	/**
	 * Returns the fields of each entity of the class changed in the revision with the given event.
	 */
	public List<Map<String, RevisionFieldDTO>> findRevisionsInRevchange(String entity, Long rev, RevisionTipoEvento tipoEvento) {
		Class<?> clazz = requireClass(entity);
		// Lists entity, revision and type rows for revision rev only, deletions included.
		List<Object[]> rows = AuditReaderFactory.get(em).createQuery().forRevisionsOfEntity(clazz, false, true)
				.add(AuditEntity.revisionNumber().eq(rev)).getResultList();
		// Rows of any other event type are dropped. An entity that implements
		// RevisionFieldProvider lists its own fields; any other entity is described by its simple,
		// non-static declared fields.
		return rows.stream()
				.filter(row -> TipoEventoConverter.fromRevisionType((RevisionType) row[2]) == tipoEvento)
				.map(row -> row[0] instanceof RevisionFieldProvider provider ? provider.getRevisionsFields()
						: RevisionFieldDTO.of(simpleFieldNames(row[0].getClass()), row[0]))
				.toList();
	}

	/**
	 * Returns the fields that changed between the entity at the revision and at the revision before
	 * it; with mostrarDetalhes, nested objects and arrays are compared field by field.
	 */
	public List<RevisionDiffDTO> findRevisionDiffs(String className, Long rev, boolean mostrarDetalhes, EntityIdDTO entityId) throws JsonProcessingException {
		Class<?> clazz = requireClass(className);
		// Row 0 is the entity at rev, or at its last revision before rev; row 1 is the revision
		// before that.
		List<RevisionObject> rows = atAndBefore(clazz, rev, objectMapper.treeToValue(entityId.id(), idType(clazz)));
		// A missing snapshot becomes an empty object. With no earlier revision, every current
		// field is reported with a null old value; with no rows at all, the result is empty rather
		// than a 404.
		JsonNode atual = tree(rows.isEmpty() ? null : rows.get(0).entity());
		JsonNode anterior = tree(rows.size() > 1 ? rows.get(1).entity() : null);
		List<RevisionDiffDTO> diffs = new ArrayList<>();
		// The top level starts with an empty prefix, so paths read descricao, itens[0].produto and
		// so on.
		diffObjects("", anterior, atual, mostrarDetalhes, diffs);
		return diffs;
	}

	private Optional<Class<?>> findClass(String classname) {
		// Matches either the simple or the full name; if two entities share a simple name,
		// whichever the stream yields first wins.
		return em.getMetamodel().getEntities().stream()
				.<Class<?>>map(EntityType::getJavaType)
				.filter(type -> type != null && (type.getSimpleName().equals(classname) || type.getName().equals(classname)))
				.findFirst();
	}

	private Class<?> requireClass(String classname) {
		return findClass(classname).orElseThrow(() -> RestException.notFound("Classe " + classname + " não encontrada"));
	}

	private Class<?> idType(Class<?> clazz) {
		return em.getMetamodel().entity(clazz).getIdType().getJavaType();
	}

	private AuditQuery logQuery(Class<?> clazz, List<Long> numbers) {
		// Callers pass numbers as either null or non-empty; getLog returns early before an empty
		// list could reach the IN filter.
		AuditQuery query = AuditReaderFactory.get(em).createQuery().forRevisionsOfEntity(clazz, false, true);
		customizers.forEach(customizer -> customizer.customize(query));
		if (numbers != null) {
			query.add(AuditEntity.revisionNumber().in(numbers));
		}
		return query;
	}

	private List<RevisionObject> atAndBefore(Class<?> clazz, Long rev, Object id) {
		// Restricts to one id and to revisions up to rev, newest first, and keeps two. With
		// revisions 3, 7 and 12 and rev 10, the rows are 7 and then 3.
		List<Object[]> rows = AuditReaderFactory.get(em).createQuery().forRevisionsOfEntity(clazz, false, true)
				.add(AuditEntity.id().eq(id)).add(AuditEntity.revisionNumber().le(rev))
				.addOrder(AuditEntity.revisionNumber().desc()).setMaxResults(2).getResultList();
		return rows.stream().map(LogService::toRevisionObject).toList();
	}

	private RevisionCompare compare(Class<?> clazz, Long rev, Object id) {
		List<RevisionObject> rows = atAndBefore(clazz, rev, id);
		if (rows.isEmpty()) {
			// With no revision at or before rev the answer is 404; with only one row, the earlier
			// side is null.
			throw RestException.notFound();
		}
		return new RevisionCompare(rows.size() > 1 ? rows.get(1) : null, rows.get(0));
	}

	private static RevisionObject toRevisionObject(Object[] row) {
		// The revision entity is unproxied so the record holds a concrete Revision.
		return new RevisionObject(row[0], (Revision) Hibernate.unproxy(row[1]), TipoEventoConverter.fromRevisionType((RevisionType) row[2]));
	}

	private static List<String> simpleFieldNames(Class<?> type) {
		// Counts only fields declared on the class itself, not inherited ones, and only those
		// whose type JpaUtil treats as simple.
		return Arrays.stream(type.getDeclaredFields())
				.filter(field -> !Modifier.isStatic(field.getModifiers()) && JpaUtil.isSimpleProperty(field.getType()))
				.map(Field::getName)
				.toList();
	}

	private Predicate[] predicates(Root<Revchanges> root, CriteriaBuilder cb, LogSearchFilter filter) {
		Path<Revision> revision = root.get("revision");
		List<Predicate> predicates = new ArrayList<>();
		// Both dates must be set, since they are used without a null check. The range runs from
		// the start of the first day to just before the start of the day after the last, so a
		// filter from day D to day D covers all of D.
		predicates.add(cb.greaterThanOrEqualTo(revision.get("revisionDate"), startOf(filter.dataInicio())));
		predicates.add(cb.lessThan(revision.get("revisionDate"), startOf(filter.dataFim().plusDays(1))));
		// Module, user and table are compared without case by lowering both sides; the module is
		// compared by its enum constant name.
		if (filter.modulo() != null) {
			predicates.add(cb.equal(cb.lower(revision.get("application")), filter.modulo().name().toLowerCase()));
		}
		if (filter.usuario() != null) {
			predicates.add(cb.equal(cb.lower(revision.get("userName")), filter.usuario().toLowerCase()));
		}
		if (filter.tabela() != null) {
			predicates.add(cb.equal(cb.lower(root.get("tableName")), filter.tabela().toLowerCase()));
		}
		if (filter.revisao() != null) {
			predicates.add(cb.equal(root.get("rev"), filter.revisao()));
		}
		if (filter.tipoEvento() != null) {
			predicates.add(cb.equal(root.get("tipoEvento"), filter.tipoEvento()));
		}
		return predicates.toArray(Predicate[]::new);
	}

	private static Date startOf(LocalDate date) {
		// Midnight is taken in the JVM's default time zone, so the bounds follow the server's
		// zone.
		return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	private JsonNode tree(Object entity) {
		// An absent snapshot becomes an empty object, never null, so diffObjects can always
		// iterate its field names.
		return entity == null ? diffMapper.createObjectNode() : diffMapper.valueToTree(entity);
	}

	private void diffObjects(String prefix, JsonNode anterior, JsonNode atual, boolean detalhes, List<RevisionDiffDTO> diffs) {
		// Names from the current snapshot come first, then names found only in the previous one;
		// the set drops repeats, and a name missing on one side reads as null there.
		Set<String> names = new LinkedHashSet<>();
		atual.fieldNames().forEachRemaining(names::add);
		anterior.fieldNames().forEachRemaining(names::add);
		names.forEach(name -> diffValues(prefix + name, anterior.get(name), atual.get(name), detalhes, diffs));
	}

	private void diffValues(String path, JsonNode anterior, JsonNode atual, boolean detalhes, List<RevisionDiffDTO> diffs) {
		// JsonNode equality is deep and two nulls count as equal, so unchanged values and subtrees
		// add nothing.
		if (Objects.equals(anterior, atual)) {
			return;
		}
		if (detalhes && anterior != null && atual != null && anterior.isObject() && atual.isObject()) {
			diffObjects(path + ".", anterior, atual, true, diffs);
		} else if (detalhes && anterior != null && atual != null && anterior.isArray() && atual.isArray()) {
			// Arrays are compared index by index up to the longer length, with missing elements
			// read as null. Going from [a, b] to [a, c, d] gives tags[1] from b to c and tags[2]
			// from null to d; without detalhes it is a single entry for tags.
			for (int i = 0; i < Math.max(anterior.size(), atual.size()); i++) {
				diffValues(path + "[" + i + "]", anterior.get(i), atual.get(i), true, diffs);
			}
		} else {
			// A scalar change, a side that is absent, mismatched kinds, or any change without
			// detalhes each give one entry holding both nodes.
			diffs.add(new RevisionDiffDTO(path, anterior, atual));
		}
	}
}
