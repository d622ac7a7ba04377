package br.com.ralronex.core.mail;

/**
 * The SMTP settings that MailServiceImpl reads; the application hands one in.
 */
public interface MailConfigParamsService {

	String getHost();

	int getPort();

	String getUserName();

	String getPassword();

	String getFrom();

	/**
	 * These are two separate flags, and this interface does not make them exclusive.
	 */
	boolean isSSL();

	boolean isSTARTTLS();
}
