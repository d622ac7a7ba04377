/*
 * Tells whether a save created a new record or updated an existing one.
 */
package br.com.ralronex.core.service.support;

public enum CrudSavingStatus {
	CREATED, UPDATED
}
