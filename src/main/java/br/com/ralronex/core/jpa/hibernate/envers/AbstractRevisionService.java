package br.com.ralronex.core.jpa.hibernate.envers;

import br.com.ralronex.core.dto.RevchangesDTO;
import br.com.ralronex.core.dto.RevisionDiffDTO;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.AuditQuery;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serviço abstrato para pesquisa de histórico de alterações de entidades auditadas.
 *
 * <p>Este serviço fornece uma base genérica para pesquisar revisions (alterações) de qualquer
 * entidade que possua auditoria Envers. A pesquisa é baseada em estratégias específicas definidas
 * por cada entidade através da interface {@link EntityRevisionStrategy}.
 *
 * <p>Principais funcionalidades:
 *
 * <ul>
 *   <li>Pesquisa histórico paginado de revisions para uma entidade específica
 *   <li>Suporte a diferentes tipos de entidades através de estratégias
 *   <li>Filtragem por usuário específico
 *   <li>Projeção de campos de revisão padronizados
 * </ul>
 *
 * <p><b>Como usar:</b>
 *
 * <ol>
 *   <li>Crie uma classe que estenda esta classe abstrata
 *   <li>Inicialize as estratégias no construtor chamando {@code init}
 *   <li>Cada estratégia deve implementar {@link EntityRevisionStrategy}
 * </ol>
 *
 * <p><b>Exemplo:</b>
 *
 * <pre>
 * &#064;Service
 * public class EstudanteRevisionService extends AbstractRevisionService {
 *
 *   public EstudanteRevisionService(EntityManager em) {
 *     super(em);
 *     init(Map.of(Estudante.class.getName(), new EstudanteRevisionStrategy()));
 *   }
 * }
 * </pre>
 *
 * @see EntityRevisionStrategy
 * @see RevchangesDTO
 */
@RequiredArgsConstructor
@Transactional(readOnly = true)
public abstract class AbstractRevisionService {

  protected final EntityManager em;

  private Map<String, EntityRevisionStrategy<?>> strategies;

  /**
   * Subclasses must call this, usually in their constructor, before any lookup. The map is stored
   * as given, not copied.
   */
  protected void init(Map<String, EntityRevisionStrategy<?>> strategies) {
    this.strategies = strategies;
  }

  /**
   * Busca o histórico de alterações de uma entidade específica, filtrado por usuário.
   *
   * @param userId ID do usuário para filtrar as revisions
   * @param className nome completo da classe da entidade auditada
   * @param pageable configuração de paginação
   * @return página com as revisions encontradas
   */
  public Page<RevchangesDTO> getHistorico(UUID userId, String className, Pageable pageable) {
    EntityRevisionStrategy<?> strategy = getStrategy(className);
    AuditReader reader = AuditReaderFactory.get(em);

    AuditQuery query = buildAuditQuery(reader, userId, strategy);
    addStandardProjections(query, strategy);
    applyPagination(query, pageable);

    List<Object[]> results = query.getResultList();

    List<RevchangesDTO> dtos =
        results.stream().map(row -> mapToRevchangesDTO(row, strategy)).toList();

    // Runs a second query with the same user filter and no paging, so the total counts every
    // matching revision, not only this page.
    long total = getTotalCount(reader, userId, strategy);

    return new PageImpl<>(dtos, pageable, total);
  }

  /**
   * Obtém as alterações detalhadas realizadas em uma determinada revisão.
   *
   * <p>Este método só funciona para entidades cuja estratégia suporta alterações detalhadas
   * (supportsDetailedChanges() retorna true).
   *
   * @param userId ID do usuário para filtrar as revisions
   * @param className nome completo da classe da entidade auditada
   * @param revision número da revisão para obter detalhes
   * @return lista de diferenças detalhadas da revisão
   * @throws IllegalStateException se a entidade não suporta alterações detalhadas
   */
  public List<RevisionDiffDTO> getAlteracoesFromRevision(
      UUID userId, String className, Long revision) {
    EntityRevisionStrategy<?> strategy = getStrategy(className);

    // Rejected before any query runs, so strategies that keep the default false never reach
    // buildDetailedChangesFromEntities.
    if (!strategy.supportsDetailedChanges()) {
      throw new IllegalStateException(
          "A classe " + className + " não tem suporte à pesquisa de alterações detalhadas.");
    }

    return strategy.buildDetailedChangesFromEntities(userId, revision, em);
  }

  protected AuditQuery buildAuditQuery(
      AuditReader reader, UUID userId, EntityRevisionStrategy<?> strategy) {
    return reader
        .createQuery()
        .forRevisionsOfEntity(strategy.getEntityClass(), false, true)
        .add(strategy.buildUserFilter(userId));
  }

  protected void addStandardProjections(AuditQuery query, EntityRevisionStrategy<?> strategy) {
    query
        .addProjection(AuditEntity.revisionNumber().distinct())
        .addProjection(AuditEntity.revisionType())
        .addProjection(AuditEntity.revisionProperty("revisionDate"))
        .addProjection(AuditEntity.revisionProperty("userName"))
        .addProjection(AuditEntity.revisionProperty("remoteIpAddress"))
        .addProjection(AuditEntity.revisionProperty("application"))
        .addProjection(AuditEntity.revisionProperty("activeView"))
        .addProjection(AuditEntity.revisionProperty("realmName"))
        .addProjection(AuditEntity.revisionProperty("name"))
        .addProjection(AuditEntity.revisionProperty("userId"))
        .addProjection(AuditEntity.revisionProperty("impersonatorId"))
        .addProjection(AuditEntity.revisionProperty("impersonatorUserName"))
        .addProjection(AuditEntity.revisionProperty("clientId"))
        .addProjection(AuditEntity.revisionProperty("clientHost"))
        .addProjection(AuditEntity.revisionProperty("clientAddress"))
        .addOrder(AuditEntity.revisionNumber().desc());

    if (strategy.shouldIncludeEntityData()) {
      query.addProjection(AuditEntity.selectEntity(false));
    }
  }

  protected RevchangesDTO mapToRevchangesDTO(Object[] row, EntityRevisionStrategy<?> strategy) {
    // Column positions follow the projection order in addStandardProjections; adding, removing or
    // reordering a projection there must be mirrored here. The revision number goes through Number
    // because the driver may return Integer or Long.
    Long revisionNumber = ((Number) row[0]).longValue();
    RevisionType revType = (RevisionType) row[1];
    Date revisionDate = (Date) row[2];
    String username = (String) row[3];
    String remoteIpAddress = (String) row[4];
    String application = (String) row[5];
    String activeView = (String) row[6];
    String realmName = (String) row[7];
    String name = (String) row[8];
    String revisionUserId = (String) row[9];
    String impersonatorId = (String) row[10];
    String impersonatorUsername = (String) row[11];
    String clientId = (String) row[12];
    String clientHost = (String) row[13];
    String clientAddress = (String) row[14];

    // Index 15 exists only when addStandardProjections added the entity projection, so both checks
    // must read the same shouldIncludeEntityData value.
    Map<String, Object> entityData =
        strategy.shouldIncludeEntityData() ? extractEntity(row[15]) : Map.of();

    // Converts in the JVM default zone, so the same revision shows a different local time on
    // servers with different zones.
    LocalDateTime convertedDate =
        revisionDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();

    return new RevchangesDTO(
        null,
        revisionNumber,
        username,
        convertedDate,
        remoteIpAddress,
        strategy.getEntityClass().getName(),
        TipoEventoConverter.fromRevisionType(revType),
        activeView,
        application,
        name,
        impersonatorId,
        impersonatorUsername,
        clientId,
        clientHost,
        clientAddress,
        strategy.getEntityClass().getName(),
        revisionUserId,
        realmName,
        false,
        Map.of("descricao", strategy.buildDescription(revType, entityData, em)));
  }

  protected EntityRevisionStrategy<?> getStrategy(String className) {
    // Keys are fully qualified class names, such as Class.getName(). A lookup before init has run
    // throws NullPointerException instead of this message.
    EntityRevisionStrategy<?> strategy = strategies.get(className);
    if (strategy == null) {
      throw new IllegalStateException(
          "Não foi encontrada nenhuma implementação de pesquisa de histórico para a classe "
              + className);
    }
    return strategy;
  }

  protected void applyPagination(AuditQuery query, Pageable pageable) {
    // The offset is narrowed to int; an offset past Integer.MAX_VALUE overflows.
    query.setFirstResult((int) pageable.getOffset()).setMaxResults(pageable.getPageSize());
  }

  protected long getTotalCount(
      AuditReader reader, UUID userId, EntityRevisionStrategy<?> strategy) {
    // countDistinct matches the distinct revision number in the main query, so one revision
    // touching several rows counts once and the total agrees with the paged rows.
    return (Long)
        buildAuditQuery(reader, userId, strategy)
            .addProjection(AuditEntity.revisionNumber().countDistinct())
            .getSingleResult();
  }

  protected Map<String, Object> extractEntity(Object entityData) {
    // Anything that is not a Map, including null, turns into an empty immutable map, so
    // buildDescription never receives null.
    if (entityData instanceof Map) {
      return (Map<String, Object>) entityData;
    }
    return Map.of();
  }
}
