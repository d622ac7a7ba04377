/*
 * Envers revision entity, with one row per revision in revision_schema.revision, numbered from the
 * seqrevision sequence one value at a time. RevisionListenerDefault fills its who/where metadata
 * when the revision starts and then adds one Revchanges per changed entity class. Because of the
 * PERSIST cascade, those change rows are saved with the revision, and the REMOVE cascade deletes
 * them with it. Equality uses only revisionNumber.
 */
package br.com.ralronex.core.jpa.hibernate.envers;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.RevisionEntity;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "revision", schema = "revision_schema")
@RevisionEntity(value = RevisionListenerDefault.class)
@Data
@ToString(exclude = "revchanges")
@EqualsAndHashCode(of = "revisionNumber")
public class Revision {

    @Id
    @RevisionNumber
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seqrevision")
    @SequenceGenerator(name = "seqrevision", sequenceName = "seqrevision", schema = "revision_schema", allocationSize = 1)
    @Column(name = "REVISIONNUMBER")
    private Long revisionNumber;

    @RevisionTimestamp
    @Column(name = "revisiondate")
    private Date revisionDate;

    @Column(name = "USERNAME")
    private String userName;

    @Column(name = "REMOTEIPADDRESS")
    private String remoteIpAddress;

    @Column(name = "ACTIVEVIEW")
    private String activeView;

    private String application;

    @Column(name = "OSUSER")
    private String osUser;

    @Column(name = "OPENEDSCREENS")
    private String openedScreens;

    @Column(name = "NAME")
    private String name;

    @Column(name = "USERID")
    @Length(max = 36)
    private String userId;

    @Column(name = "IMPERSONATOR_ID")
    private String impersonatorId;

    @Column(name = "IMPERSONATOR_USERNAME")
    private String impersonatorUserName;

    @Column(name = "CLIENT_ID")
    private String clientId;

    @Column(name = "CLIENT_HOST")
    private String clientHost;

    @Column(name = "CLIENT_ADDRESS")
    private String clientAddress;

    @Column(name = "REVISION_MESSAGE")
    private String revisionMessage;

    @Column(name = "REALM_NAME")
    private String realmName;

    /**
     * JsonIgnore on both the field and the generated setter keeps the change set out of JSON in
     * either direction.
     */
    @JsonIgnore
    @Setter(onMethod_ = @JsonIgnore)
    @OneToMany(mappedBy = "revision", cascade = { CascadeType.PERSIST, CascadeType.REMOVE })
    private Set<Revchanges> revchanges = new HashSet<>();

    /**
     * Uses the current revisionNumber as each row's rev. Since Revchanges equality includes rev, a
     * repeated entity and event type within this revision adds nothing.
     */
    public void addRevchanges(RevchangesEnversDTO dto) {
        revchanges.add(Revchanges.of(dto, revisionNumber));
    }
}
