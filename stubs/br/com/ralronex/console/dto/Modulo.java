/*
 * Stand-in for the console library's module enum, which no registry serves. Its constants are the
 * modules that this library knows from its database settings (DBConfigProperties); a revision's
 * module is its application (spring.application.name).
 */
package br.com.ralronex.console.dto;

public enum Modulo {
	UNICO, CONTABILIDADE, COMPRAS, AISE, SMT, PROTOCOLO, ELOARQUIVO, INTEGRACAOISS, CUSTOS, FOLHAPAGAMENTO,
	ORCAMENTO, ATOS, PRESTACAOCONTASPR, PRESTACAOCONTASUNIAO
}
