/*
 * Plain carrier that RevisionListenerDefault.entityChanged fills for each changed entity and that
 * Revchanges.of copies into a persistent row. Its id, rev and revision fields are not read there.
 */
package br.com.ralronex.core.jpa.hibernate.envers;

import br.com.ralronex.core.enumerable.log.RevisionTipoEvento;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class RevchangesEnversDTO {

    private UUID id;

    private Long rev;

    private String entityName;

    private String descricao;

    private String tableName;

    private String className;
    
    private RevisionTipoEvento tipoEvento;

    private Revision revision;
}
