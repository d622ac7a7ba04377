/*
 * Static helpers that turn validation results and duplicate-record lookups into exceptions; the
 * private constructor keeps the class from being instantiated.
 */
package br.com.ralronex.core.service.support;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.DuplicateRecordException;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.validation.EloViolation;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CrudServiceException {

    private static final Logger LOG = LoggerFactory.getLogger(CrudServiceException.class);

    private CrudServiceException(){

    }

    /**
     * Same as the two-argument form, with the generic message "Validação".
     */
    public static void throwExceptionViolations(List<EloViolation> listViolations){
        throwExceptionViolations("Validação", listViolations);
    }

    public static void throwExceptionViolations(String message, List<EloViolation> listViolations) {
        // An empty list does nothing. Otherwise each violation is logged, indented by two spaces,
        // and then the exception is thrown carrying the whole list.
        if (!listViolations.isEmpty()) {
            LOG.info("{} violações detectadas:", listViolations.size());
            listViolations.forEach(violation -> LOG.info("{}{}", StringUtils.repeat(' ', 2), violation.toString()));
            throw new EloValidationException(message, listViolations);
        }
    }

    /**
     * Always throws. The ids are joined with commas: ids 3 and 7 give "3,7" and the plural
     * message, while a single entity or an empty list gives the singular message.
     */
    public static <T extends EloEntity<?>> void throwDuplicateRecordException(List<T> listDuplicates) {
        StringBuilder duplicatesIds = new StringBuilder();
        for (T entityDuplicate : listDuplicates) {
            if (duplicatesIds.length() > 0) {
                duplicatesIds.append(',');
            }
            duplicatesIds.append(entityDuplicate.getId().toString());
        }

        String exceptMessage = null;
        if (listDuplicates.size() > 1) {
            exceptMessage = String.format("Já existem cadastros para esses dados. Ids :{%s}", duplicatesIds.toString());
        } else {
            exceptMessage = String.format("Já existe um cadastro para esses dados. Id :{%s}", duplicatesIds.toString());
        }

        LOG.debug("Registros duplicados:" + listDuplicates);
        throw new DuplicateRecordException(exceptMessage);
    }

}
