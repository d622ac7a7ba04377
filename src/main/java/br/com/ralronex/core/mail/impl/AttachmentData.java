/*
 * Holds one mail attachment: its file name, raw bytes and content type, built by the Lombok
 * builder or constructors.
 */
package br.com.ralronex.core.mail.impl;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AttachmentData {
	private String fileName;
	private byte[] content;
	private String contentType;
}
