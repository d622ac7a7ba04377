/*
 * Describes one field of a model: its path, its optional JPA relation and the class of its value,
 * which for a collection is the element class. MetaModel.findFieldByPath calls withFields at each
 * step of a dotted path, so the nested fields are loaded only when a path goes through the field.
 */
package br.com.ralronex.core.metamodel;

import br.com.ralronex.core.jpa.support.JpaUtil;
import br.com.ralronex.core.metamodel.loader.MetaModelLoader;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Optional;

/**
 * The model of one field; the fields of its value's class are loaded when a path goes through it.
 */
public class MetaModelField extends MetaModel {

	private final String fieldPath;

	private final MetaModelRelation relation;

	@JsonIgnore
	private final Class<?> valueType;

	public MetaModelField(String name, String caption, String type, List<MetaModelField> fields, String fieldPath,
			MetaModelRelation relation, Class<?> valueType) {
		super(name, caption, type, fields);
		this.fieldPath = fieldPath;
		this.relation = relation;
		this.valueType = valueType;
	}

	public String getFieldPath() {
		return fieldPath;
	}

	/**
	 * The relation is null for a field without a JPA association annotation, hence the Optional.
	 */
	public Optional<MetaModelRelation> getRelation() {
		return Optional.ofNullable(relation);
	}

	/**
	 * Returns a new field rather than filling this one, because the fields list is final. A
	 * simple-typed value, or a field that already has fields, is returned unchanged. Nothing is
	 * cached, so each descent reloads the model of valueType.
	 */
	MetaModelField withFields() {
		if (!getFields().isEmpty() || JpaUtil.isSimpleProperty(valueType)) {
			return this;
		}
		return new MetaModelField(getName(), getCaption(), getType(), MetaModelLoader.newMetaModel(valueType).getFields(),
				fieldPath, relation, valueType);
	}
}
