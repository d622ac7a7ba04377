package br.com.ralronex.core.service.support;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.NoRollbackForException;
import br.com.ralronex.core.json.update.JsonUpdateOperation;
import br.com.ralronex.core.json.update.JsonUpdatePartial;
import br.com.ralronex.core.json.update.JsonUpdatePartialApplier;
import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.core.utils.ReflectionUtils;
import br.com.ralronex.core.validation.EloValidatorExecutor;
import br.com.ralronex.core.validation.EloViolation;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Serviço para as operações de crud.
 * Todas as validações são executadas antes de realizar o persist.
 * @param <T>
 * @param <K>
 */
@Transactional(noRollbackFor = NoRollbackForException.class)
public class CrudService<T extends EloEntity<K>, K extends Serializable> extends ReadOnlyService<T, K> implements
        InitializingBean {

    private final Class<T> typeOfEntity;

    @Autowired
    private EloValidatorExecutor validatorExecutor;

    @Autowired
    private JsonUpdatePartialApplier jsonUpdatePartialApplier;

    private final transient Logger log = LoggerFactory.getLogger(getClass());

    @SuppressWarnings("unchecked")
    public CrudService() {
        super();
        // Type argument 0 of the concrete subclass is the entity created by initializeTemplate, so
        // subclasses must bind T directly.
        typeOfEntity = ReflectionUtils.getClassParameterizedType(getClass(), 0);
    }

    @Override
    public Logger getLog() {
        return log;
    }

    /**
     * Retorna o repository correto para realizar as operações no banco de dados.
     * @return
     */
    public CrudRepository<T, K> getCrudRepository() {
        return (CrudRepository<T, K>) super.getRepository();
    }

    @SuppressWarnings("unchecked")
    public <R> R getCrudRepository(Class<R> repoType) {
        return (R) super.getRepository();
    }

    public EloValidatorExecutor getValidatorExecutor() {
        return validatorExecutor;
    }

    public void setValidatorExecutor(EloValidatorExecutor validatorExecutor) {
        this.validatorExecutor = validatorExecutor;
    }

    public void setJsonUpdatePartialApplier(JsonUpdatePartialApplier jsonUpdatePartialApplier) {
        this.jsonUpdatePartialApplier = jsonUpdatePartialApplier;
    }

    /**
     * Realiza a inclusão ou alteração de uma <code>classe</code>
     * Se for nova então é um insert, senão é um update
     *
     * @param entity dto a ser salvo
     * @return <code>entidade</code> que foi criada/editada
     */
    public T save(T entity, Authentication authentication) {
        CrudSavingStatus crudSavingStatus = CrudSavingStatus.CREATED;
        // The insert/update decision is made before the hooks run, so changes made by beforeInsert
        // or beforeEdit do not switch the status.
        final boolean isNew = isNew(entity);
        if (isNew) {
            beforeInsert(entity);
        } else {
            crudSavingStatus = CrudSavingStatus.UPDATED;
            beforeEdit(entity);
        }
        return internalSave(entity, authentication, crudSavingStatus);
    }

    protected boolean isNew(T entity) {
        return entity.isNew();
    }

    // -------------------------- Métodos de template ---------------------------------

    /**
     * Chamado quando é uma inclusão
     *
     * @param dto
     */
    protected void beforeInsert(T dto) {
        // implementar em classes que necessitem realizar alguma ação antes de um insert
    }

    /**
     * Chamado quando é uma edição
     *
     * @param dto
     */
    protected void beforeEdit(T dto) {
        // implementar em classes que necessitem realizar alguma ação antes de uma edição
    }

    /**
     * Método interno do save
     *
     */
    private T internalSave(T dto, Authentication authentication, CrudSavingStatus crudSavingStatus) {
        // beforeSave runs before validation, so values it fills in are validated; an invalid
        // entity throws before the repository save is reached.
        beforeSave(dto, authentication);

        internalBeforeSave(dto);
        T dtoSaved = getCrudRepository().save(dto);
        // The flush makes database constraint errors surface inside this call, before afterSave
        // runs.
        getEm().flush();

        if (shouldRefreshAfterSave()) {
            // Refreshing reloads state the database set during the insert or update; it is done
            // only when a subclass opts in.
            getEm().refresh(dtoSaved);
        }

        afterSave(dtoSaved, authentication);
        afterSaveWithStatus(dtoSaved, crudSavingStatus);

        return dtoSaved;
    }

    /**
     * Método a ser chamado em classes que necessitem realizar algo a mais em algum tipo específico de inclusão ou edição.
     *
     * @param dtoSaved
     * @param crudSavingStatus
     */
    protected void afterSaveWithStatus(T dtoSaved, CrudSavingStatus crudSavingStatus) {
        // implementar em classes que necessitem realizar alguma ação conforme o tipo de gravação
    }

    /**
     * Por padrão não é refetchado, mas se for necessário pode-se implementar na classe filha.
     *
     * @return um booleano indicando se deve dar refresh em após a execução do save
     * ou não.
     */
    protected boolean shouldRefreshAfterSave() {
        return false;
    }

    /**
     * Utilizado para realizar atualizações parciais(meta modelado)
     *
     * @param toUpdate
     * @param metaModel
     * @param jsonUpdates lista de updates
     */
    public T applyPartialUpdateAndSave(T toUpdate, MetaModel metaModel, List<JsonUpdatePartial> jsonUpdates, Authentication authentication) {
        beforeEditPartial(toUpdate, jsonUpdates);
        // Removes are applied and flushed before the other operations, so any later add or replace
        // on the same rows sees the removal already written to the database.
        T appliedRemoves = jsonUpdatePartialApplier.apply(toUpdate, metaModel,
                jsonUpdates.stream().filter(up -> up.getOp().equals(JsonUpdateOperation.REMOVE)).collect(Collectors.toList()));
        getEm().flush();
        T appliedParcial = jsonUpdatePartialApplier.apply(appliedRemoves, metaModel,
                jsonUpdates.stream().filter(up -> !up.getOp().equals(JsonUpdateOperation.REMOVE)).collect(Collectors.toList()));

        // A partial update is always treated as UPDATED, and beforeEdit is never called on this
        // path.
        return internalSave(appliedParcial, authentication, CrudSavingStatus.UPDATED);
    }

    /**
     * Método a ser chamado em classes que necessitem realizar algo ANTES de uma atualização parcial
     */
    protected void beforeEditPartial(T toUpdate, List<JsonUpdatePartial> updates) {
        // implementar em classes que necessitem realizar alguma ação antes de um update(nesse caso parcial)
    }

    /**
     * Exclui o dto informado
     */
    public void delete(T dto, Authentication authentication) {
        beforeDelete(dto, authentication);
        getCrudRepository().delete(dto);
        // Flushing makes delete failures, such as foreign key violations, happen before
        // afterDelete.
        getCrudRepository().flush();
        afterDelete(dto, authentication);
    }

    private void internalBeforeSave(T dto) {
        List<EloViolation> listViolations = validatorExecutor.validate(dto);

        String message = String.format("Validação %s com id %s", dto.getClass()
                .getSimpleName(), dto.getId());

        CrudServiceException.throwExceptionViolations(message, listViolations);
    }

    // -------------------------- Métodos de template ---------------------------------

    protected void beforeSave(T dto, Authentication authentication) {
        // implementar em classes que necessitem realizar alguma ação antes de um persist
    }

    protected void beforeDelete(T dto, Authentication authentication) {
        // implementar em classes que necessitem realizar alguma ação antes de um delete
    }

    protected void afterSave(T dto, Authentication authentication) {
        // implementar em classes que necessitem realizar alguma ação depois de um persist
    }

    protected void afterDelete(T dto, Authentication authentication) {
        // implementar em classes que necessitem realizar alguma ação depois de um delete
    }

    /**
     * Realiza a validação em uma uma propriedade aninhada, de um dto. Ou seja, não da o validate na propriedade em si e sim
     * no objeto em que ela pertence.
     *
     * @param root
     * @param child
     * @param propertyPath
     */
    public void validateChild(EloEntity<K> root, Object child, String propertyPath) {

        List<EloViolation> listViolations = validatorExecutor.validateChild(root, child, propertyPath);

        String message = String.format("Validação no campo %s da classe %s com id %s", propertyPath, root.getClass()
                .getSimpleName(), root.getId());

        CrudServiceException.throwExceptionViolations(message, listViolations);
    }

    /**
     * Validações
     */
    @Override
    public void afterPropertiesSet() {
        // Fails at startup if the injected repository cannot perform write operations.
        Assert.isAssignable(CrudRepository.class, getRepository().getClass());
    }

    public T initializeTemplate(Authentication authentication) {
        return BeanUtils.instantiateClass(typeOfEntity);
    }

    public JsonUpdatePartialApplier getJsonUpdatePartialApplier() {
        return jsonUpdatePartialApplier;
    }
}
