/*
 * Holds one DBProperties group per connected system, bound from db.* properties, and checks them
 * as soon as binding finishes through afterPropertiesSet. The ralronex.unico.enabled flag, true by
 * default, decides whether unico and eloarquivo are checked and whether each checked group must
 * share unico's platform and database. Failures surface as an IllegalStateException naming the
 * group, which stops context startup.
 */
package br.com.ralronex.core.config;

import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Recupera as propriedades de banco de dados por um determinado tipo.
 */
@SuppressWarnings("SpringConfigurationProxyMethods")
@ConfigurationProperties(prefix = "db")
@ToString
public class DBConfigProperties implements InitializingBean {

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	@Getter
	private Boolean unicoEnabled;

	@Getter private final DBProperties unico = new DBProperties();
	private final DBProperties unicoserver = new DBProperties();
	@Getter private final DBProperties contabilidade = new DBProperties();
	@Getter private final DBProperties compras = new DBProperties();
	@Getter private final DBProperties aise = new DBProperties();
	@Getter private final DBProperties smt = new DBProperties();
	@Getter private final DBProperties protocolo = new DBProperties();
	@Getter private final DBProperties eloarquivo = new DBProperties();
	@Getter private final DBProperties integracaoiss = new DBProperties();
	@Getter private final DBProperties custos = new DBProperties();
	private final DBProperties folhapagamento = new DBProperties();
	@Getter private final DBProperties orcamento = new DBProperties();
	@Getter private final DBProperties atos = new DBProperties();
	private final DBProperties prestacaocontaspr = new DBProperties();
	private final DBProperties prestacaocontasuniao = new DBProperties();

	@Getter
	@Value("${spring.liquibase.parameters.aud_schema:}")
	private String audSchema;

	public DBConfigProperties() {
		this.log.info("Create DBConfigProperties");
	}

	public DBProperties getUnicoServer() {
		return unicoserver;
	}

	public DBProperties getFolhaPagamento() {
		return folhapagamento;
	}

	public DBProperties getPrestacaoContaPR() {
		return prestacaocontaspr;
	}

	public DBProperties getPrestacaoContaUniao() {
		return prestacaocontasuniao;
	}

	/**
	 * Only unico, eloarquivo, contabilidade, compras, aise, protocolo and smt are checked; the
	 * remaining groups are bound but not validated here.
	 */
	public void validate(){

		if (unicoEnabled){
			internalValidate(unico, "Unico");
			internalValidate(eloarquivo, "EloArquivo");
			internalDBUserValidate(eloarquivo);

		}

		internalValidate(contabilidade, "Contabilidade");
		internalValidate(compras, "Compras");
		internalValidate(aise, "Aise");
		internalValidate(protocolo, "Protocolo");

		// SMT is optional: it is validated only when both host and db are filled in, so a
		// half-filled SMT group is skipped rather than rejected.
		if (StringUtils.isNotBlank(smt.getHost()) && StringUtils.isNotBlank(smt.getDb()))
			internalValidate(smt, "SMT");


	}


	private void internalValidateSamePlatformAndUrl(DBProperties dbProperties, DBProperties dbPropertiesUnico, String name){
		if (!dbProperties.hasSamePlatformAndDatabase(dbPropertiesUnico.getPlatform(), dbPropertiesUnico.getUrl()))
			throw new IllegalStateException(String.format("%s não está no mesmo tipo banco e banco do único", name));
	}

	/**
	 * Wraps any IllegalStateException with the group name, so a Compras failure reads "Compras
	 * inválido: <cause message>" and keeps the original exception as its cause.
	 */
	private void internalValidate(DBProperties dbProperties, String name){

		try {

			dbProperties.validate();

			if (unicoEnabled)
				internalValidateSamePlatformAndUrl(dbProperties, unico, name);


		}catch (IllegalStateException e){
			throw new IllegalStateException(String.format("%s inválido: %s", name, e.getMessage()), e);
		}

	}

	/**
	 * Runs the group's own validate first; then, on the POSTGRES platform only (any case), the
	 * user must equal eloarquivo ignoring case, while other platforms accept any user.
	 */
	private void internalDBUserValidate(DBProperties dbProperties){

		dbProperties.validate();

		if (!dbProperties.getUser().equalsIgnoreCase("eloarquivo") && dbProperties.getPlatform().equalsIgnoreCase("POSTGRES"))
			throw new IllegalStateException("Schema inválido! User difere de 'eloarquivo' ");
	}



	@Override
	public void afterPropertiesSet() {
		this.validate();
	}

	/**
	 * Injected through this setter from ralronex.unico.enabled, defaulting to true when the
	 * property is absent.
	 */
	@Value("${ralronex.unico.enabled:true}")
	public void setUnicoEnabled(Boolean unicoEnabled) {
		this.unicoEnabled = unicoEnabled;
	}

}
