/*
 * Sends one email described by MailParams and gives its outcome as a Future of MailResultInfo.
 */
package br.com.ralronex.core.mail;

import br.com.ralronex.core.common.dto.MailResultInfo;
import br.com.ralronex.core.mail.impl.MailParams;

import java.util.concurrent.Future;

public interface MailService {

	Future<MailResultInfo> sendEmail(MailParams mailParams);
}
