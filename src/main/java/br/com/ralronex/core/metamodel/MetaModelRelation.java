/*
 * The four JPA association kinds that MetaModelLoader can record for a field.
 */
package br.com.ralronex.core.metamodel;

public enum MetaModelRelation {
	ONE_TO_MANY, MANY_TO_ONE, ONE_TO_ONE, MANY_TO_MANY
}
