package br.com.ralronex.core.dto;

/**
 * A field whose value changed in a revision: the value before it and the value in it.
 */
public record RevisionDiffDTO(String field, Object valorAnterior, Object valorAtual) {
}
