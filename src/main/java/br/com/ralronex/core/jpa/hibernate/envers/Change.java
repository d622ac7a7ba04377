package br.com.ralronex.core.jpa.hibernate.envers;

/**
 * A change recorded in a revision: one Revchanges row per changed entity.
 */
public interface Change {
}
