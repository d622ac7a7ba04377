/*
 * JPA entity for the revision_schema.revchanges table, with one row for each entity class changed
 * in an Envers revision. of() builds a row from the listener's RevchangesEnversDTO and a revision
 * number. toDTO() merges the row with its eagerly loaded Revision into a read DTO. Equality covers
 * only rev, entityName and tipoEvento. In a revision's HashSet, two ADD changes to the same entity
 * class in revision 10 therefore collapse into one entry, while an ADD and a MOD of it stay apart.
 */
package br.com.ralronex.core.jpa.hibernate.envers;

import br.com.ralronex.core.dto.RevchangesDTO;
import br.com.ralronex.core.enumerable.log.RevisionTipoEvento;

import java.time.ZoneId;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.GenericGenerator;

@Data
@EqualsAndHashCode(of = {"rev", "entityName", "tipoEvento"})
@AllArgsConstructor
@NoArgsConstructor
@Table(schema="revision_schema", name="revchanges")
@Entity(name="Revchanges")
public class Revchanges implements Change {

    @Id
    @GeneratedValue(generator = "UUID")
    @GenericGenerator(
            name = "UUID",
            strategy = "org.hibernate.id.UUIDGenerator"
    )
    private UUID id;

    @Column(name="rev")
    private Long rev;

    @Column(name="entity_name")
    private String entityName;

    @Column(name="descricao")
    private String descricao;

    @Column(name="table_name")
    private String tableName;

    @Column(name="class_name")
    private String className;
    
    @Column(name="tipo_evento")
    private RevisionTipoEvento tipoEvento;

    // Maps the same "rev" column as the rev field. With insertable and updatable off, only rev
    // writes the column and this association is read-only.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "rev", referencedColumnName = "revisionnumber", insertable = false, updatable = false)
    private Revision revision;

    // Copies every DTO field except id and revision. The id is generated on persist, and the
    // revision number comes from the caller.
    public static Revchanges of(RevchangesEnversDTO dto, Long revNumber) {

        var revchanges = new Revchanges();
        revchanges.setRev(revNumber);
        revchanges.setEntityName(dto.getEntityName());
        revchanges.setDescricao(dto.getDescricao());
        revchanges.setTableName(dto.getTableName());
        revchanges.setClassName(dto.getClassName());
        revchanges.setTipoEvento(dto.getTipoEvento());
        return revchanges;
    }

    // Dereferences the revision and its date without checks, so both must be present, which the
    // eager join normally provides.
    public static RevchangesDTO toDTO(Revchanges revchanges) {
        Revision revision = revchanges.getRevision();

        // Converts the stored Date to a LocalDateTime in the JVM's default time zone, so the same
        // row can show different times on differently configured servers.
        var convertedDate = revision.getRevisionDate()
                .toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();

        // True only for a non-null realm ending in "-externo". For example, "acme-externo" gives
        // true, while "acme" or null gives false.
        boolean isUsuarioExterno = Optional.ofNullable(revision.getRealmName())
                .filter(realmName -> realmName.endsWith("-externo"))
                .isPresent();

        return new RevchangesDTO(
                revchanges.getId(),
                revchanges.getRev(),
                revision.getUserName(),
                convertedDate,
                revision.getRemoteIpAddress(),
                revchanges.getDescricao(),
                revchanges.getTipoEvento(),
                revision.getActiveView(),
                revision.getApplication(),
                revision.getName(),
                revision.getImpersonatorId(),
                revision.getImpersonatorUserName(),
                revision.getClientId(),
                revision.getClientHost(),
                revision.getClientAddress(),
                revchanges.getEntityName(),
                revision.getUserId(),
                revision.getRealmName(),
                isUsuarioExterno
        );
    }
}
