/*
 * Builds MetaModel descriptions of a class by reflection. The model has one field for each
 * instance field of the class and its superclasses, with the caption from @Caption when present
 * and the JPA relation when annotated. Nested fields are left empty here and loaded later by
 * MetaModelField.withFields when a path descends. The two-argument newMetaModel narrows the full
 * model to requested dotted paths through MetaModel.byPath.
 */
package br.com.ralronex.core.metamodel.loader;

import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.metamodel.MetaModelField;
import br.com.ralronex.core.metamodel.MetaModelRelation;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.springframework.core.ResolvableType;

public final class MetaModelLoader {

	/**
	 * Map.of has no defined iteration order, so for a field with more than one of these
	 * annotations, newField takes whichever it meets first.
	 */
	private static final Map<Class<? extends Annotation>, MetaModelRelation> RELATIONS = Map.of(OneToMany.class, MetaModelRelation.ONE_TO_MANY,
			ManyToOne.class, MetaModelRelation.MANY_TO_ONE, OneToOne.class, MetaModelRelation.ONE_TO_ONE,
			ManyToMany.class, MetaModelRelation.MANY_TO_MANY);

	private MetaModelLoader() {
	}

	/**
	 * The model of every field of the class and its superclasses, superclass fields first.
	 */
	public static MetaModel newMetaModel(Class<?> clazz) {
		List<Class<?>> hierarchy = new ArrayList<>();
		// Walks up to Object and inserts each class at the front. For A extends B, this gives [B,
		// A], so superclass fields come first.
		for (Class<?> current = clazz; current != null && current != Object.class; current = current.getSuperclass()) {
			hierarchy.add(0, current);
		}
		List<MetaModelField> fields = new ArrayList<>();
		for (Class<?> current : hierarchy) {
			for (Field field : current.getDeclaredFields()) {
				// Skips static fields and synthetic fields, such as an inner class's reference to
				// its outer instance.
				if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
					fields.add(newField(field));
				}
			}
		}
		// Name and type are both the simple class name, and the caption falls back to it.
		return new MetaModel(clazz.getSimpleName(), caption(clazz, clazz.getSimpleName()), clazz.getSimpleName(), fields);
	}

	/**
	 * The model with only the given fields, in the given order; 400 for an unknown one.
	 */
	public static MetaModel newMetaModel(Class<?> clazz, List<String> fields) {
		// Each requested path may be nested, as in itens.descricao. byPath throws 400 for an
		// unknown one and returns a MetaModelField whose own fields were loaded on the way.
		MetaModel all = newMetaModel(clazz);
		return new MetaModel(all.getName(), all.getCaption(), all.getType(),
				fields.stream().map(field -> (MetaModelField) all.byPath(field)).toList());
	}

	private static MetaModelField newField(Field field) {
		// For a collection, the value type is the element type, so List<Item> gives Item. A raw
		// collection resolves to null, which becomes Object.class below.
		Class<?> valueType = Collection.class.isAssignableFrom(field.getType())
				? ResolvableType.forField(field).asCollection().resolveGeneric(0)
				: field.getType();
		MetaModelRelation relation = RELATIONS.entrySet().stream()
				.filter(entry -> field.isAnnotationPresent(entry.getKey()))
				.map(Map.Entry::getValue).findFirst().orElse(null);
		// The shown type is the declared class's simple name, such as List for List<Item>, while
		// valueType keeps Item. Fields start empty, and fieldPath is just the field name.
		return new MetaModelField(field.getName(), caption(field, field.getName()), field.getType().getSimpleName(), List.of(),
				field.getName(), relation, valueType == null ? Object.class : valueType);
	}

	private static String caption(AnnotatedElement element, String defaultCaption) {
		Caption caption = element.getAnnotation(Caption.class);
		return caption == null ? defaultCaption : caption.value();
	}
}
