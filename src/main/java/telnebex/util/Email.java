package telnebex.util;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain mail through an SMTP server with JavaMail.
 */
public class Email {

	/**
	 * Sends one mail.
	 *
	 * @param from the sender's address
	 * @param to the recipients, comma separated
	 * @param cc the copy recipients, comma separated, or null
	 * @param bcc the blind copy recipients, comma separated, or null
	 * @param subject the subject
	 * @param body the text of the mail
	 * @param contentType the MIME type of the body, or null for text/plain
	 * @param charset the character set of subject and body
	 * @param smtpHost the mail server
	 * @param protocol the transport protocol, e.g. "SMTP"
	 * @throws MessagingException if an address is malformed or the server refuses the mail
	 */
	public static void send(String from, String to, String cc, String bcc, String subject, String body,
			String contentType, String charset, String smtpHost, String protocol) throws MessagingException {
		String transport = protocol.toLowerCase();
		Properties props = new Properties();
		props.put("mail.transport.protocol", transport);
		props.put("mail." + transport + ".host", smtpHost);
		Session session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		if (cc != null)
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		if (bcc != null)
			message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		message.setSubject(subject, charset);
		message.setSentDate(new Date());
		String type = contentType != null ? contentType : "text/plain";
		message.setContent(body, type + "; charset=" + charset);
		message.saveChanges();

		Transport transportService = session.getTransport();
		try {
			transportService.connect();
			transportService.sendMessage(message, message.getAllRecipients());
		} finally {
			transportService.close();
		}
	}
}
