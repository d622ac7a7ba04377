/*
 * Serves the Envers revision history of Pedido by registering a single strategy with
 * AbstractRevisionService, keyed by Pedido's full class name. The strategy filters revisions by
 * the user id stored on the revision, leaves entity data out, and describes each change by its
 * revision type.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.jpa.hibernate.envers.AbstractRevisionService;
import br.com.ralronex.core.jpa.hibernate.envers.EntityRevisionStrategy;

import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.criteria.AuditCriterion;
import org.springframework.stereotype.Service;

@Service
public class PedidoRevisionService extends AbstractRevisionService {

	public PedidoRevisionService(EntityManager em) {
		super(em);
		// The key is the same name PedidoResource passes to getHistorico; Map.of keeps the
		// registration fixed.
		init(Map.of(Pedido.class.getName(), new PedidoRevisionStrategy()));
	}

	static class PedidoRevisionStrategy implements EntityRevisionStrategy<Pedido> {

		@Override
		public Class<Pedido> getEntityClass() {
			return Pedido.class;
		}

		/**
		 * Without a user id, the revisions of no identified user (tokens of this example carry none).
		 */
		@Override
		public AuditCriterion buildUserFilter(UUID userId) {
			// The UUID is compared in its toString form, so the revision's userId property is
			// matched as text.
			return userId == null ? AuditEntity.revisionProperty("userId").isNull()
					: AuditEntity.revisionProperty("userId").eq(userId.toString());
		}

		@Override
		public boolean shouldIncludeEntityData() {
			return false;
		}

		@Override
		public String buildDescription(RevisionType revType, Map<String, Object> entityData, EntityManager em) {
			// Any type other than ADD or MOD, such as DEL, is described as a removal.
			return revType == RevisionType.ADD ? "criou pedido" : revType == RevisionType.MOD ? "atualizou pedido" : "removeu pedido";
		}
	}
}
