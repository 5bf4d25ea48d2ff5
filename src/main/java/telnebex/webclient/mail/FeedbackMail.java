/*
 * Sends user feedback as a mail built from fixed sender, recipient, subject and SMTP host plus the
 * request's messageText value.
 */
package telnebex.webclient.mail;

import java.util.Map;

public class FeedbackMail {
  
  public FeedbackMail(Map<String, String[]> params) {
    
  String[] to = new String[] {"feedback@mail.example"}; 
  String from = "feedback@mail.example";
  // Only the first messageText value is sent; a missing key gives a NullPointerException here.
  String messageText = params.get("messageText")[0];
  String subject = "Tilbakemelding fra Kommunehelseprofiler";
  String smtp = "smtp.mail.example";
  
  Mail mail = new Mail(from, to,
        subject, messageText, smtp);
    mail.start();   
    
  }

}
