/*
 * Gathers JPA and Hibernate helpers that read table, schema, catalog and column names from mapping
 * annotations, build criteria paths that join through collection attributes, and return
 * dialect-specific SQL for looking up sequences. The largest part deep-loads an entity graph:
 * initializeAndUnproxy loads and unwraps the root, then initializeAndUnproxyFields walks bean
 * properties recursively, unwrapping lazy proxies, copying persistent collections into plain ones
 * and writing each result back into its field. The recursion shares one list of visited objects,
 * so an object reached twice is walked once.
 */
package br.com.ralronex.core.jpa.support;

import br.com.ralronex.core.utils.ObjectUtils;

import com.google.common.base.Strings;

import de.danielbechler.util.Assert;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Root;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.SessionFactory;
import org.hibernate.collection.internal.PersistentSet;
import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.dialect.Oracle8iDialect;
import org.hibernate.dialect.PostgreSQL81Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.pojo.bytebuddy.SerializableProxy;
import org.hibernate.query.criteria.internal.path.PluralAttributePath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.core.annotation.AnnotationUtils;

public final class JpaUtil {
	private JpaUtil() {
	}

	private static final String DOTCHARACTER = ".";

	private static final Logger LOG = LoggerFactory.getLogger(JpaUtil.class);

	/**
	 * Binds the value only when it is present and the query declares a named parameter with that
	 * exact name, so one set of optional filters can be applied to queries that use only some of
	 * them; in every other case the query is left unchanged.
	 */
	public static void attrParameterIfExists(final Query query, final String param, final Optional<?> paramValue) {
		if (paramValue.isPresent() && query.getParameters().stream().map(p -> p.getName())
				.anyMatch(p -> p.equals(param))) {
			query.setParameter(param, paramValue.get());
		}
	}

	/**
	 * Walks a dotted path segment by segment, e.g. "a.b.items.name" with items a collection:
	 * root.get(a).get(b).get(items) is plural, so root.join(a).join(b).join(items) replaces it and
	 * "name" is read from that join. An empty path skips the loop and returns null.
	 */
	public static <T> Path<Object> getFieldPath(final Root<T> root, String path) {
		String[] attributes = StringUtils.split(path, DOTCHARACTER);
		Object o = null;
		From<?, ?> from = root;
		List<String> segmentsSinceJoin = new ArrayList<>();

		for (String attributeName : attributes) {
			if (o == null) {
				o = root.get(attributeName);
			} else {
				o = ((Path<?>) o).get(attributeName);
			}
			segmentsSinceJoin.add(attributeName);

			// A collection-valued segment is replaced by a join, made along the segments that lead to
			// it from the root or the last join, so later segments navigate the joined element rather
			// than the collection.
			if (o instanceof PluralAttributePath) {
				for (String segment : segmentsSinceJoin) {
					from = from.join(segment);
				}
				segmentsSinceJoin.clear();
				o = from;
			}
		}

		return (Path<Object>) o;
	}

	private static Optional<Table> findTableAnnotation(final Class<?> entityType) {
		return Optional.ofNullable(AnnotationUtils.findAnnotation(entityType, Table.class));
	}

	public static String getTablename(final Class<?> entityType) {
		Optional<Table> annotation = findTableAnnotation(entityType);
		if (annotation.isPresent() && !Strings.isNullOrEmpty(annotation.get().name())) {
			return annotation.get().name();
		}

		return getClassFromEntity(entityType).getSimpleName();
	}

	public static String getSchema(final Class<?> entityType, final SessionFactory sessionFactory) {
		String schemaValue = null;
		final Optional<Table> annotation = findTableAnnotation(entityType);
		if (annotation.isPresent()) {
			schemaValue = annotation.get().schema();
			if (StringUtils.isBlank(schemaValue) && !StringUtils.isBlank(annotation.get().name())
					&& annotation.get().name().contains(".")) {
				schemaValue = StringUtils.substringBefore(annotation.get().name(), ".");
			}
		}
		if (StringUtils.isBlank(schemaValue)) {
			final SessionFactoryImplementor sfi = sessionFactory.unwrap(SessionFactoryImplementor.class);
			return sfi.getSettings().getDefaultSchemaName();
		}
		return schemaValue;
	}

	public static String getCatalog(final Class<?> entityType) {
		final Optional<Table> annotation = findTableAnnotation(entityType);
		if (annotation.isPresent()) {
			return StringUtils.defaultIfBlank(annotation.get().catalog(), null);
		}
		return null;
	}

	public static String getDatabaseColumnName(final Field field) {
		if (field.isAnnotationPresent(Column.class)) {
			final Column annotation = field.getAnnotation(Column.class);
			return StringUtils.defaultIfBlank(annotation.name(), field.getName());
		}
		return field.getName();
	}

	/**
	 * The :sequence_name parameter is compared against the upper-cased "schema.sequence" text, so
	 * callers must bind it in upper case, e.g. "SALES.ORDER_SEQ". PostgreSQL and H2 share
	 * information_schema; Oracle reads ALL_SEQUENCES; dialects matched by neither instanceof check
	 * throw IllegalArgumentException.
	 */
	public static String getQuerySequencesStringWithSchema(final Dialect dialect) {
		if (dialect instanceof PostgreSQL81Dialect || dialect instanceof H2Dialect) {
			final StringBuilder sql = new StringBuilder();
			sql.append("select sequence_schema||'.'||sequence_name as sequence_name ");
			sql.append("from information_schema.sequences ");
			sql.append(" where Upper(sequence_schema||'.'||sequence_name) = :sequence_name");
			return sql.toString();
		} else if (dialect instanceof Oracle8iDialect) {
			final StringBuilder sql = new StringBuilder();
			sql.append("select SEQUENCE_OWNER||'.'||SEQUENCE_NAME as sequence_name ");
			sql.append("FROM ALL_SEQUENCES ");
			sql.append(" where Upper(SEQUENCE_OWNER||'.'||SEQUENCE_NAME) = :sequence_name");
			return sql.toString();
		}
		throw new IllegalArgumentException("Dialect \"" + dialect + "\" não suportado");
	}

	/**
	 * On PostgreSQL and H2 matches are limited to the current user's schema or PUBLIC; the Oracle
	 * query matches the name in every owner visible through ALL_SEQUENCES.
	 */
	public static String getQuerySequencesStringWithoutSchema(final Dialect dialect) {
		if (dialect instanceof PostgreSQL81Dialect || dialect instanceof H2Dialect) {
			final StringBuilder sql = new StringBuilder();
			sql.append("select sequence_name as sequence_name ");
			sql.append("from information_schema.sequences ");
			sql.append(" where Upper(sequence_name) = :sequence_name ");
			sql.append(" and (sequence_schema = current_user or Upper(sequence_schema) = 'PUBLIC')");
			return sql.toString();
		} else if (dialect instanceof Oracle8iDialect) {
			final StringBuilder sql = new StringBuilder();
			sql.append("select SEQUENCE_NAME as sequence_name ");
			sql.append("FROM ALL_SEQUENCES ");
			sql.append(" where Upper(SEQUENCE_NAME) = :sequence_name");
			return sql.toString();
		}
		throw new IllegalArgumentException("Dialect \"" + dialect + "\" não suportado");
	}

	/**
	 * Takes no parameter and lists sequence names from every schema the connection can see.
	 */
	public static String getQueryAllSequences(final Dialect dialect) {
		if (dialect instanceof PostgreSQL81Dialect || dialect instanceof H2Dialect) {
			final StringBuilder sql = new StringBuilder();
			sql.append("select sequence_name as sequence_name ");
			sql.append("from information_schema.sequences ");
			return sql.toString();
		} else if (dialect instanceof Oracle8iDialect) {
			final StringBuilder sql = new StringBuilder();
			sql.append("select SEQUENCE_NAME as sequence_name ");
			sql.append("FROM ALL_SEQUENCES ");
			return sql.toString();
		}
		throw new IllegalArgumentException("Dialect \"" + dialect + "\" não suportado");
	}

	/**
	 * Throws when entity is null, and can return null when the root proxy unwraps to a
	 * SerializableProxy.
	 */
	public static <T> T initializeAndUnproxy(T entity) {
		Assert.notNull(entity, "entity");
		LOG.debug(String.format("initializeAndUnproxy of class %s", entity.getClass().getName()));

		// A lazy proxy is loaded and replaced by its target first, so the walk sees the entity's own fields.
		Hibernate.initialize(entity);
		T unproxied = unproxyEntity(entity);
		initializeAndUnproxyFields(unproxied, new ArrayList<>());
		return unproxied;
	}

	/**
	 * Detaching after the deep load keeps later changes to the returned graph out of the
	 * persistence context.
	 */
	public static <T> T initializeAndUnproxyFieldsDetach(T entity, EntityManager em) {
		T entityResult = JpaUtil.initializeAndUnproxy(entity);
		em.detach(entityResult);
		return entityResult;
	}

	/**
	 * Only fields declared directly on the entity's own class are found; a property with no
	 * matching field there, such as the "class" property, is logged and skipped.
	 */
	private static <T> void initializeAndUnproxyFields(T entity, List<Object> visitedObjs) {
		visitedObjs.add(entity);

		List<PropertyDescriptor> properties = Arrays.asList(PropertyUtils.getPropertyDescriptors(entity));

		for (PropertyDescriptor property : properties) {
			Field field = null;
			try {
				field = entity.getClass().getDeclaredField(property.getName());
			} catch (NoSuchFieldException e) {
				LOG.warn("Not found field " + property.getName());
			}

			// A missing field or one marked @Transient is never read or written.
			if (isFieldValid(field)) {
				Object value;
				try {

					value = property.getReadMethod().invoke(entity);

					// Nulls and simple values (primitives, strings, java.time types and the like)
					// keep their current field value.
					if (isValueValid(value)) {
						// List.contains uses equals, so the instance already held in the visited
						// list is reused and the cycle is not walked again.
						if (visitedObjs.contains(value)) {
							LOG.debug(String.format("Find in visiteds property %s of class %s ", property.getName(),
									entity.getClass().getName()));
							value = visitedObjs.get(visitedObjs.indexOf(value));
						} else {
							LOG.debug(String.format("initializeAndUnproxy property %s of class %s ",
									property.getName(), entity.getClass().getName()));

							Hibernate.initialize(value);
							value = unproxyEntity(value);
							// Only non-empty collections are copied; an empty collection falls to
							// the else branch and is walked like any other bean.
							if (Collection.class.isAssignableFrom(value.getClass()) && !((Collection<?>) value).isEmpty()) {
								LOG.debug(String.format("initializeAndUnproxy collection property %s of class %s ",
										property.getName(), entity.getClass().getName()));

								Collection<?> coll = (Collection<?>) value;
								// The copy's class comes from getCollectionProtectedClassIfIsProxy
								// and is built through its no-argument constructor; each item is
								// unwrapped and walked before being added.
								Collection collNew = (Collection<?>) BeanUtils
										.instantiateClass(getCollectionProtectedClassIfIsProxy(value));
								for (Object item : coll) {

									Object unProxyItem = unproxyEntity(item);
									initializeAndUnproxyFields(unProxyItem, visitedObjs);

									collNew.add(unProxyItem);
								}
								value = collNew;
							} else {
								initializeAndUnproxyFields(value, visitedObjs);
							}
						}

						// Writing the field directly replaces the value even when the property has
						// no setter.
						field.setAccessible(true);
						field.set(entity, value);
					}
				} catch (Throwable e) {
					// Checked reflection exceptions propagate unchanged without being wrapped.
					throw rethrow(e);
				}

			}

		}

	}

	private static boolean isValueValid(Object value) {
		return value != null && !isSimpleProperty(value.getClass());
	}

	private static boolean isFieldValid(Field field) {
		return field != null && !field.isAnnotationPresent(Transient.class);
	}

	/**
	 * Adds java.time types to Spring's simple types so the walk treats dates and times as leaves.
	 */
	public static boolean isSimpleProperty(Class<?> clazz) {
		return BeanUtils.isSimpleProperty(clazz) || Temporal.class.isAssignableFrom(clazz);
	}

	public static boolean isProxy(Object entity) {
		return entity instanceof HibernateProxy;
	}

	/**
	 * When writeReplace yields a SerializableProxy rather than the entity it wraps, null is
	 * returned instead.
	 */
	private static Object unproxyHibernateProxy(HibernateProxy hibernateProxy) {
		Object result = hibernateProxy.writeReplace();
		if (result instanceof SerializableProxy) {
			return null;
		} else {
			return result;
		}
	}

	/**
	 * A PersistentSet becomes a LinkedHashSet, which keeps its iteration order; any other
	 * persistent collection uses its stored snapshot's class; a non-persistent collection keeps
	 * its own class.
	 */
	public static Class<?> getCollectionProtectedClassIfIsProxy(Object collection) {
		Assert.notNull(collection, "collection");
		if (PersistentCollection.class.isAssignableFrom(collection.getClass())) {
			if (PersistentSet.class.isAssignableFrom(collection.getClass())) {
				return LinkedHashSet.class;
			} else {
				final PersistentCollection persistentCollection = (PersistentCollection) collection;
				return persistentCollection.getStoredSnapshot().getClass();
			}
		} else {
			return collection.getClass();
		}
	}

	/**
	 * Hibernate proxies are swapped for the result of unproxyHibernateProxy; any other object is
	 * returned as given.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T unproxyEntity(T entity) {
		if (isProxy(entity)) {

			if (entity instanceof HibernateProxy hibernateProxy) {
				return (T) unproxyHibernateProxy(hibernateProxy);
			}
			return null;
		}

		return entity;
	}

	/**
	 * Returns the direct superclass when ObjectUtils.isInheritanceSingleTable accepts it,
	 * otherwise the class itself.
	 */
	public static Class<?> getClassFromEntity(final Class<?> entityClass) {
			final Class<?> superclass = entityClass.getSuperclass();
			if (ObjectUtils.isInheritanceSingleTable(superclass)) {
				return superclass;
			}
		return entityClass;
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
