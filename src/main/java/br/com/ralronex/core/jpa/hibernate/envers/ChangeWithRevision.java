/*
 * Mutable pair of a Revision and a Change, with accessors and constructor generated by Lombok.
 */
package br.com.ralronex.core.jpa.hibernate.envers;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ChangeWithRevision {

  private Revision revision;

  private Change change;
}
