package br.com.ralronex.core.service.support;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.repository.support.ReadOnlyRepository;
import br.com.ralronex.core.rsql.RsqlUtils;

import com.github.tennaito.rsql.misc.Mapper;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Serviço para operação de leitura.
 *
 * @param <T> representação JSON/JAVA da entidade
 * @param <K> tipo da chave primária
 */
@Transactional(readOnly = true)
public class ReadOnlyService<T extends EloEntity<K>, K extends Serializable> {

    @Autowired
    private ReadOnlyRepository<T, K> repository;

    @PersistenceContext
    private EntityManager em;

    /**
     * The entity filter is optional; when the property is missing, nomeFiltro is null and findOne
     * goes straight to the repository.
     */
    @Value("${ralronex.entidadeFilter:#{null}}")
    private String nomeFiltro;

    private final transient Logger log = LoggerFactory.getLogger(getClass());

    public EntityManager getEm() {
        return em;
    }

    public void setEm(EntityManager em) {
        this.em = em;
    }

    public Logger getLog() {
        return log;
    }

    public ReadOnlyRepository<T, K> getRepository() {
        return repository;
    }

    public void setRepository(ReadOnlyRepository<T, K> repository) {
        this.repository = repository;
    }

    /**
     * Busca todos as entidades realizando paginação.
     * @param pageable
     * @return
     */
    public Page<T> findAll(Pageable pageable) {
        return repository.findAll(pageable);
    }

    /**
     * Busca todos as entidades aplicando um filtro e realizando paginação.
     * @param spec
     * @param pageable
     * @return
     */
    public Page<T> findAll(Specification<T> spec, Pageable pageable) {
        return repository.findAll(spec, pageable);
    }

    /**
     * Busca a entidade correspondente ao id <code>id</code>.
     * Com o filtro de entidade habilitado na sessão, a busca passa por ele.
     *
     * @param id
     * @return
     */
    public T findOne(K id) {

        // When the named filter is enabled on the current session, the lookup goes through an RSQL
        // specification so that the filter also restricts it.
        if(Objects.nonNull(nomeFiltro)) {
            Session session = (Session) em.getDelegate();
            if(Objects.nonNull(session.getEnabledFilter(nomeFiltro))) {
                // The id is concatenated into RSQL text, so it is written with its toString form.
                Specification<T> spec =  RsqlUtils.createSpecFrom(em, "id == "+id);
                return repository.findOne(spec).orElse(null);
            }
        }
        return repository.findOne(id);
    }

    public Optional<T> findById(K id) {
        T value = findOne(id);
        return Optional.ofNullable(value);
    }

    /**
     * Busca todas as entidades que atendem ao filtro
     * @return
     */
    public List<T> findAll(Specification<T> spec) {
        return repository.findAll(spec);
    }

    /**
     * Retorna o count das entidades
     * @param rsql
     * @return
     */
    public Long count(String rsql){

        rsql = buildRsqlFilter(rsql);

        if (StringUtils.isBlank(rsql)) {
            // A null specification counts every row.
            return repository.count(null);
        }

        Specification<T> rsqlSpecification = createSpecification(Optional.empty(), rsql);

        return repository.count(rsqlSpecification);
    }

    /**
     * Pesquisa por RSQL
     * @param rsql
     * @param page
     * @return Pagina de objetos encontrados.
     */
    public Page<T> findByRsql(String rsql, Pageable page) {
        return findByRsql(rsql, page, Optional.empty());
    }

    /**
     * Pesquisa por RSQL
     * @param rsql
     * @param page
     * @param mapper
     * @return Pagina de objetos encontrados.
     */
    public Page<T> findByRsql(String rsql, Pageable page, Optional<Mapper> mapper) {
        rsql = buildRsqlFilter(rsql);

        if (StringUtils.isBlank(rsql)) {
            return findAll(page);
        }

        Specification<T> rsqlSpecification = createSpecification(mapper, rsql);

        return findAll(rsqlSpecification, page);
    }

    /**
     * Cria a Specification (spec)
     * @param mapper
     * @param rsql
     */
    public Specification<T> createSpecification(Optional<Mapper> mapper, String rsql) {
        return RsqlUtils.createSpecFrom(em, rsql, mapper);
    }

    /**
     * Constroi o filtro RSQL
     * @param rsqlFromRequest
     * @return
     */
    protected String buildRsqlFilter(String rsqlFromRequest) {
        return RsqlUtils.and(defaultSearchFilter(), rsqlFromRequest);
    }

    /**
     * Coleta o RSQL definido pelo sistema.
     * Este rsql é uma parte sempre aplicada na pesquisa.
     * @return rsql para pesquisa
     */
    public Optional<String> defaultSearchFilter() {
        // em classes específicas que necessitem de um rsql adicional para sua pesquisa
        return Optional.empty();
    }

    @PostConstruct
    public void afterPropertiesSet() {
        Assert.notNull(em, "EntityManager não foi definido.");
    }

}
