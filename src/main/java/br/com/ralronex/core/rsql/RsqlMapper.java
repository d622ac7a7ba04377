/*
 * Rewrites RSQL selectors written with DTO field names into entity field paths, so a filter
 * phrased in a DTO's terms can run against the JPA entity. ofConverters builds the entity-to-DTO
 * class map once from the converters' generic type arguments, and the RSQL library then calls
 * translate for each selector.
 */
package br.com.ralronex.core.rsql;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.metamodel.MetaModelField;
import br.com.ralronex.core.metamodel.loader.MetaModelLoader;
import br.com.ralronex.core.utils.ReflectionUtils;
import br.com.ralronex.core.web.rest.dto.DTOConverter;

import com.github.tennaito.rsql.misc.Mapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RsqlMapper implements Mapper {

    /**
     * Keyed by entity class; the value is the DTO class whose metamodel describes the selectors
     * clients send for that entity.
     */
    private final Map<Class<? extends EloEntity<?>>, Class<?>> dtoMapping;

    public RsqlMapper(Map<Class<? extends EloEntity<?>>, Class<?>> dtoMapping) {
        this.dtoMapping = dtoMapping;
    }

    @Override
    public String translate(String selector, Class<?> entityClass) {
        if (dtoMapping.containsKey(entityClass)) {
            Class<?> dtoClass = dtoMapping.get(entityClass);

            MetaModel metaModel = MetaModelLoader.newMetaModel(dtoClass);
            // traduz cada parte do caminho do DTO para o caminho do campo na entidade
            String[] fields = selector.split("\\.");
            StringBuilder newSelector = new StringBuilder();
            for (String field : fields) {
                // Each segment resolves relative to the previous one, so for "cliente.nome" the
                // second lookup runs on the field found for "cliente", and the result joins each
                // field's entity path with dots.
                metaModel = metaModel.byPath(field);
                MetaModelField metaModelField = (MetaModelField) metaModel;

                if (newSelector.length() > 0) {
                    newSelector.append('.');
                }
                newSelector.append(metaModelField.getFieldPath());
            }
            return newSelector.toString();
        }
        // Entities with no registered DTO keep the selector unchanged.
        return selector;
    }

    public static RsqlMapper ofConverters(List<DTOConverter<?, ?>> converters) {
        Map<Class<? extends EloEntity<?>>, Class<?>> mapping = new HashMap<>();

        for (DTOConverter<?, ?> dtoConverter : converters) {
            // Type argument 0 of the converter is taken as the entity and argument 1 as the DTO;
            // when two converters share an entity, the later one in the list replaces the earlier.
            Class<? extends EloEntity<?>> entityClass = ReflectionUtils.getClassParameterizedType(dtoConverter.getClass());

            Class<Object> dtoClass = ReflectionUtils.getClassParameterizedType(dtoConverter.getClass(), 1);
            mapping.put(entityClass, dtoClass);
        }

        return new RsqlMapper(mapping);
    }

}
