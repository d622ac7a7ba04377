package br.com.ralronex.core.common.dto.log;

/**
 * An entity in a revision and in the revision before it (null when there is none).
 */
public record RevisionCompare(RevisionObject anterior, RevisionObject atual) {
}
