package br.com.ralronex.core.jpa.hibernate.envers;

import br.com.ralronex.core.dto.RevisionDiffDTO;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.criteria.AuditCriterion;

/**
 * Interface que define a estratégia de pesquisa de revisões para uma entidade auditada.
 *
 * <p>Cada entidade que suporta auditoria com Envers deve implementar esta interface para definir
 * como suas revisões serão pesquisadas e exibidas.
 *
 * <p><b>Exemplo de implementação:</b>
 *
 * <pre>
 * public class PessoaRevisionStrategy implements EntityRevisionStrategy&lt;Pessoa&gt; {
 *   &#064;Override
 *   public Class<Pessoa> getEntityClass() {
 *     return Pessoa.class;
 *   }
 *
 *   &#064;Override
 *   public AuditCriterion buildUserFilter(UUID userId) {
 *     return AuditEntity.revisionProperty("userId").eq(userId.toString());
 *   }
 *
 *   &#064;Override
 *   public boolean shouldIncludeEntityData() {
 *     return false;
 *   }
 *
 *   &#064;Override
 *   public String buildDescription(RevisionType revType, Map<String, Object> entityData,
 *       EntityManager em) {
 *     return revType == RevisionType.ADD ? "criou pessoa" :
 *            revType == RevisionType.MOD ? "atualizou pessoa" : "removeu pessoa";
 *   }
 *
 *   &#064;Override
 *   public boolean supportsDetailedChanges() {
 *     return true;
 *   }
 * }
 * </pre>
 *
 * @param <T> o tipo da entidade auditada
 * @see AbstractRevisionService
 * @see br.com.ralronex.core.dto.RevchangesDTO
 */
public interface EntityRevisionStrategy<T> {

  Class<T> getEntityClass();

  AuditCriterion buildUserFilter(UUID userId);

  boolean shouldIncludeEntityData();

  String buildDescription(
      RevisionType revisionType, Map<String, Object> entityData, EntityManager em);

  /**
   * Obtém as entidades no estado em que estavam na revisão informada.
   *
   * @param userId id do usuário para filtrar as alterações
   * @param revision número da revisão para obter o estado da entidade
   * @param em EntityManager para realizar queries se necessário
   * @return lista das entidades na revisão informada
   */
  default List<T> getEntitiesAtRevision(UUID userId, Long revision, EntityManager em) {
    // The default yields no entities, so detailed changes come back as an empty list unless this
    // is overridden.
    return Collections.emptyList();
  }

  /**
   * Calcula o diff entre uma entidade em uma revisão específica e comparando com todas as outras
   * revisões dessa entidade.
   *
   * @param entity entidade na revisão informada
   * @param em EntityManager para realizar comparações se necessário
   * @return diff detalhado da entidade nessa revisão ou null se não há alterações
   */
  default RevisionDiffDTO buildDetailsDiff(T entity, EntityManager em) {
    // Returning null marks an entity with no changes; buildDetailedChangesFromEntities drops
    // these.
    return null;
  }

  /**
   * Leave this false unless getEntitiesAtRevision and buildDetailsDiff are overridden, since the
   * defaults always yield an empty result.
   */
  default boolean supportsDetailedChanges() {
    return false;
  }

  /**
   * Obtem a lista de alterações detalhadas da entidade na revisão
   *
   * @param userId id do usuário para filtrar as alterações
   * @param revision revisão para obter os detalhes
   * @param em EntityManager
   * @return lista de alterações detalhadas
   */
  default List<RevisionDiffDTO> buildDetailedChangesFromEntities(
      UUID userId, Long revision, EntityManager em) {
    List<T> entities = getEntitiesAtRevision(userId, revision, em);

    // Nulls are filtered out before sorting because the comparator would fail on them. A null
    // field() also breaks the sort, and the result is ordered by field name, not by revision.
    return entities.stream()
        .map(entity -> buildDetailsDiff(entity, em))
        .filter(Objects::nonNull)
        .sorted(Comparator.comparing(RevisionDiffDTO::field))
        .toList();
  }
}
