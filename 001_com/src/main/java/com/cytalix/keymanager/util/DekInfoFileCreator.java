/*
 * Builds and reads the DEK key file at KeymanagerApplication.DEKINFO_PATH, which holds 32 hex
 * characters of random salt followed by the hex of the AES-encrypted DEK. The KEK is derived from
 * a password and that salt with Crypto.makeKey, keeping its first 16 bytes. create(String) takes a
 * console or given password and makes a random DEK. createWithDek uses the MAC address as the
 * password and a user-supplied key as the DEK. getDek and getKek re-derive the KEK from the stored
 * salt and decrypt, so both sides must use the same derivation.
 */
package com.cytalix.keymanager.util;

import com.belrovel.frame.crypto.Crypto;
import com.cytalix.keymanager.KeymanagerApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.apache.commons.codec.binary.Hex;
import org.springframework.stereotype.Component;

@Component
public class DekInfoFileCreator 
{
		/**
		 * Console masking: while the flag is true, the thread prints a backspace and an asterisk
		 * every millisecond to overwrite typed characters. Both create methods share the flag, and
		 * setting it to false ends the loop.
		 */
		Thread threadKeyInEchoEraser;
		boolean shouldRunKeyInEchoEraserThread = true;



	public void create(String inpassword) throws Exception
	{

    threadKeyInEchoEraser = new Thread(new Runnable() {
    
    public void run() {
    
    while (shouldRunKeyInEchoEraserThread)
    {
      System.out.print("\b*");
      try
      {
        Thread.sleep(1);
      }
      catch(InterruptedException ie)
      {
        ie.printStackTrace();
      }
    }
    }
    });
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    try
    {

      String password = null;
      
      // A non-null argument is used as given, with no trimming, length check or prompt.
      if(inpassword ==null)
      {
        threadKeyInEchoEraser.start();
        while (true)
        {
          String entered = null;
          String reentered = null;
      
          System.out.println("16자 이내의 패스워드를 입력하세요");
          // Re-reads silently until the trimmed line is not blank and is at most 16 bytes in the
          // default charset. For example "abc" (3 bytes) is accepted, while 17 ASCII characters,
          // or fewer multi-byte characters that exceed 16 bytes, are rejected.
          while (true) {
            entered = br.readLine(); 
            // A null line means standard input closed; throwing stops an endless re-read loop.
            if (entered == null) throw new EOFException("입력이 끝났습니다");
            if (!"".equals(entered.trim())) {
                if (entered.trim().getBytes().length <= 16) {
                    break;
                }
            }
          } 
          
          System.out.println("확인을 위해 패스워드를 재 입력하세요");
          reentered = br.readLine();
          if (reentered == null) throw new EOFException("입력이 끝났습니다");
      
          // A mismatch goes back to the first prompt rather than asking only for the confirmation
          // again.
          if (entered.trim().equals(reentered.trim())) 
          {
            password = entered.trim();
            break;
          } 
          else
          {
            System.out.println("확인을 위한 패스워드가 일치하지 않습니다.");
          }
        }
      }
      else
      {
        password = inpassword;
      }
      
      // Stops masking before the progress and completion messages are printed.
      shouldRunKeyInEchoEraserThread = false;
      byte [] salt = Crypto.cryptonizor.getSecureRandom(16);
      // The salt is random and saved in the file, so the same password gives a different KEK and
      // file on each run. The DEK here is 16 fresh random bytes.
      byte [] tk = Crypto.cryptonizor.makeKey(password, salt, 1000, 16);
      
      byte [] kek = new byte[16];
      System.arraycopy(tk, 0, kek, 0, 16);
      byte [] dek = Crypto.cryptonizor.getSecureRandom(16); 
      
      create(salt,kek,dek);
      
      // The derived key and KEK copy are zeroed once the file is written.
      DekManager.destoryVariable(tk);
      DekManager.destoryVariable(kek);
      
      System.out.println("키파일 생성 완료");
    }
    finally
    {
      // Runs even when reading fails, so the masking thread always stops. Closing br also closes
      // System.in, so later console reads in this process get end of input.
      shouldRunKeyInEchoEraserThread=false;
      try
      {
        br.close();br=null;
      }
      catch(Exception e)
      {
      }
    }

	}
	
  // 입력받은 암호키를 dek로 사용하는 키파일 생성 
	public void createWithDek(String inDekStr) throws Exception
	{

    threadKeyInEchoEraser = new Thread(new Runnable() {
    
    public void run() {
    
    while (shouldRunKeyInEchoEraserThread)
    {
      System.out.print("\b*");
      try
      {
        Thread.sleep(1);
      }
      catch(InterruptedException ie)
      {
        ie.printStackTrace();
      }
    }
    }
    });
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

    String dekStr = null;
    try
    {

      // The password is the MAC address string, so the file decrypts only where the same MAC
      // string is returned.
      MacAddressInfo mac = new MacAddressInfo();

      // MAC주소를 패스워드로 사용. 
      String password = mac.getMacAddress();
      
      // 사용자가 입력받은 키를 dekStr값으로 사용
      if(inDekStr == null)
      {
        threadKeyInEchoEraser.start();
        while (true)
        {
          String entered = null;
          String reentered = null;
      
          System.out.println("16자 이내의 암호키를 입력하세요");
          while (true) {
            entered = br.readLine(); 
            if (entered == null) throw new EOFException("입력이 끝났습니다");
            if (!"".equals(entered.trim())) {
                if (entered.trim().getBytes().length <= 16) {
                    break;
                }
            }
          } 
          
          System.out.println("확인을 위해 암호키를 재 입력하세요");
          reentered = br.readLine();
          if (reentered == null) throw new EOFException("입력이 끝났습니다");
      
          if (entered.trim().equals(reentered.trim())) 
          {
            dekStr = entered.trim();
            break;
          } 
          else
          {
            System.out.println("확인을 위한 암호키가 일치하지 않습니다.");
          }
        }
      }
      else
      {
        dekStr = inDekStr;
      }

      // MAC주소와 salt로 kek 생성
      byte [] salt = Crypto.cryptonizor.getSecureRandom(16);
      byte [] tk = Crypto.cryptonizor.makeKey(password, salt, 1000, 16);
      
      byte [] kek = new byte[16];
      System.arraycopy(tk, 0, kek, 0, 16);

      // The key text is padded with sixteen '0' characters and cut to 16 bytes: "abc" becomes
      // "abc0000000000000", and a given key longer than 16 bytes is truncated.
      byte [] tdek = (dekStr+"0000000000000000").getBytes();
      byte [] dek = new byte[16];
      System.arraycopy(tdek, 0, dek, 0, 16);

      create(salt,kek,dek);
      
      DekManager.destoryVariable(tk);
      DekManager.destoryVariable(tdek);
      DekManager.destoryVariable(kek);
      
      System.out.println("키파일 생성 완료");
    }
    finally
    {
      shouldRunKeyInEchoEraserThread=false;
      try
      {
        br.close();br=null;
      }
      catch(Exception e)
      {
      }
    }

	}

	/**
	 * Output is hex(salt) + hex(ciphertext), overwriting the file. Readers split at character 32,
	 * so the salt must stay exactly 16 bytes.
	 */
	public void create(byte [] salt,byte [] kek, byte [] dek) throws Exception
	{
        String str = Hex.encodeHexString(salt)+Hex.encodeHexString(Crypto.cryptonizor.encAes(kek, DekManager.getIV(), dek));
        
        // file을 생성하고 
        File file = new File(KeymanagerApplication.DEKINFO_PATH);
        if (!file.exists()) 
        {
            file.createNewFile();
        }
		
		
        FileWriter fw = new FileWriter(file);
        BufferedWriter writer = new BufferedWriter(fw); 
        writer.write(str); 
        writer.close();
  }
  
  public byte [] getDek(byte [] kek) throws Exception
  {
    // Joins all lines, drops the first 32 hex characters (the salt) and decrypts the rest with the
    // given KEK and the shared IV.
    BufferedReader reader = new BufferedReader(new FileReader(KeymanagerApplication.DEKINFO_PATH)); 
    String str;
    StringBuffer sb = new StringBuffer();
    while ((str = reader.readLine()) != null) 
    { 
      sb.append(str);
    } 
    reader.close();

    byte [] encDek = Hex.decodeHex(sb.toString().substring(32));
    return Crypto.cryptonizor.decAes(kek, DekManager.getIV(), encDek);
  }

  /**
   * Derives the KEK from the password and stored salt, then decrypts the DEK with it.
   */
  public byte [] getDek(String password) throws Exception
  {
      return getDek(getKek(password));
  }

  public byte [] getSalt() throws Exception
  {
    BufferedReader reader = new BufferedReader(new FileReader(KeymanagerApplication.DEKINFO_PATH)); 
    String str;
    StringBuffer sb = new StringBuffer();
    while ((str = reader.readLine()) != null) 
    { 
      sb.append(str);
    } 
    reader.close();
    
    // The first 32 hex characters decode to the 16 salt bytes written by create.
    return Hex.decodeHex(sb.toString().substring(0,32));
  }

  /**
   * Must match the derivation in the create methods: the same makeKey arguments and the 16-byte
   * cut. Changing either makes existing key files unreadable. The returned KEK is a separate copy,
   * so zeroing tk and salt in finally does not affect it.
   */
  public byte [] getKek(String password) throws Exception
  {
    byte [] tk = null;
    byte [] salt = null;
    try
    {
      salt = getSalt();
      tk = Crypto.cryptonizor.makeKey(password, salt, 1000, 16);
      
      byte [] kek = new byte[16];
      System.arraycopy(tk, 0, kek, 0, 16);
      return kek;

    }
    finally
    {
      DekManager.destoryVariable(tk);
      DekManager.destoryVariable(salt);
    }
  }
}
