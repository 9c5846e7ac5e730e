/*
 * Sends one HTML email over SMTP with JavaMail. Each call re-reads from Conf the server host and
 * port, the account, the decrypted password and the sender, so changed settings apply to the next
 * mail. The connection uses STARTTLS limited to TLSv1.2 with server identity checking and SMTP
 * authentication turned on.
 */
package com.cytalix.keymanager.logs;

import com.belrovel.frame.crypto.exception.DecryptException;
import com.cytalix.keymanager.conf.Conf;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.commons.codec.DecoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EMAIL 
{
  public static final boolean SSL=true;
  /**
   * Plain holder for one message's recipient, title, body and code.
   */
  public static class MailItem
  {
    String toEmail;
    String toName;
    String title;
    String contents;
    String code;

  }
  public static final Object AUTH=true;
  
  public static final Object ALG = "TLSv1.2";
  
  @Autowired
  Conf conf;
  
  Logger log = LoggerFactory.getLogger(EMAIL.class);

  public void sendEmail(String toEmail, String toName,String title,String contents) throws AddressException, MessagingException, UnsupportedEncodingException, DecryptException, DecoderException
  {
    // System.getProperties is the JVM-wide property set, so these puts change system properties
    // for the whole process, and each call overwrites them with current settings.
    Properties p = System.getProperties();
    p.put("mail.smtp.starttls.enable", SSL);
    p.put("mail.smtp.ssl.protocols", ALG);
    p.put("mail.smtp.ssl.checkserveridentity", true);
    p.put("mail.smtp.host", conf.getSmtpServerHost());
    // The port comes from Conf.getSmtpServerPort, which yields 0 when the setting is missing or
    // not numeric.
    p.put("mail.smtp.port", conf.getSmtpServerPort());
    p.put("mail.smtp.auth", AUTH);

    // The password is decrypted on every send; if decryption failed, Conf returns "" and
    // authentication is attempted with it.
    Authenticator auth = new MyAuthentication(conf.getSmtpAccount(),conf.getSmtpPw());
    Session session = Session.getInstance(p, auth) ;

    MimeMessage msg = new MimeMessage(session);

    msg.setSentDate(new Date());

    InternetAddress from = new InternetAddress(conf.getSmtpSenderEmail(), conf.getSmtpSenderName(), "utf-8");

    msg.setFrom(from);

    InternetAddress to = new InternetAddress(toEmail, toName, "utf-8");

    msg.setRecipient(Message.RecipientType.TO, to);

    // "B" encoding base64-encodes the UTF-8 subject so that non-ASCII titles fit in the header.
    msg.setSubject(MimeUtility.encodeText(title,"utf-8","B"));

    msg.setText(contents, "UTF-8");

    // setContent replaces the body set by setText, so the message goes out as text/html.
    msg.setContent(contents, "text/html; charset=UTF-8");
    
    msg.saveChanges();

    Transport.send(msg) ;
  }
  
	 /**
	  * Hands the Session the fixed credentials given at construction whenever the server asks for
	  * authentication.
	  */
	 public static class MyAuthentication extends Authenticator {
			PasswordAuthentication pa;
		    public MyAuthentication(String id, String pw){
		     pa = new PasswordAuthentication(id, pw);
		    }
		    public PasswordAuthentication getPasswordAuthentication() {
		     return pa;
		    }
	 }
}
