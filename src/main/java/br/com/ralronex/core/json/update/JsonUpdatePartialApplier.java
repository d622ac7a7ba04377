package br.com.ralronex.core.json.update;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.MetaModel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.core.convert.TypeDescriptor;

/**
 * Applies partial updates to an entity; values are converted to the field's type by the
 * application's ObjectMapper.
 */
public class JsonUpdatePartialApplier {

	private final ObjectMapper objectMapper;

	public JsonUpdatePartialApplier(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	/**
	 * Each path is checked against the meta-model first (400 for an unknown one). Replace sets the
	 * field; add appends to a collection, or sets any other field; remove takes the elements with
	 * the given id out of a collection, or clears any other field.
	 */
	@SuppressWarnings("unchecked")
	public <T> T apply(T entity, MetaModel metaModel, List<JsonUpdatePartial> updates) {
		BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(entity);
		for (JsonUpdatePartial update : updates) {
			// Called only for its check: an unknown path throws 400 before the entity is touched.
			// The returned model is not used.
			metaModel.byPath(update.getPath());
			String path = update.getPath();
			TypeDescriptor type = wrapper.getPropertyTypeDescriptor(path);
			// ADD and REMOVE change this collection in place. A null collection property leaves
			// this null, so ADD sets the whole property from the value and REMOVE clears it.
			Collection<Object> collection = type.isCollection() ? (Collection<Object>) wrapper.getPropertyValue(path) : null;
			switch (update.getOp()) {
				case REPLACE -> wrapper.setPropertyValue(path, convert(update.getValue(), type.getResolvableType().getType()));
				case ADD -> {
					if (collection != null) {
						// The value is converted to the element type, so one object appends one
						// element.
						collection.add(convert(update.getValue(), type.getElementTypeDescriptor().getObjectType()));
					} else {
						wrapper.setPropertyValue(path, convert(update.getValue(), type.getResolvableType().getType()));
					}
				}
				case REMOVE -> {
					if (collection != null) {
						// Only EloEntity elements with an id are compared. The value is converted
						// to each id's own class before equals, so a JSON number matches a Long or
						// an Integer id alike.
						collection.removeIf(element -> element instanceof EloEntity<?> child && child.getId() != null
								&& Objects.equals(child.getId(), objectMapper.convertValue(update.getValue(), child.getId().getClass())));
					} else {
						// Clears the field whatever value was sent.
						wrapper.setPropertyValue(path, null);
					}
				}
			}
		}
		// This is the same instance passed in, changed in place.
		return entity;
	}

	private Object convert(JsonNode value, Type type) {
		return objectMapper.convertValue(value, objectMapper.constructType(type));
	}
}
