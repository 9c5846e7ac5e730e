/*
 * Sends HTML email over SMTP using server settings from the injected Conf, and records each
 * outcome through LogMapper. sendEmail hands off to sendSyncEmail, which packs the arguments into
 * a MailItem, sends it on the caller's thread with a new MyMail, and writes a success record with
 * the event code or a failure record marked "SMTP". MailRunnable is a loop that takes MailItems
 * from the shared static queue, sends and logs them the same way, and pauses 100 ms after each.
 * MyMail builds a fresh JavaMail session for every message, and main runs the same steps with
 * literal values outside Spring.
 */
package com.cytalix.util;

import com.belrovel.frame.crypto.exception.DecryptException;
import com.cytalix.mega2.common.CommonValue;
import com.cytalix.mega2.log.repository.LogMapper;
import com.cytalix.mega2.log.vo.LogVo;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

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
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EMAIL {	

	/**
	 * Each bean instance has its own logger, while the nested classes use a logger named "email".
	 */
	Logger log = LoggerFactory.getLogger(EMAIL.class);
	
	// 전송할 메일 항목
	public static class MailItem{
		String		toEmail;
		String		toName;
		String	title;
		String	contents;
		String		code;
	}

	/**
	 * Static, so one bounded queue is shared by every EMAIL instance and every MailRunnable; take
	 * blocks while it is empty.
	 */
	static BlockingQueue<MailItem>		queue	=	new ArrayBlockingQueue<MailItem> ( CommonValue.MAIL.QUEUESIZE ) ;
	static Thread thr ;
	
	@Autowired
	Conf conf ;
	
	@Autowired
	LogMapper logMapper ;
	

	/**
	 * EMAIL TO 전송
	 * @param toEmail
	 * @param toName
	 * @param title
	 * @param contents
	 * @param code
	 * @throws Exception
	 */
	public void sendEmail(String toEmail, String toName, String title, String contents,  String code) throws Exception
	{
		// Runs synchronously on the caller's thread and does not touch the queue.
		sendSyncEmail(toEmail, toName, title, contents, code) ;
	}
	/**
	 * 동기 형태로 이메일 전송
	 * @param toEmail
	 * @param toName
	 * @param title
	 * @param contents
	 * @param code
	 * @throws Exception
	 */
	public void sendSyncEmail(String toEmail, String toName, String title, String contents,  String code) throws Exception 
	{
		MailItem m = new MailItem() ;
		m.toEmail = toEmail ;
		m.toName = toName ;
		m.title = title ;
		m.contents = contents ;
		m.code = code ;		
		try {
			// A new MyMail per message means the Conf getters are read again on every send.
			new MyMail(conf).sendEmail(m.toEmail, m.toName, m.title, m.contents);
			
			LogVo.LogItem logItem = new LogVo.LogItem() ;
			logItem.setType( LogManager.EMAIL_NOTIFICATION_SUCCESS ) ;
			// For example, code "A1" is stored as {"EVENT_CODE":"A1"}.
			logItem.setDesc( new JSONObject().put("EVENT_CODE", m.code).toString() ) ;
			logMapper.regLog( logItem ) ;
		} catch (UnsupportedEncodingException | MessagingException | DecryptException | DecoderException e) {
			
			// Only these four checked types are caught, so other exceptions reach the caller,
			// including a runtime failure from regLog after a successful send.
			log.info("================================================== MAIL ERROR ==================================================");
			log.error("email", e ) ;
			
			LogVo.LogItem logItem = new LogVo.LogItem() ;
			logItem.setType( LogManager.EMAIL_NOTIFICATION_FAIL ) ;
			// The stored record says only "SMTP"; the cause itself goes to the application log
			// above.
			logItem.setDesc( new JSONObject().put("ERROR_CODE", "SMTP" ).toString() ) ;
			logMapper.regLog( logItem ) ;
		}
		
	
		
	}
	
	/**
	 * Static nested class, so Conf and LogMapper are passed in because Spring does not inject them
	 * here.
	 */
	public static class MailRunnable implements Runnable
	{
		Logger log = LoggerFactory.getLogger("email");
		Conf conf ;
		LogMapper logMapper ;
		
		public MailRunnable(Conf conf , LogMapper logMapper)
		{
			this.conf = conf ;
			this.logMapper = logMapper ;
		}
		
		@Override
		public void run() {
			log.info("================================================== MAIL THREAD START ==================================================");
			
			// Thread.interrupted also clears the flag when it reads it.
			while( ! Thread.interrupted() )
			{
				MailItem m = null  ;
				
				try {
					m = queue.take() ;
				} catch (InterruptedException e) {
					log.error("email", e ) ;
					
					// The caught exception has already cleared the flag, so if this sleep finishes
					// the loop continues; only a second interrupt during the sleep ends the
					// thread.
					try {
						Thread.sleep(100);
					} catch (Exception e1) {
						log.info("================================================== MAIL THREAD END ==================================================");
						break ;
					}
					continue ;
				}
				
				try {
					// Same send as sendSyncEmail, but failures are logged here and never reach a
					// caller.
					new MyMail(conf).sendEmail(m.toEmail, m.toName, m.title, m.contents);
					
					try {
						
						LogVo.LogItem logItem = new LogVo.LogItem() ;
						logItem.setType( LogManager.EMAIL_NOTIFICATION_SUCCESS ) ;
						logItem.setDesc( new JSONObject().put("EVENT_CODE", m.code).toString() ) ;
						logMapper.regLog(logItem);
						
						// The 100 ms pause limits the loop to about ten sends per second, minus
						// SMTP time.
						Thread.sleep(100);
						
					} catch (InterruptedException e1) {
						// An interrupt during the pause ends the loop; other exceptions from
						// logging are written to the log and the loop goes on.
						log.info("================================================== MAIL THREAD END ==================================================");
						break ;
					} catch (Exception e1) {
						log.error("email", e1 ) ;
					}
					
				} catch (UnsupportedEncodingException | MessagingException | DecryptException | DecoderException e) {
					
					log.error("email" , e ) ;
					
					LogVo.LogItem logItem = new LogVo.LogItem() ;
					logItem.setType( LogManager.EMAIL_NOTIFICATION_FAIL ) ;
					logItem.setDesc( new JSONObject().put("ERROR_CODE", "SMTP" ).toString() ) ;
					logMapper.regLog( logItem ) ;
					
					try {
						Thread.sleep(100);
					} catch (Exception e1) {
						// An interrupt here also leaves the loop running, because the exception
						// cleared the flag before the while condition is checked.
						continue ;
					}
					
				}
				
			}
		}	
	}
	
	
	
	/**
	 * 실제 메일 전송.
	 *
	 */
	public static class MyMail{
		
		Logger log = LoggerFactory.getLogger("email");
		Conf conf ;
		
		public MyMail(Conf conf)
		{
			this.conf = conf ;
		}
		
		/**
		 * Returns the same fixed account and password for every authentication request from the
		 * session.
		 */
		public static class MyAuthentication extends Authenticator {
			PasswordAuthentication pa ;
			public MyAuthentication(String id, String pw){
				pa = new PasswordAuthentication(id, pw);
			}
			public PasswordAuthentication getPasswordAuthentication() {
				return pa;
			}
		}
		
		public void sendEmail(String toEmail, String toName, String title, String contents) throws AddressException, MessagingException, UnsupportedEncodingException, DecryptException, DecoderException
		{	
			log.info("================================================== MAIL START ==================================================");
			// System.getProperties returns the JVM-wide properties object, so these puts change
			// system properties for the whole process and repeat on every send.
			Properties p = System.getProperties();

			p.put("mail.smtp.starttls.enable", CommonValue.MAIL.SSL);
			p.put("mail.smtp.ssl.protocols", CommonValue.MAIL.ALG );	// 사용 알고리즘 정의
			p.put("mail.smtp.ssl.checkserveridentity", true);
			p.put("mail.smtp.host", conf.getSmtpServerHost());
			p.put("mail.smtp.port", conf.getSmtpServerPort()) ;
			p.put("mail.smtp.auth", CommonValue.MAIL.AUTH);

			Authenticator auth = new MyAuthentication(conf.getSmtpAccount(), conf.getSmtpPw() );
			// getInstance creates a new Session each call instead of reusing the default session.
			Session session = Session.getInstance(p, auth);

			MimeMessage msg = new MimeMessage(session);
			msg.setSentDate(new Date());

			// The sender name is encoded in UTF-8, so non-ASCII names survive in the From header.
			InternetAddress from = new InternetAddress(conf.getSmtpSenderEmail(), conf.getSmtpSenderName(), "utf-8");

			msg.setFrom(from);

			// 수신자 설정
			InternetAddress to = new InternetAddress(toEmail, toName, "utf-8");
			msg.setRecipient(Message.RecipientType.TO, to);

			// 메일 제목
			msg.setSubject(MimeUtility.encodeText(title, "utf-8", "B"));

			// 메일 내용
			msg.setText(contents, "UTF-8");

			// 메일에 text/html 속성 붙여줌
			msg.setContent(contents, "text/html; charset=UTF-8");
			
			// The HTML body set by setContent replaces the plain text set just before it, so the
			// message is sent as text/html; saveChanges then updates the headers to match.
			msg.saveChanges();
			// send the message
			Transport.send(msg);
			
			// Reached only if Transport.send returned without throwing.
			log.info("================================================== MAIL END ==================================================");
		}
	}
	
	
	/**
	 * Standalone run of the MyMail steps with literal values: no Spring context, no Conf and no
	 * LogMapper record.
	 */
	public static void main(String[] args) throws Exception {
		
		String host = "smtp.example";
		String port = "587" ;
		String account = "test@smtp.example";
		String accountpw = "<SMTP_PASSWORD>";
		String sender = "sender@mail.example";
		String senderName = "sendma";
		String toEmail = "recipient@mail.example" ;
		String toName = "recipient" ;
		String title = "테스트wwww111aaaaaaaaaaaa" ;
		String contents = "테스트 이메일wrwetew111\n" ;
		
		// Properties – 메일 서버에 대한 정보를 담는다.
		Properties p = System.getProperties();

		// Uses the same CommonValue constants as MyMail, so the manual run uses the same TLS,
		// protocol and auth settings.
		p.put("mail.smtp.starttls.enable", CommonValue.MAIL.SSL);
		p.put("mail.smtp.ssl.protocols", CommonValue.MAIL.ALG );	// 사용 알고리즘 정의
		p.put("mail.smtp.ssl.checkserveridentity", true);
		p.put("mail.smtp.host", host);
		p.put("mail.smtp.port", port) ;
		p.put("mail.smtp.auth", CommonValue.MAIL.AUTH);

		// Authenticator – 메일 서버의 계정, 비밀번호를 이용해 SMTP 서버의 인증을 받
		// 기 위해 사용하는 클래스이다.
		Authenticator auth = new MyMail.MyAuthentication(account, accountpw );

		// Session – 실질적인 메일 작업을 수행
		Session session = Session.getInstance(p, auth);

		// Message – 본문 내용을 설정하고 준비된 session과 합쳐서 송신
		// MimeMessage는 MIME Type 메일 메시지를 만들 때 인코딩(Encoding)을 지정할 수 있음
		MimeMessage msg = new MimeMessage(session);

		// MIME 메일에 부가적 정보 설정
		msg.setSentDate(new Date());

		// new InternetAddress( String , String, encoding) 으로 FROM 이름 인코딩 지정
		InternetAddress from = new InternetAddress(sender, senderName, "utf-8");

		msg.setFrom(from);

		// 수신자 설정
		InternetAddress to = new InternetAddress(toEmail, toName, "utf-8");
		msg.setRecipient(Message.RecipientType.TO, to);

		// 메일 제목 (B는 BASE64 인코딩)
		msg.setSubject(MimeUtility.encodeText(title, "utf-8", "B"));

		// 메일 내용
		msg.setText(contents, "UTF-8");

		// 메일에 text/html 속성 붙여줌
		msg.setContent(contents, "text/html; charset=UTF-8");
		
		msg.saveChanges();
		// send the message
		Transport.send(msg);
	}
	
}
