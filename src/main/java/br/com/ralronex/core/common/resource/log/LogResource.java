/*
 * Read-only REST endpoints over audit history, each passing its path, query and body values to
 * LogService unchanged and wrapping the result in a 200 response, except the model lookup, which
 * may answer 204. A revision is picked by class name and revision number, with the entity id given
 * either as a path string or as a JSON body.
 */
package br.com.ralronex.core.common.resource.log;

import br.com.ralronex.core.common.dto.EntityIdDTO;
import br.com.ralronex.core.common.dto.log.LogSearchFilter;
import br.com.ralronex.core.common.dto.log.RevisionCompare;
import br.com.ralronex.core.common.dto.log.RevisionFieldDTO;
import br.com.ralronex.core.common.dto.log.RevisionObject;
import br.com.ralronex.core.common.service.log.LogService;
import br.com.ralronex.core.dto.RevchangesDTO;
import br.com.ralronex.core.dto.RevisionDiffDTO;
import br.com.ralronex.core.enumerable.log.RevisionTipoEvento;
import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.utils.EloPage;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The base path comes from ralronex.audit.resource and falls back to /api/log; the class-level
 * read-only transaction covers every endpoint, so none of them should write.
 */
@RestController
@RequestMapping("${ralronex.audit.resource:/api/log}")
@Transactional(readOnly = true)
public class LogResource {

	/**
	 * Sole collaborator: every endpoint delegates to it, so the lookup rules live there.
	 */
	private final LogService logService;

	public LogResource(LogService logService) {
		super();
		this.logService = logService;
	}

	/**
	 * search is optional and arrives as null when absent, while Spring builds the Pageable from
	 * the page, size and sort query parameters.
	 */
	@GetMapping("/{classname}")
	public ResponseEntity<Page<RevisionObject>> getLog(@PathVariable("classname") String classname,
			@RequestParam(value = "search", required = false) String search,
			Pageable pageable) {

		return ResponseEntity.ok(this.logService.getLog(classname, search, pageable));
	}

	/**
	 * An empty Optional from the service becomes 204 No Content with no body instead of an error.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	@GetMapping("/{classname}/model")
	public ResponseEntity<MetaModel> getModel(//
			@PathVariable("classname") String classname) {

		return (ResponseEntity) logService.getModel(classname)
				.map(ResponseEntity::ok)
				.orElseGet(()-> ResponseEntity.noContent().build());
	}

	/**
	 * GET variant: the id is a raw path string that the service parses, and the template name
	 * revisonNumber must match the annotation exactly for the value to bind.
	 */
	@GetMapping("/{classname}/{revisonNumber}/{id}")
	public ResponseEntity<RevisionCompare> getCompare(@PathVariable("classname") String classname,
			@PathVariable("revisonNumber") Long revisionNumber,
			@PathVariable("id") String id) {

		return ResponseEntity.ok(this.logService.getCompareWithParsedId(classname, revisionNumber, id));
	}

	/**
	 * POST variant of the same compare, taking the id as an EntityIdDTO body instead of a path
	 * segment.
	 */
	@PostMapping("/{classname}/{revisonNumber}")
	public ResponseEntity<RevisionCompare> getCompare(@PathVariable("classname") String classname,
			@PathVariable("revisonNumber") Long revisionNumber,
			@RequestBody EntityIdDTO entityId) throws JsonProcessingException {

		return ResponseEntity.ok(this.logService.getCompare(classname, revisionNumber, entityId));
	}

	@GetMapping
	public ResponseEntity<EloPage<RevchangesDTO>> findAllRevchanges(@PageableDefault Pageable pageable, @Valid @ModelAttribute LogSearchFilter searchFilter) {
		return ResponseEntity.ok(logService.findAllRevchanges(pageable, searchFilter));
	}

	/**
	 * tipoEvento is required and goes through Spring's conversion to RevisionTipoEvento, so a
	 * missing value or one that fails conversion is rejected before the service is called.
	 */
	@GetMapping("/revisions/{entity}/{rev}")
	public ResponseEntity<List<Map<String, RevisionFieldDTO>>> findRevisionsInRevchange(@PathVariable String entity, @PathVariable Long rev, @RequestParam RevisionTipoEvento tipoEvento) {
		return ResponseEntity.ok(logService.findRevisionsInRevchange(entity, rev, tipoEvento));
	}

	/**
	 * mostrarDetalhes defaults to false when omitted.
	 */
	@PostMapping("/diferencas/{className}/{rev}")
	public ResponseEntity<List<RevisionDiffDTO>> findRevisionDiffs(@PathVariable String className,
			@PathVariable Long rev,
			@RequestParam(value = "mostrarDetalhes", required = false, defaultValue = "false") boolean mostrarDetalhes,
			@RequestBody EntityIdDTO entityId) throws JsonProcessingException {
		return ResponseEntity.ok(logService.findRevisionDiffs(className, rev, mostrarDetalhes, entityId));
	}

}
