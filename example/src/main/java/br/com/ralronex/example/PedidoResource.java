/*
 * REST endpoints for Pedido under /api/pedidos that exchange PedidoDTO. Get, create, replace and
 * delete hand straight to the base class helpers. PATCH loads the entity, applies a list of
 * partial JSON updates through the service and returns the saved result as a DTO. The /historico
 * endpoint pages the audit history from PedidoRevisionService, keyed by Pedido's full class name.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.dto.RevchangesDTO;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.json.update.JsonUpdatePartial;
import br.com.ralronex.core.metamodel.loader.MetaModelLoader;
import br.com.ralronex.core.web.rest.BaseResourceDTO;

import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/api/pedidos")
public class PedidoResource extends BaseResourceDTO<Pedido, Long, PedidoDTO> {

	private final PedidoRevisionService revisionService;

	public PedidoResource(PedidoRevisionService revisionService) {
		this.revisionService = revisionService;
	}

	@GetMapping("/{id}")
	public ResponseEntity<PedidoDTO> get(@PathVariable Long id) {
		return findOne(id);
	}

	@PostMapping
	public ResponseEntity<PedidoDTO> post(@RequestBody PedidoDTO dto, Authentication authentication,
			UriComponentsBuilder builder, HttpServletRequest request) {
		return save(dto, authentication, builder, request);
	}

	@PutMapping("/{id}")
	public ResponseEntity<PedidoDTO> put(@RequestBody PedidoDTO dto, @PathVariable Long id, Authentication authentication) {
		return update(dto, id, authentication);
	}

	@DeleteMapping("/{id}")
	public ResponseEntity<Void> delete(@PathVariable Long id) {
		return remove(id);
	}

	@PatchMapping("/{id}")
	public ResponseEntity<PedidoDTO> patch(@PathVariable Long id, @RequestBody List<JsonUpdatePartial> updates,
			Authentication authentication) {
		// Loads the current entity first, so an unknown id ends in 404 before any update is
		// attempted.
		Pedido pedido = getService().findOne(id);
		if (pedido == null) {
			throw RestException.notFound();
		}
		// A new Pedido metamodel is built on each call and passed along with the updates and the
		// caller; whatever the service returns is converted to the response DTO.
		return ResponseEntity.ok(getConverter().to(getService().applyPartialUpdateAndSave(pedido,
				MetaModelLoader.newMetaModel(Pedido.class), updates, authentication)));
	}

	@GetMapping("/historico")
	public Page<RevchangesDTO> historico(@RequestParam(required = false) UUID userId, Pageable pageable) {
		// userId is optional and is passed on as null when absent; Pedido's strategy turns a null
		// id into a filter for revisions with no userId. The class name must match the key
		// registered in PedidoRevisionService.
		return revisionService.getHistorico(userId, Pedido.class.getName(), pageable);
	}
}
