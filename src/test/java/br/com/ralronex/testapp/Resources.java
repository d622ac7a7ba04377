/*
 * REST controllers the tests call. There is a full CRUD product resource that exchanges ProdutoDTO
 * through the converter, plus read-only resources for products and components whose routes all
 * come from ReadOnlyResource. Each CRUD method passes its work to an inherited BaseResourceDTO
 * helper; patch is the only one written out here.
 */
package br.com.ralronex.testapp;

import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.json.update.JsonUpdatePartial;
import br.com.ralronex.core.resource.support.ReadOnlyResource;
import br.com.ralronex.core.web.rest.BaseResourceDTO;

import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

public class Resources {

	@RestController
	@RequestMapping("/api/produtos")
	public static class ProdutoResource extends BaseResourceDTO<Produto, Long, ProdutoDTO> {

		/** Products named ESCONDIDO never come out of this resource's searches. */
		@Override
		protected Optional<String> defaultSearchFilter(HttpServletRequest request) {
			// Written in the same RSQL syntax as the search parameter. It is kept separate from
			// the service's own default filter nome!=OCULTO.
			return Optional.of("nome!=ESCONDIDO");
		}

		@GetMapping("/{id}")
		public ResponseEntity<ProdutoDTO> get(@PathVariable Long id) {
			return findOne(id);
		}

		@PostMapping
		public ResponseEntity<ProdutoDTO> post(@Valid @RequestBody ProdutoDTO dto, Authentication authentication,
				UriComponentsBuilder builder, HttpServletRequest request) {
			// Only post carries @Valid; put and patch take their bodies without it.
			return save(dto, authentication, builder, request);
		}

		@PutMapping("/{id}")
		public ResponseEntity<ProdutoDTO> put(@RequestBody ProdutoDTO dto, @PathVariable Long id, Authentication authentication) {
			return update(dto, id, authentication);
		}

		@DeleteMapping("/{id}")
		public ResponseEntity<Void> delete(@PathVariable Long id) {
			return remove(id);
		}

		@PatchMapping("/{id}")
		public ResponseEntity<ProdutoDTO> patch(@PathVariable Long id, @RequestBody List<JsonUpdatePartial> updates,
				Authentication authentication) {
			// A missing id becomes 404 here, before any update is attempted.
			Produto produto = getService().findOne(id);
			if (produto == null) {
				throw RestException.notFound();
			}
			// A new Produto metamodel is built on every request and passed along with the list of
			// partial updates. The saved entity goes back through the converter, so the 200 body
			// holds only id, name and price.
			return ResponseEntity.ok(getConverter().to(getService().applyPartialUpdateAndSave(produto,
					br.com.ralronex.core.metamodel.loader.MetaModelLoader.newMetaModel(Produto.class), updates, authentication)));
		}
	}

	@RestController
	@RequestMapping("/api/produtos-consulta")
	public static class ProdutoConsultaResource extends ReadOnlyResource<Produto, Long> {
	}

	@RestController
	@RequestMapping("/api/componentes")
	public static class ComponenteResource extends ReadOnlyResource<Componente, Long> {
	}
}
