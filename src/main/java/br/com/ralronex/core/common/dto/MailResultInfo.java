package br.com.ralronex.core.common.dto;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

/**
 * What a sending tried: the server settings, the addresses, and whether it succeeded and why.
 */
@Data
@Builder
public class MailResultInfo {
	private String server;
	private int port;
	private String user;
	/**
	 * Left out of toString so that logging a result does not print the password.
	 */
	@ToString.Exclude
	private String password;
	private boolean starttls;
	private boolean ssl;
	private String to;
	private String from;
	private String message;
	private boolean success;
}
