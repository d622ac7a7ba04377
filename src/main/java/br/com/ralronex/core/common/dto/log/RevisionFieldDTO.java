/*
 * Turns chosen fields of an object into display entries holding the formatted value, the field's
 * simple type name and a Caption label, keyed by field name in list order.
 */
package br.com.ralronex.core.common.dto.log;

import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.core.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public record RevisionFieldDTO(Object valor, String tipo, String header) {

    public static Map<String,RevisionFieldDTO> of(List<String> fields, Object instance){
        Map<String,RevisionFieldDTO> map = new LinkedHashMap<>();
        fields.forEach(fieldName -> map.put(fieldName,getFieldValue(instance,fieldName)));
        return map;
    }

    private static RevisionFieldDTO getFieldValue(Object instance, String fieldName){
        try {
            // getDeclaredField searches only the instance's own class, so a field inherited from a
            // superclass raises NoSuchFieldException, which is rethrown unchecked.
            Field field = instance.getClass().getDeclaredField(fieldName);
            boolean isAccessible = field.trySetAccessible();
            Object value = field.get(instance);
            // A null value leaves the name mapped to null rather than dropped, so the map keeps
            // its key order.
            if( !isAccessible || Objects.isNull(value)) return null;
            String caption = Optional.ofNullable(field.getAnnotation(Caption.class)).map(Caption::value).orElse(fieldName);
            return new RevisionFieldDTO(StringUtils.formatValue(value),field.getType().getSimpleName(),caption);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
