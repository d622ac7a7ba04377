/*
 * Holds the settings of one e-mail message as a Lombok bean with getters, setters, constructors
 * and a builder; headers starts as an empty HashMap even when built through the builder, while
 * attachments stays null unless set.
 */
package br.com.ralronex.core.mail.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MailParams {

	private String from;
	private String displayName;
	private String displayEmail;

	private String replyTo;

	private String envelopeFrom;

	private String to;

	private String subject;

	private String content;

	private String encoding;

	private boolean multipart;

	private boolean html;

	@Builder.Default
	private Map<String, String> headers = new HashMap<>();

	private List<AttachmentData> attachments;
}
