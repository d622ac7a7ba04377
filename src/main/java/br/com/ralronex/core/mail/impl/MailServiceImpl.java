/*
 * Sends one email over SMTP on an async executor, building a new JavaMailSenderImpl from
 * MailConfigParamsService and a MimeMessagePreparator from MailParams on each call. Sender
 * addresses are resolved first and captured by the preparator, which runs only when send is
 * called. A MailResultInfo copy of the connection settings is checked by configIsOk before
 * sending. Validation failures and MailExceptions come back as an unsuccessful result inside a
 * completed Future rather than being thrown.
 */
package br.com.ralronex.core.mail.impl;

import br.com.ralronex.core.common.dto.MailResultInfo;
import br.com.ralronex.core.mail.MailConfigParamsService;
import br.com.ralronex.core.mail.MailService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.MailException;
import org.springframework.mail.MailPreparationException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;

public class MailServiceImpl implements MailService {

    private final Logger log = LoggerFactory.getLogger(MailServiceImpl.class);

    private final MailConfigParamsService mailConfigParams;

    @Autowired
    public MailServiceImpl(MailConfigParamsService mailConfigParams) {
        super();
        this.mailConfigParams = mailConfigParams;
    }

    /**
     * Appends one line for each missing setting and returns true only if none were appended. On
     * failure it overwrites the message and leaves the success flag unset. A port of zero or below
     * counts as missing, so a blank server with port 0 yields two lines.
     */
    private boolean configIsOk(MailResultInfo mailResultInfo) {
        StringBuilder validationResult = new StringBuilder();
        if (StringUtils.isBlank(mailResultInfo.getServer())) {
            validationResult.append("Servidor SMTP não foi informado. \n");
        }

        if (StringUtils.isBlank(mailResultInfo.getUser())) {
            validationResult.append("Usuário SMTP não foi informado. \n");
        }

        if (mailResultInfo.getPort() <= 0) {
            validationResult.append("Porta SMTP não foi informada. \n");
        }

        if (StringUtils.isBlank(mailResultInfo.getTo())) {
            validationResult.append("Email do destinatário não foi informado. \n");
        }

        String result = validationResult.toString();
        if (!result.isEmpty()) {
            mailResultInfo.setMessage(result);
        }

        return result.isEmpty();
    }

    @Async
    @Override
    public Future<MailResultInfo> sendEmail(MailParams mailParams) {

        // Fallback order is the request's from, then the configured from, then the configured user
        // name. For example, with both from values blank and user name "x", From becomes "x". If
        // all three are blank, firstNonBlank returns null.
        String from = StringUtils.firstNonBlank(mailParams.getFrom(), mailConfigParams.getFrom(),
                mailConfigParams.getUserName());

        // Endereço usado como Envelope From (remetente SMTP e Sender da mensagem)
        String envelopeFrom = StringUtils.firstNonBlank(mailParams.getEnvelopeFrom(), mailConfigParams.getFrom());

        log.debug("Send e-mail to '{}' from '{}' with envelope from '{}'", mailParams.getTo(), from, envelopeFrom);

        // bulding the mail preparator
        MimeMessagePreparator messagePreparator = mimeMessage -> {

            MimeMessageHelper messageHelper = new MimeMessageHelper(mimeMessage, mailParams.isMultipart(),
                    mailParams.getEncoding());

            // A display email replaces the resolved from address. A display name on its own is
            // paired with the resolved from address instead.
            if (StringUtils.isNotBlank(mailParams.getDisplayEmail())
                    && StringUtils.isNotBlank(mailParams.getDisplayName())) {
                messageHelper.setFrom(mailParams.getDisplayEmail(), mailParams.getDisplayName());
            } else {
                if (StringUtils.isNotBlank(mailParams.getDisplayEmail())) {
                    messageHelper.setFrom(mailParams.getDisplayEmail());
                } else if (StringUtils.isNotBlank(mailParams.getDisplayName())) {
                    messageHelper.setFrom(from, mailParams.getDisplayName());
                } else {
                    messageHelper.setFrom(from);
                }
            }

            // An unparsable recipient rethrows from buildToAddress, which aborts the whole send.
            // The send call then reports it as a MailException.
            messageHelper.setTo(buildToAddress(mailParams));

            messageHelper.setSubject(mailParams.getSubject());

            messageHelper.setText(mailParams.getContent(), mailParams.isHtml());
            // Adiciona Anexos
            if (Objects.nonNull(mailParams.getAttachments())) {
                // The first attachment that cannot be added aborts the message, so nothing is sent
                // with a partial set of attachments.
                mailParams.getAttachments().forEach(anexo -> {
                    try {
                        messageHelper.addAttachment(anexo.getFileName(),
                                new ByteArrayResource(anexo.getContent()),
                                anexo.getContentType());

                    } catch (MessagingException e) {
                        log.error("Erro ao adicionar anexo: {}", anexo.getFileName(), e);
                        throw new MailPreparationException("Erro ao adicionar anexo: " + anexo.getFileName(), e);
                    }
                });
            }

            if (StringUtils.isNotBlank(mailParams.getReplyTo())) {
                messageHelper.setReplyTo(mailParams.getReplyTo());
            }

            // The Sender header takes the envelope address, independent of the visible From
            // header.
            if (StringUtils.isNotBlank(envelopeFrom)) {
                mimeMessage.setSender(new InternetAddress(envelopeFrom));
            }

            if (Objects.nonNull(mailParams.getHeaders())) {
                for (Map.Entry<String, String> entry : mailParams.getHeaders().entrySet()) {
                    // Custom headers are applied last, so setHeader replaces any header of the
                    // same name set above, such as Subject or Reply-To.
                    mimeMessage.setHeader(entry.getKey(), entry.getValue());
                }
            }

        };

        // building the java mail sender
        JavaMailSenderImpl javaMailSender = new JavaMailSenderImpl();
        // A fresh sender is built from the current configuration on every call, so configuration
        // changes take effect on the next email.
        javaMailSender.setHost(mailConfigParams.getHost());
        javaMailSender.setPort(mailConfigParams.getPort());
        javaMailSender.setUsername(mailConfigParams.getUserName());
        javaMailSender.setPassword(mailConfigParams.getPassword());

        // enabling authentication
        javaMailSender.getJavaMailProperties().setProperty("mail.smtp.auth", "true");

        // configuring SSL for javaMailSender
        javaMailSender.getJavaMailProperties().setProperty("mail.smtp.ssl.enable",
                booleanToString(mailConfigParams.isSSL()));

        // configuring STARTTLS for javaMailSender
        javaMailSender.getJavaMailProperties().setProperty("mail.smtp.starttls.enable",
                booleanToString(mailConfigParams.isSTARTTLS()));

        // mail.smtp.from sets the SMTP MAIL FROM address, which receives bounces. When it is not
        // set, JavaMail falls back to the message's own addresses.
        if (StringUtils.isNotBlank(envelopeFrom)) {
            javaMailSender.getJavaMailProperties().setProperty("mail.smtp.from", envelopeFrom);
        }

        // booleanToString always stores "true" or "false", so reading the starttls and ssl
        // properties back cannot yield null.
        MailResultInfo mailResultInfo = MailResultInfo.builder()
                .server(javaMailSender.getHost())
                .port(javaMailSender.getPort())
                .user(javaMailSender.getUsername())
                .password(javaMailSender.getPassword())
                .starttls(javaMailSender.getJavaMailProperties().getProperty("mail.smtp.starttls.enable")
                        .equals("true"))
                .ssl(javaMailSender.getJavaMailProperties().getProperty("mail.smtp.ssl.enable").equals("true"))
                .to(mailParams.getTo())
                .from(from)
                .message("")
                .build();

        // The check runs after the preparator is built but before any connection is made. The
        // result returns with its success flag left as the builder default.
        if (!configIsOk(mailResultInfo)) {
            return new AsyncResult<>(mailResultInfo);
        }

        try {
            // sending the mail
            javaMailSender.send(messagePreparator);
            mailResultInfo.setSuccess(true);
            mailResultInfo.setMessage("E-mail enviado com sucesso.");
            // The Future is already complete when returned, and the @Async proxy hands its value
            // to the caller.
            return new AsyncResult<>(mailResultInfo);
        } catch (MailException e) {
            // MailPreparationException and parse errors raised inside the preparator are
            // MailExceptions too, so they end up here.
            mailResultInfo.setSuccess(false);
            mailResultInfo.setMessage(e.getMessage());
            log.error(mailResultInfo.toString());
            return new AsyncResult<>(mailResultInfo);
        }
    }

    private InternetAddress[] buildToAddress(MailParams mailParams) throws AddressException {

        if (mailParams.getTo().isBlank()) {
            return new InternetAddress[] {};
        }

        List<InternetAddress> toAddresses = new ArrayList<>();
        List<String> emails = List.of(mailParams.getTo().split(","));
        for (String email : emails) {
            try {
                toAddresses.add(InternetAddress.parse(email)[0]);
            } catch (AddressException e) {
                log.error(e.getMessage());
                throw e;
            }
        }

        InternetAddress[] addresses = new InternetAddress[toAddresses.size()];
        return toAddresses.toArray(addresses);
    }

    /**
     * A null value maps to "false", so a missing SSL or STARTTLS flag disables it.
     */
    private String booleanToString(Boolean value) {
        return Boolean.toString(Boolean.TRUE.equals(value));
    }
}
