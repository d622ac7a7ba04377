/*
 * Read-only repository for Componente entities keyed by a Long id.
 */
package br.com.ralronex.testapp;

import br.com.ralronex.core.repository.support.ReadOnlyRepository;

public interface ComponenteRepository extends ReadOnlyRepository<Componente, Long> {
}
