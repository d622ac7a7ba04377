/*
 * Registers one revision strategy for products with the shared revision service, keyed by
 * Produto's fully qualified class name. The strategy tells the base service how to filter
 * revisions by the user stored on each revision and how to describe a revision. It also lists
 * which products changed in a given revision.
 */
package br.com.ralronex.testapp;

import br.com.ralronex.core.dto.RevisionDiffDTO;
import br.com.ralronex.core.jpa.hibernate.envers.AbstractRevisionService;
import br.com.ralronex.core.jpa.hibernate.envers.EntityRevisionStrategy;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.criteria.AuditCriterion;
import org.springframework.stereotype.Service;

@Service
public class ProdutoRevisionService extends AbstractRevisionService {

	public ProdutoRevisionService(EntityManager em) {
		super(em);
		// Map.of gives an immutable single-entry map, so this service knows no entity but Produto.
		init(Map.of(Produto.class.getName(), new ProdutoRevisionStrategy()));
	}

	static class ProdutoRevisionStrategy implements EntityRevisionStrategy<Produto> {

		@Override
		public Class<Produto> getEntityClass() {
			return Produto.class;
		}

		@Override
		public AuditCriterion buildUserFilter(UUID userId) {
			// The user id is compared as text, so userId must not be null or toString throws.
			return AuditEntity.revisionProperty("userId").eq(userId.toString());
		}

		@Override
		public boolean shouldIncludeEntityData() {
			return true;
		}

		@Override
		public String buildDescription(RevisionType revType, Map<String, Object> entityData, EntityManager em) {
			// Any type other than ADD, DEL included, reads as an alteration. For example, ADD with
			// nome Mesa gives "criou produto Mesa".
			return (revType == RevisionType.ADD ? "criou produto " : "alterou produto ") + entityData.get("nome");
		}

		@Override
		public boolean supportsDetailedChanges() {
			return true;
		}

		@Override
		@SuppressWarnings("unchecked")
		public List<Produto> getEntitiesAtRevision(UUID userId, Long revision, EntityManager em) {
			return AuditReaderFactory.get(em).createQuery().forEntitiesModifiedAtRevision(Produto.class, revision).getResultList();
		}

		@Override
		public RevisionDiffDTO buildDetailsDiff(Produto entity, EntityManager em) {
			return new RevisionDiffDTO("nome", null, entity.getNome());
		}
	}
}
