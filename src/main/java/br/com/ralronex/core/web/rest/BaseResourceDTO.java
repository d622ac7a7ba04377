/*
 * Generic base for REST controllers that expose an entity type E through a DTO type D. It reads E
 * and D from the concrete subclass's generic arguments and builds a metamodel of D. Lookups, saves
 * and deletes go to an injected CrudService, and a DTOConverter maps between entity and DTO in
 * both directions. Listing and report endpoints combine the request search with a filter that
 * subclasses can supply, and translate sort properties to entity paths when an RSQL Mapper bean is
 * present. findOne, save, update and remove carry no mappings here, so subclasses expose them and
 * pass in the id and body.
 */
package br.com.ralronex.core.web.rest;

import br.com.ralronex.core.config.RalronexProperties;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.metamodel.loader.MetaModelLoader;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.core.utils.ReflectionUtils;
import br.com.ralronex.core.utils.web.HeaderUtil;
import br.com.ralronex.core.validation.CustomValidator;
import br.com.ralronex.core.web.rest.dto.DTOConverter;
import br.com.ralronex.reportexport.exporter.ReportViewData;
import br.com.ralronex.reportexport.exporter.ReportViewModel;

import com.github.tennaito.rsql.misc.Mapper;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.UriComponentsBuilder;

public abstract class BaseResourceDTO<E extends EloEntity<K>, K extends Serializable, D> implements InitializingBean {

  private static final String NOT_FOUND_MESSAGE = "Registro não encontrado.";

  /**
   * Index 2 selects D from the concrete subclass's type arguments, so the class only works when
   * subclassed with concrete types. Field initializers run in declaration order, so metaModel
   * below can rely on typeOfDto already being set.
   */
  private final Class<D> typeOfDto = ReflectionUtils.getClassParameterizedType(getClass(), 2);

  /**
   * Resolved without an index; this class is what the RSQL mapper translates sort properties
   * against.
   */
  private final Class<E> typeOfEntity = ReflectionUtils.getClassParameterizedType(getClass());

  private final MetaModel metaModel = MetaModelLoader.newMetaModel(typeOfDto);

  @Autowired
  private CrudService<E, K> service;

  @Autowired
  private DTOConverter<E, D> converter;

  @Autowired
  private RalronexProperties ralronexProperties;

  /**
   * When no Mapper bean exists, this is Optional.empty rather than an injection failure. Sort
   * translation is then skipped, and the empty Optional is passed to findByRsql as is.
   */
  @Autowired
  private Optional<Mapper> rsqlMapper;

  /**
   * Stays null when no validator bean exists, which initBinder checks before use.
   */
  @Autowired(required = false)
  private List<CustomValidator<D>> customValidator;

  @InitBinder
  protected void initBinder(final WebDataBinder binder) {
    // Binders for simple parameters have no target object. Otherwise, each validator whose
    // supports accepts the target's runtime class is added.
    if (customValidator != null && binder.getTarget() != null) {
      customValidator.stream().filter(validator -> validator.supports(binder.getTarget().getClass()))
          .forEach(validator -> binder.addValidators(validator));
    }
  }

  @Override
  public void afterPropertiesSet() {
    // Fails at startup rather than on the first request if either collaborator was not injected.
    Objects.requireNonNull(service, "O serviço não pode ser nulo");
    Objects.requireNonNull(converter, "O converter não pode ser nulo");
  }

  /**
   * Consultar meta-informações do modelo
   */
  @GetMapping(value = "/model")
  public ResponseEntity<MetaModel> model(@RequestParam("path") final Optional<String> path) {

    // With a path, only the part of the metamodel that byPath resolves is returned; without one,
    // the whole DTO metamodel is returned.
    if (path.isPresent()) {
      return ResponseEntity.ok(metaModel.byPath(path.get()));
    }

    return ResponseEntity.ok(metaModel);
  }

  @GetMapping(value = "/template")
  public ResponseEntity<D> template(Authentication authentication) {
    // The service builds a new entity for the current user, and the converted DTO gives clients
    // the starting values for a new record.
    final E template = getService().initializeTemplate(authentication);
    return ResponseEntity.ok(converter.to(template));
  }

  /**
   * Lista regitros de uma dada pesquisa em formato de relatório
   *
   * @param search Pesquisa
   * @return Formatação para ser renderizado para o html ou para o pdf
   */
  @GetMapping(value = "/report", params = "fields")
  public ReportViewModel searchReport(@RequestParam(value = "search", required = false) final Optional<String> search,
      @RequestParam("fields") final String fields, @RequestParam("sumFields") final Optional<String> sumFields,
      @RequestParam("maximoRegistros") final Optional<Integer> maximoRegistros, final HttpServletRequest request) {

    // Start building report view model data
    final ReportViewData.Builder builder = ReportViewData.builder(metaModel)
        .withFields(fields, ralronexProperties.getReport().getMaximoColunas()) // Extract field list from query param
        .withSumFields(sumFields.orElse(null), ralronexProperties.getReport().getMaximoColunas()) // Extract sum field list
        .withSearchFilter(search.orElse("")); // Set report header rsql query in human friendly format

    // Build supplier for pageable requests
    Function<Pageable, Page<?>> pageSupplier = pageRequest -> {
      // The filter is rebuilt on every page request, so each page applies the same combined
      // search, and each page's content is converted to DTOs.
      final Page<E> page = getService().findByRsql(buildFilter(search, request), pageRequest, rsqlMapper);
      return page.map(converter::to);
    };

    // With maximoRegistros, for example 500, a single page 0 of size 500 is fetched up front.
    // Without it, the builder receives the supplier and requests pages itself.
    maximoRegistros.ifPresentOrElse(maxReg -> {
      // use max value when provided to build a single page to represent the report range of data
      builder.withPage(pageSupplier.apply(PageRequest.of(0, maxReg)));
    }, () -> {
      // use supplier to render each page subsequently
      builder.withPageSupplier(pageSupplier);
    });

    return builder.build().toReportModelAndView();
  }

  /**
   * Lista registros de uma dada pesquisa
   *
   * @param search Pesquisa
   * @param pageable Paginação
   * @return Lista de registros
   */
  @GetMapping
  public ResponseEntity<Page<D>> findAll(@RequestParam(value = "search", required = false) final Optional<String> search, final Pageable pageable,
      final HttpServletRequest request) {
    // Sort properties arrive under DTO names and must be translated before the entity query runs.
    Pageable newPageable = pageableDtoToEntity(pageable);
    final String filtro = buildFilter(search, request);

    final Page<E> pageResult = service.findByRsql(filtro, newPageable, rsqlMapper);

    final Page<D> dto = pageResult.map(converter::to);
    return ResponseEntity.ok(dto);
  }

  /**
   * Sort orders are rewritten only when a mapper is present. Each order keeps its direction, and
   * its property is translated against the entity class. For example, "nome,desc" becomes DESC on
   * the translated path. Orders are appended in their original sequence, and the PageRequest is
   * rebuilt on each pass, so the last one holds every order. An empty sort skips the loop and
   * returns the input unchanged.
   */
  public Pageable pageableDtoToEntity(Pageable paginacao) {
    Pageable retorno = paginacao;
    Sort order;

    if (rsqlMapper.isPresent()) {
      if (Objects.nonNull(paginacao.getSort())) {
        order = Sort.unsorted();
        for (Sort.Order next : paginacao.getSort()) {
          order = order.and(Sort.by(next.getDirection(), rsqlMapper.get().translate(next.getProperty(), typeOfEntity)));
          retorno = PageRequest.of(paginacao.getPageNumber(), paginacao.getPageSize(), order);
        }
      }
    }

    return retorno;
  }

  /**
   * Hook for subclasses to impose a fixed filter per request. The default adds none, so only the
   * request search applies.
   */
  protected Optional<String> defaultSearchFilter(final HttpServletRequest request) {
    return Optional.empty();
  }

  private String buildFilter(final Optional<String> search, final HttpServletRequest request) {
    // Passes null when the request has no search; how the two parts are joined is left to
    // RsqlUtils.and.
    return RsqlUtils.and(defaultSearchFilter(request), search.orElse(null));
  }

  /**
   * Consulta um registro
   *
   * @param id Identificador do registro
   * @return Registro encontrado
   */
  public ResponseEntity<D> findOne(final K id) {
    final E entity = getService().findOne(id);

    // A missing record becomes a not-found RestException instead of a null body.
    if (Objects.isNull(entity)) {
      throw RestException.notFound(NOT_FOUND_MESSAGE);
    }

    return ResponseEntity.ok(converter.to(entity));
  }

  public ResponseEntity<D> save(final D dto, final Authentication authentication, final UriComponentsBuilder builder,
      final HttpServletRequest request) {

    // The DTO is applied onto a freshly initialized template, so fields absent from the DTO keep
    // the template's values.
    final E template = getService().initializeTemplate(authentication);
    E entity = converter.from(dto, template);

    // This create path refuses to overwrite: an id that matches an existing record raises a
    // conflict. An id with no stored record is accepted and saved.
    if (entity.getId() != null) {
      final E findOne = service.findOne(entity.getId());
      if (findOne != null) {
        // não é permitido alterar um objeto através do post
        throw RestException.conflict();
      }
    }

    E saved = service.save(entity, authentication);
    // The Location header is the request URI plus the new id. For example, /api/itens with saved
    // id 42 gives /api/itens/42.
    URI uriLocation = builder.replacePath(request.getRequestURI() + "/{id}").buildAndExpand(saved.getId()).toUri();
    return ResponseEntity.created(uriLocation).body(converter.to(saved));
  }

  /**
   * Alteração de um registro
   *
   * @param dto Dados para alteração
   * @param id Identificador para alteração
   * @return Dados do registro alterado
   */
  public ResponseEntity<D> update(final D dto, final K id, final Authentication authentication) {
    // The persisted entity is loaded first so the converter merges the DTO onto it. An unknown id
    // yields not found rather than a new record.
    final E original = getService().findOne(id);

    if (Objects.isNull(original)) {
      throw RestException.notFound(NOT_FOUND_MESSAGE);
    }

    E entity = getConverter().from(dto, original);
    E saved = getService().save(entity, authentication);
		return ResponseEntity.ok(getConverter().to(saved));
  }

  /**
   * Remoção de um registro
   *
   * @param id Identificador do registro
   * @return Resposta de sucesso sem corpo
	 */
	public ResponseEntity<Void> remove(final K id) {
		final E entity = getService().findOne(id);

    if (entity == null) {
      throw RestException.notFound(NOT_FOUND_MESSAGE);
    }

		// Deletion goes through the service's repository, not through a service method.
		getService().getCrudRepository().delete(entity);

		// Returns 200 with no body.
		return ResponseEntity.ok()
				.build();
	}

	/**
	 * Converts each entity in list order into a new list.
	 */
	protected List<D> collectionToDTO(final List<E> content) {
		return content.stream().map(getConverter()::to).collect(Collectors.toList());
	}

	/**
	 * Headers are set first, then the content length from the array size, then the bytes are
	 * written to the response stream.
	 */
	protected void writePdfToResponse(final HttpServletResponse response, final byte[] pdf,
			final String base64FileName) throws IOException {
		HeaderUtil.addPdfHeadersToResponse(response, base64FileName);
		response.setContentLength(pdf.length);
		response.getOutputStream().write(pdf);
	}

	public DTOConverter<E, D> getConverter() {
		return converter;
	}

	public void setConverter(final DTOConverter<E, D> converter) {
		this.converter = converter;
	}

  public Class<E> getTypeOfEntity() {
    return typeOfEntity;
  }

  public MetaModel getMetaModel() {
    return metaModel;
  }

  public void setService(CrudService<E, K> service) {
		this.service = service;
	}

	public CrudService<E, K> getService() {
		return service;
  }

  public Optional<Mapper> getRsqlMapper() {
    return rsqlMapper;
  }
}
