/*
 * Envers revision listener that fills a new Revision with request, header, token and security
 * metadata, then records every changed entity on it. newRevision first sets the remote IP and a
 * SYSTEM user. It then copies header and token values and finally applies the authenticated user,
 * which overrides SYSTEM. entityChanged runs per changed entity and appends a Revchanges built
 * from the class's caption, table name and event type. Table names fall back to the optional
 * physical naming strategy, or to a lowercased class name without one.
 */
package br.com.ralronex.core.jpa.hibernate.envers;

import br.com.ralronex.core.context.HeaderContextHolder;
import br.com.ralronex.core.enumerable.log.RevisionTipoEvento;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.core.utils.SecurityUtils;
import br.com.ralronex.core.utils.TokenReaderUtils;
import br.com.ralronex.core.web.request.ContextHolder;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.Table;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.PhysicalNamingStrategy;
import org.hibernate.envers.EntityTrackingRevisionListener;
import org.hibernate.envers.RevisionType;
import org.keycloak.KeycloakPrincipal;
import org.springframework.core.env.Environment;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Slf4j
public class RevisionListenerDefault implements EntityTrackingRevisionListener {

	private final Optional<PhysicalNamingStrategy> physicalNamingStrategy;

	private final Environment environment;

	private static final String LOCALUSER = "SYSTEM";
	private static final String LOCALHOST = "LOCALHOST";
	private static final String REFERER = "referer";

    public static final String REVISION_MESSAGE = "REVISION_MESSAGE";

	public RevisionListenerDefault(Optional<PhysicalNamingStrategy> physicalNamingStrategy,
			final Environment environment) {
		this.physicalNamingStrategy = physicalNamingStrategy;
		this.environment = environment;
	}

	@Override
	public void newRevision(Object revisionEntity) {
		// The cast relies on Revision being the declared @RevisionEntity for this listener.
		final Revision revision = (Revision) revisionEntity;

		revision.setRemoteIpAddress(getRemoteIpAddress());
		// The SYSTEM default remains only when handleAuthorization finds no authentication,
		// because that call runs afterwards and overwrites it.
		revision.setUserName(LOCALUSER);

		useContextValues(revision);
		handleAuthorization(revision);
	}

	private static void handleAuthorization(Revision revision) {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null) {
			revision.setUserId(Optional.ofNullable(SecurityUtils.getUserId())
					.map(Object::toString)
					.orElse(null));

			revision.setName(SecurityUtils.getNomeUsuario());

			// With a CLIENT_ID header the user name gets that client appended. For example, user
			// "u1" with client "c1" becomes "u1@c1".
			if(ContextHolder.getHeaderValueStr("CLIENT_ID") != null) {
				revision.setUserName(String.format("%s@%s", SecurityUtils.getUsername(),  ContextHolder.getHeaderValueStr("CLIENT_ID")));
			} else {
				revision.setUserName(SecurityUtils.getUsername());
			}

			// The realm is set only for Keycloak principals. Any other principal leaves it null,
			// so Revchanges.toDTO reports the user as not external.
			if (authentication.getPrincipal() instanceof KeycloakPrincipal<?> principal) {
				revision.setRealmName(principal.getKeycloakSecurityContext().getRealm());
			}
		}
	}

	private void useContextValues(Revision revision) {
		log.debug("ContextHolder has values: {}", ContextHolder.hasHeadersValue());

		if (ContextHolder.hasHeadersValue()) {
			// When ACTIVE_VIEW is blank, the referer header is used instead.
			revision.setActiveView(StringUtils.defaultIfBlank(
                    ContextHolder.getHeaderValueStr("ACTIVE_VIEW"),
                    ContextHolder.getHeaderValueStr(REFERER))
			);
			// Stores an empty string when spring.application.name is not configured.
			revision.setApplication(environment.getProperty("spring.application.name", ""));
			revision.setOpenedScreens(ContextHolder.getHeaderValueStr("OPENED_SCREENS"));
			revision.setOsUser(ContextHolder.getHeaderValueStr("OSUSER"));

            // Blank messages are skipped, so the field stays at its previous value instead of
            // becoming empty.
            if(StringUtils.isNotBlank(ContextHolder.getHeaderValueStr(REVISION_MESSAGE))) {
                revision.setRevisionMessage(ContextHolder.getHeaderValueStr(REVISION_MESSAGE));
            }
		}

		// Token claims are read whether or not header values exist.
		revision.setImpersonatorId(TokenReaderUtils.getStringFromMapClaim("impersonator", "id"));
		revision.setImpersonatorUserName(TokenReaderUtils.getStringFromMapClaim("impersonator", "username"));
		revision.setClientHost(TokenReaderUtils.getStringClaimForServiceAccount("clientHost"));
		revision.setClientAddress(TokenReaderUtils.getStringClaimForServiceAccount("clientAddress"));

		// The "client_id" claim wins. "clientId" is used only when the first is blank.
		String clientId = StringUtils.firstNonBlank(
			TokenReaderUtils.getStringClaimForServiceAccount("client_id"),
			TokenReaderUtils.getStringClaimForServiceAccount("clientId")
		);
		revision.setClientId(clientId);
	}

	private String getRemoteIpAddress() {
		// Precedence runs from the REMOTE_IP header, to the header context address, to the servlet
		// request address, and finally to the literal LOCALHOST when all of these are blank.
		return StringUtils.firstNonBlank(
				ContextHolder.getHeaderValueStr("REMOTE_IP"),
				HeaderContextHolder.getRemoteAddress(),
				getRemoteIpFromRequest(),
				LOCALHOST);
	}

	private String getRemoteIpFromRequest() {
		final RequestAttributes request = RequestContextHolder.getRequestAttributes();
		// Outside a servlet request this returns an empty string, which firstNonBlank skips.
		if (Objects.nonNull(request) && request instanceof ServletRequestAttributes servletRequest) {
			return servletRequest.getRequest().getRemoteAddr();
		}
		return "";
	}

	@Override
	public void entityChanged(final Class entityClass, final String entityName, final Serializable entityId, final RevisionType revisionType, final Object revisionEntity) {
		final String className = entityClass.getName();
		final String simpleClassName = entityClass.getSimpleName();
		final RevchangesEnversDTO revchangesEnvers = new RevchangesEnversDTO();

		revchangesEnvers.setEntityName(simpleClassName);
		// Uses the @Caption value when present, or the simple class name otherwise.
		revchangesEnvers.setDescricao(extractCaption(entityClass, simpleClassName));
		revchangesEnvers.setTableName(extractTableName(entityClass, simpleClassName));
		revchangesEnvers.setClassName(className);
		revchangesEnvers.setTipoEvento(fromRevisionType(revisionType));

		final Revision revision = (Revision) revisionEntity;
		revision.addRevchanges(revchangesEnvers);
	}

	private String extractCaption(final Class<?> entityClass, final String defaultCaption) {
		return Optional.ofNullable(entityClass.getAnnotation(Caption.class))
				.map(Caption::value)
				.orElse(defaultCaption);
	}

	private String extractTableName(final Class<?> entityClass, final String defaultTableName) {
		// An explicit @Table name is used as written. Without @Table, the name is derived from the
		// simple class name.
		return Optional.ofNullable(entityClass.getAnnotation(Table.class))
		.map(Table::name)
		.orElseGet(() -> physicalNamingStrategyToTableName(defaultTableName));
	}

	private String physicalNamingStrategyToTableName(final String defaultTableName) {
		// The naming strategy is called with a null JDBC environment. Without a strategy, the name
		// is just lowercased, so "ItemPedido" becomes "itempedido".
		return physicalNamingStrategy
				.map((strategy) -> strategy.toPhysicalTableName(Identifier.toIdentifier(defaultTableName), null).getText())
				.orElse(defaultTableName.toLowerCase());
	}


	private RevisionTipoEvento fromRevisionType(RevisionType revisionType) {
		// Exhaustive over the three Envers revision types, mapping add, modify and delete to the
		// local event enum.
		return switch (revisionType) {
			case ADD -> RevisionTipoEvento.ADICAO;
			case MOD -> RevisionTipoEvento.EDICAO;
			case DEL -> RevisionTipoEvento.REMOCAO;
		};
	}
}
