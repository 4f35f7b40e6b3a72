/*
 * Collects recipients, sender, subject, body and attachment paths through setters. send then
 * builds an authenticated SMTP session and one multipart message: the body is the first part,
 * followed by one part per attachment named after its file. A new session is built on every send.
 * Nothing clears the attachment list, so attachments accumulate across sends on the same object.
 */
package com.velmelia.android.common.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a plain text mail, with file attachments, through Gmail's SMTP server with the given
 * account (JavaMail). The server is read from the system properties gmail.smtp.host and
 * gmail.smtp.port at each send, and defaults to smtp.gmail.com:587. STARTTLS is used whenever the
 * server offers it, as Gmail does.
 */
public class GMail {

    public static final String SMTP_HOST_PROPERTY = "gmail.smtp.host";
    public static final String SMTP_PORT_PROPERTY = "gmail.smtp.port";

    private final String user;
    private final String password;

    /**
     * The defaults are empty, so calling send before setTo returns false.
     */
    private String[] to = new String[0];
    private String from = "";
    private String subject = "";
    private String body = "";

    /**
     * Only paths are stored here. The files are read when the message is written during send, so
     * they must exist then.
     */
    private final List<String> attachments = new ArrayList<String>();

    public GMail(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void addAttachment(String path) {
        attachments.add(path);
    }

    /**
     * Returns false without sending when there is no recipient. A failure of the server throws.
     */
    public boolean send() throws MessagingException {
        // A null or empty recipient array stops the send before any connection is made.
        if (to == null || to.length == 0) {
            return false;
        }
        Properties props = new Properties();
        // Both properties are read on every send, so a change takes effect on the next call.
        props.put("mail.smtp.host", System.getProperty(SMTP_HOST_PROPERTY, "smtp.gmail.com"));
        props.put("mail.smtp.port", System.getProperty(SMTP_PORT_PROPERTY, "587"));
        // With auth on, JavaMail asks the Authenticator below for the stored user and password.
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");

        // Session.getInstance builds a new session each time, so the current props and account are
        // always used.
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        InternetAddress[] addressTo = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            // Each address is parsed here. A malformed one throws an AddressException, which is a
            // MessagingException, before anything is sent.
            addressTo[i] = new InternetAddress(to[i]);
        }
        message.setRecipients(Message.RecipientType.TO, addressTo);
        message.setSubject(subject);
        message.setSentDate(new Date());

        Multipart multipart = new MimeMultipart();
        BodyPart text = new MimeBodyPart();
        text.setText(body);
        multipart.addBodyPart(text);
        for (String path : attachments) {
            BodyPart attachment = new MimeBodyPart();
            attachment.setDataHandler(new DataHandler(new FileDataSource(path)));
            // Only the last path component is used as the attachment's name.
            attachment.setFileName(new File(path).getName());
            multipart.addBodyPart(attachment);
        }
        message.setContent(multipart);

        // Transport.send connects, sends and closes in one call. Any server or delivery error
        // propagates as a MessagingException.
        Transport.send(message);
        return true;
    }
}
