/*
 * Drives MailServiceImpl against an in-process GreenMail SMTP server on a free local port. Cfg
 * supplies the settings through record accessors that implement MailConfigParamsService. send
 * builds a multipart message with one text attachment and blocks on the returned future. Failures
 * are reported as an unsuccessful MailResultInfo, not as an exception.
 */
package br.com.ralronex.core.mail.impl;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.core.common.dto.MailResultInfo;
import br.com.ralronex.core.mail.MailConfigParamsService;
import com.icegreen.greenmail.util.*;
import java.net.ServerSocket;
import java.util.List;
import org.junit.jupiter.api.Test;

class MailServiceImplTest {

	/**
	 * The components are named like the interface getters, so the generated accessors implement
	 * its methods; SSL and STARTTLS are off so plain SMTP is used.
	 */
	record Cfg(String getHost, int getPort, String getUserName, String getPassword, String getFrom, boolean isSSL, boolean isSTARTTLS) implements MailConfigParamsService {
	}

	/**
	 * Binding port 0 lets the OS pick a free port; the socket is closed before the port number is
	 * returned, so the port is free but not reserved.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static MailResultInfo send(String host, int port, String user, String to) throws Exception {
		// get() waits for the asynchronous send; the test then inspects the result object rather
		// than catching errors.
		return new MailServiceImpl(new Cfg(host, port, user, "pw", "app@r.com", false, false)).sendEmail(MailParams.builder().to(to).subject("Aviso")
				.content("Corpo").multipart(true).attachments(List.of(new AttachmentData("nota.txt", "anexo-1".getBytes(), "text/plain"))).build()).get();
	}

	/** Guards sending a message with an attachment over authenticated SMTP. */
	@Test
	void sendsMessageWithAttachment() throws Exception {
		int port = freePort();
		GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		// Registers the mailbox with login "app" and password "pw", which send uses to
		// authenticate.
		mail.setUser("app@r.com", "app", "pw");
		mail.start();
		try {
			var r = send("127.0.0.1", port, "app", "cli@r.com");
			assertThat(r.isSuccess()).isTrue();
			var msgs = mail.getReceivedMessages();
			assertThat(msgs).hasSize(1);
			assertThat(msgs[0].getSubject()).isEqualTo("Aviso");
			assertThat(GreenMailUtil.getWholeMessage(msgs[0])).contains("To: cli@r.com", "Corpo", "filename=nota.txt", "anexo-1");
		} finally {
			mail.stop();
		}
	}

	/** Guards that bad settings and a refused connection give a failed result. */
	@Test
	void failuresAnswerUnsuccessfulResult() throws Exception {
		// A blank host, port 0, an empty user and an empty recipient must each be named in the one
		// failure message.
		var r = send(" ", 0, "", "");
		assertThat(r.isSuccess()).isFalse();
		assertThat(r.getMessage()).contains("Servidor SMTP", "Usuário SMTP", "Porta SMTP", "destinatário");
		// A fresh free port with no server listening makes the connection fail.
		r = send("127.0.0.1", freePort(), "app", "c@d.com");
		assertThat(r.isSuccess()).isFalse();
		assertThat(r.getMessage()).containsIgnoringCase("connect");
	}
}
