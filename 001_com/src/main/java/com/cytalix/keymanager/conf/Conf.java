/*
 * Reads and writes named settings through ConfMapper, and gives typed getters for the SMTP values,
 * mail-event switches and the console hash file list. String lookups turn a missing value into ""
 * and numeric lookups turn any failure into 0, so getters never return null. The SMTP password is
 * stored as hex ciphertext and decrypted on each call with the DEK held by DekManager and its
 * shared IV. save writes a value by trying an update first and inserting only when no row was
 * changed.
 */
package com.cytalix.keymanager.conf;

import com.belrovel.frame.crypto.Crypto;
import com.cytalix.keymanager.conf.repository.ConfMapper;
import com.cytalix.keymanager.conf.vo.ConfVo;
import com.cytalix.keymanager.util.DekManager;

import java.util.Hashtable;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Conf {
    
    static Hashtable<String,String> table = new Hashtable<String,String> ();;
    
    Logger log = LoggerFactory.getLogger(getClass());

    
    @Autowired
    ConfMapper confMapper;
    
    public static final String SMTP_ACCOUNT ="smtp_account";
    public static final String SMTP_ACCOUNT_PW_ENC ="smtp_account_pw_enc";
    public static final String SMTP_SERVER_HOST ="smtp_server_host";
    public static final String SMTP_SERVER_PORT ="smtp_server_port";
    public static final String SMTP_SENDER_MAIL="smtp_sender_mail";
    public static final String SMTP_SENDER_NAME="smtp_sender_name";
    public static final String SMTP_RECEIVERS="smtp_receivers";
    public static final String HASH_CONSOLE_FILES="hash_console_files";

    /**
     * A missing setting comes back as "", so callers such as isMailEvent can compare with equals
     * without a null check.
     */
    private String getString(String name)
    {
      String data = confMapper.getConf(name);
      return data == null?"":data;
    }

    /**
     * Any failure gives 0, including a missing setting, because Integer.parseInt(null) throws
     * NumberFormatException. For example "587" gives 587, while "" or "abc" gives 0.
     */
    private int getInt(String name)
    {
      try
      {
        String data = confMapper.getConf(name);
        return Integer.parseInt(data);
      }
      catch(Exception e)
      {
        return 0;
      }
    }

    public String getSmtpAccount() 
    {
      return getString(SMTP_ACCOUNT);
    }

    public String getSmtpServerHost() 
    {
      return getString(SMTP_SERVER_HOST);
    }

    public int getSmtpServerPort() 
    {
      return getInt(SMTP_SERVER_PORT);
    }

    public String getSmtpSenderName() 
    {
      return getString(SMTP_SENDER_NAME);
    }

    public String getSmtpSenderEmail() 
    {
      return getString(SMTP_SENDER_MAIL);
    }

    public String getSmtpReceiverEmail() 
    {
      return getString(SMTP_RECEIVERS);
    }

    /**
     * Hex-decodes the stored value and AES-decrypts it with a fresh copy of the DEK. On any
     * failure it logs the error and returns "" instead of throwing.
     */
    public String getSmtpPw()
    {
      String enc = getString(SMTP_ACCOUNT_PW_ENC);
      String mailSenderPw = null;
      byte [] key = null; 
      try
      {
        key = DekManager.getDEK();
        byte [] pw = Crypto.cryptonizor.decAes(key, DekManager.getIV(), Hex.decodeHex(enc));
        mailSenderPw = new String(pw);
      }
      catch(Exception e)
      {
        log.error("mailpassword dec error!!!",e);
        mailSenderPw ="";
      }
      // Placed after the try so the DEK copy is zeroed on both paths; if getDEK threw, key is
      // still null and the call does nothing.
      DekManager.destoryVariable(key);
      return mailSenderPw;
    }

    /**
     * The setting name is built from the code, so code "E01" reads "mail_event_E01". Only the
     * exact value "1" enables the event; a missing setting reads as "" and gives false.
     */
    public boolean isMailEvent(String code)
    {
      String value = getString("mail_event_" + code);

      return "1".equals(value);
    }

    public String getHashConsoleFiles()
    {
      return getString(HASH_CONSOLE_FILES);
    }

    public void save(String name,String value)
    {
      ConfVo.ConfItem c = new ConfVo.ConfItem();
      c.setName(name);
      c.setValue(value);
      
      // modConf returns the number of rows updated; 0 means no setting with this name exists yet,
      // so a new one is inserted.
      if(confMapper.modConf(c) ==0)
      {
        confMapper.regConf(c);
      }
      
    }
}
