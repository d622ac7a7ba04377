/*
 * Collects the criteria for searching audit log entries. A start and end date are required and are
 * bound from ISO yyyy-MM-dd request values. Module, user, table, revision and event type filters
 * are optional, and each field is labelled through Caption.
 */
package br.com.ralronex.core.common.dto.log;

import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.core.enumerable.log.RevisionTipoEvento;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.time.LocalDate;

import javax.validation.constraints.NotNull;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * NotNull takes effect only when the filter is validated; the other components may be null.
 */
public record LogSearchFilter(@NotNull @Caption("Data Início") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dataInicio,
                              @NotNull @Caption("Data Fim") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dataFim,
                              @Caption("Módulo") Modulo modulo,
                              @Caption("Usuário") String usuario,
                              @Caption("Tabela") String tabela,
                              @Caption("Revisão") Long revisao,
                              @Caption("Tipo Evento") RevisionTipoEvento tipoEvento) {
}
