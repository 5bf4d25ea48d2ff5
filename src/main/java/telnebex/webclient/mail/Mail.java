package telnebex.webclient.mail;

import telnebex.util.Email;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends a plain text mail in its own thread, so the request that triggers it does not wait for
 * the mail server. start() sends it; a failure is only logged.
 */
public class Mail extends Thread {

	private static Log log = LogFactory.getLog(Mail.class);

	private final String from;
	private final String[] to;
	private final String subject;
	private final String message;
	private final String smtpHost;

	public Mail(String from, String[] to, String subject, String message, String smtpHost) {
		this.from = from;
		this.to = to;
		this.subject = subject;
		this.message = message;
		this.smtpHost = smtpHost;
	}

	@Override
	public void run() {
		StringBuilder recipients = new StringBuilder();
		for (int i = 0; i < to.length; i++) {
			if (i > 0)
				recipients.append(",");
			recipients.append(to[i]);
		}
		try {
			Email.send(from, recipients.toString(), null, null, subject, message, null, "UTF-8", smtpHost, "SMTP");
		} catch (Exception e) {
			log.error("Could not send the mail \"" + subject + "\" to " + recipients + " through " + smtpHost + ": " + e.getMessage(), e);
		}
	}
}
