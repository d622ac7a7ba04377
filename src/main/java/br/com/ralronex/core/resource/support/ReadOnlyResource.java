package br.com.ralronex.core.resource.support;

import br.com.ralronex.core.config.RalronexProperties;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.metamodel.MetaModelField;
import br.com.ralronex.core.metamodel.MetaModelRelation;
import br.com.ralronex.core.metamodel.loader.MetaModelLoader;
import br.com.ralronex.core.service.support.ReadOnlyService;
import br.com.ralronex.core.utils.ReflectionUtils;
import br.com.ralronex.core.web.advice.JsonFilterFields;
import br.com.ralronex.reportexport.exporter.ReportViewData;
import br.com.ralronex.reportexport.exporter.ReportViewModel;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;

import lombok.SneakyThrows;
import lombok.extern.java.Log;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Implementação das operações de leitura dos recursos
 *
 * @param <T> Tipo da entidade que será recuperada
 * @param <K> Tipo da chave da entidade que será utilizada como chave primária
 */

@Log
public abstract class ReadOnlyResource<T extends EloEntity<K>, K extends Serializable> {

    private static final String GET_PREFIX = "get";

    @Autowired
    private ReadOnlyService<T, K> service;

    private final Class<T> typeOfEntity;

    private MetaModel metaModel;

    @Autowired
    private RalronexProperties ralronexProperties;

    @SuppressWarnings("unchecked")
    public ReadOnlyResource() {
        // The entity type is resolved once from the runtime subclass, so this class is used only
        // through subclasses.
        typeOfEntity = ReflectionUtils.getClassParameterizedType(getClass());
    }

    public MetaModel getMetaModel() {

        // Built on first use and cached. When the entity has JsonFilterFields, only the listed
        // fields go into the model.
        if (metaModel == null) {
            if (getTypeOfEntity().isAnnotationPresent(JsonFilterFields.class))
                metaModel = MetaModelLoader.newMetaModel(typeOfEntity,
                        Arrays.asList(getTypeOfEntity().getAnnotation(JsonFilterFields.class).of()));
            else
                metaModel = MetaModelLoader.newMetaModel(typeOfEntity);
        }

        return metaModel;
    }

    /**
     * Define o service padrão utilizado pela resource
     *
     * @param service service
     */
    public void setService(ReadOnlyService<T, K> service) {
        this.service = service;
    }

    /**
     * Retorna o service padrão utilizado pela resource
     *
     * @return service
     */
    public ReadOnlyService<T, K> getService() {
        return service;
    }

    /**
     * Retorna o tipo da entidade manipulada pela resource
     *
     * @return tipo da entidade
     */
    public Class<T> getTypeOfEntity() {
        return this.typeOfEntity;
    }

    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<Page<T>> findAll(
            @RequestParam(value = "search", required = false) String search,
            Pageable pageable) {

        return ResponseEntity.ok(service.findByRsql(search, pageable));

    }

    /**
     * Retorna o {@link MetaModel} da entidade manipulada pela resource
     *
     * @param path Caminho
     * @param fields Campos separados por vírgula que compõem o MetaModel
     * @return MetaModel
     */
    @RequestMapping(method = RequestMethod.GET, value = "/model")
    public ResponseEntity<MetaModel> model(
            @RequestParam(value = "path", defaultValue = "") String path,
            @RequestParam(value = "fields", defaultValue = "") String fields) {

        // A fields list builds a fresh, uncached model and ignores path. Pieces are trimmed and
        // empty ones dropped, so "a, ,b" yields [a, b].
        if (!"".equals(fields)) {
            return ResponseEntity
                    .ok(MetaModelLoader.newMetaModel(typeOfEntity, Splitter.on(",").omitEmptyStrings()
                            .trimResults().splitToList(fields)));
        }
        MetaModel metaModelPath = this.getMetaModel();
        // path narrows the cached model.
        if (!"".equals(path)) {
            metaModelPath = metaModelPath.byPath(path);
        }

        return ResponseEntity.ok(metaModelPath);

    }

    /**
     * Método base responsável por gerar relatórios para o usuário. Pode ser sobrescrito pelas resources que
     * precisem montar os dados do relatório de outra forma.
     * 
     * @param search Critérios de pesquisa
     * @param fields Colunas utilizadas para a criação do relatório
     * @param sumFields Colunas utilizadas para fazer somas totalizadoras ao final da lista
     * @param maximoRegistros Máximo de registros
     * @param pageable Classe de paginação
     * @return relatório
     */
    @GetMapping(value = "/report", params = { "fields" })
    public ReportViewModel searchReport(@RequestParam("search") Optional<String> search,
            @RequestParam("fields") String fields,
            @RequestParam("sumFields") Optional<String> sumFields,
            @RequestParam("maximoRegistros") Optional<Integer> maximoRegistros,
            Pageable pageable) {

        // A missing search becomes "", whereas findAll passes null through.
        Function<Pageable, Page<?>> pageSupplier = pageRequest -> getService().findByRsql(search.orElse(""),
                pageRequest);

        // The same column limit applies to both fields and sumFields.
        ReportViewData.Builder builder = ReportViewData.builder(getMetaModel()) //
                .withFields(fields, ralronexProperties.getReport().getMaximoColunas()) //
                .withSumFields(sumFields.orElse(null), ralronexProperties.getReport().getMaximoColunas()) //
                .withSearchFilter(search.orElse(""));

        // With maximoRegistros, a single page is loaded: page 0 of that size with the requested
        // sort, ignoring the requested page and size. For example, maximoRegistros=500 with
        // page=3&size=20&sort=name reads rows 0 to 499 ordered by name. Without it, the builder
        // pages through the supplier, starting at the request's pageable.
        maximoRegistros.ifPresentOrElse(
                maxReg -> builder
                        .withPage(pageSupplier.apply(PageRequest.of(0, maxReg, pageable.getSort()))),
                () -> builder.withPageSupplier(pageSupplier)
                        .withInitialPageable(pageable));

        return builder.build().toReportModelAndView();

    }

    /**
     * Retorna uma entidade pelo identificador
     *
     * @param id identificador da entidade
     * @return entidade
     */
    @GetMapping("/{id}")
    public ResponseEntity<T> findOne(@PathVariable("id") K id) {
        // The service can be replaced through setService, so it is checked on each request.
        Preconditions.checkNotNull(service, "service could not be null");
        T entity = service.findOne(id);

        if (entity == null) {
            throw RestException.notFound();
        }

        log.log(Level.FINER, "Returning entity {0}", entity);

        return ResponseEntity.ok(entity);
    }

    /**
     * Retorna uma entidade filha de entidade recuperada pela chave
     *
     * @param id                 identificador da entidade
     * @param childPropertyName  propriedade da entidade
     * @param idChild id da entidade filha
     * @return entidade
     */
    @SneakyThrows
    @RequestMapping(method = RequestMethod.GET, value = "/{id}/{childPropertyName}/{idChild}")
    public ResponseEntity<?> findChild(@PathVariable("id") K id, @PathVariable("childPropertyName") String childPropertyName,
            @PathVariable("idChild") K idChild) {
        Preconditions.checkNotNull(service, "service could not be null");

        MetaModelField field = getMetaModel().findFieldByPath(childPropertyName);
        // Only one-to-many relations are accepted. Anything else is a 400, returned before the
        // entity is loaded.
        if (field == null || !field.getRelation().isPresent()
                || !field.getRelation().get().equals(MetaModelRelation.ONE_TO_MANY)) {
            throw RestException.status(HttpStatus.BAD_REQUEST, String.format("Propriedade %s inválida", childPropertyName));
        }
        T entity = service.findOne(id);

        if (entity == null) {
            throw RestException.notFound();
        }

        // The getter name is "get" plus the capitalized property, so "itens" gives getItens.
        Method method = getChildMethod(childPropertyName);
        // Reflection exceptions from the getter propagate undeclared through SneakyThrows.
        List<?> listChilds = getChilds(childPropertyName, method, entity);
        return getChild(childPropertyName, idChild, listChilds);
    }

    private ResponseEntity<?> getChild(String childPropertyName, K idChild, List<?> listChilds) {
        // Only the first element's type is checked. getChilds guarantees the list is not empty.
        if (!EloEntity.class.isAssignableFrom(listChilds.get(0).getClass())) {
            throw RestException.status(HttpStatus.INTERNAL_SERVER_ERROR, String.format("Propriedade %s não implementa eloentity", childPropertyName));
        }

        for (Object child : listChilds) {
            EloEntity<?> entityChild = (EloEntity<?>) child;
            // Ids are compared with equals, so K and the child's id must be the same class; a Long
            // never equals an Integer. No match gives an empty 404, while an empty list fails
            // through RestException.notFound.
            if (entityChild.getId().equals(idChild)) {
                return ResponseEntity.ok(entityChild);
            }
        }

        return ResponseEntity.notFound().build();
    }

    private List<?> getChilds(String childPropertyName, Method method, T entity)
            throws IllegalAccessException, InvocationTargetException {
        Object childs = method.invoke(entity);
        // Only a List is accepted. A Set or any other collection gives a 500.
        if (!List.class.isAssignableFrom(childs.getClass())) {
            throw RestException.status(HttpStatus.INTERNAL_SERVER_ERROR, String.format("Propriedade %s não implementa list", childPropertyName));
        }

        List<?> listChilds = (List<?>) childs;
        if (listChilds.isEmpty()) {
            throw RestException.notFound();
        }

        return listChilds;
    }

    private Method getChildMethod(String childPropertyName) {
        // findMethodWithMinimalParameters takes the overload with the fewest parameters. It is
        // invoked without arguments, so that overload must take none.
        Method method = BeanUtils.findMethodWithMinimalParameters(typeOfEntity, GET_PREFIX.concat(StringUtils.capitalize(childPropertyName)));

        if (method == null) {
            throw RestException.status(HttpStatus.INTERNAL_SERVER_ERROR, String.format("Método get não encontrado para a propriedade %s", childPropertyName));
        }
        return method;
    }
}
