/*
 * Holds the DEK in a static String in transformed form and restores it on demand. setDEK rotates
 * the bytes left by one, hex-encodes them and raises each character by one; getDEK lowers each
 * character, hex-decodes the result and rotates right by one. getDEKFromHttp fetches the DEK from
 * RestController's dek endpoint, decrypts it with the MAC-derived key, stores it and returns a
 * copy. The class also provides the shared IV and zeroing of byte arrays.
 */
package com.cytalix.keymanager.util;

import com.belrovel.frame.crypto.Crypto;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

// DEK를 변형된 문자열 형태로 메모리에 보관하고 복원함.
public class DekManager {

	// dek key 노출을 막기 위한 값.
	private static String DEK = "";
	
	/**
	 * Fixed IV used by the AES calls in Conf, RestController, DekInfoFileCreator and this class.
	 * getIV returns this array itself, so writing into the result changes it for every caller.
	 */
	private static byte [] IV = { 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 65, 66, 67, 68, 69, 70};
	
	/**
	 * Endpoint served by RestController.getDek, read by getHttpDEK.
	 */
	private static String KEYMANAGER_URL = "http://127.0.0.1:8660/km/rest/dek";

	/**
	 * Example: bytes 01 02 03 rotate to 02 03 01, encode as "020301" and are stored as "131412";
	 * hex 'a' to 'f' become 'b' to 'g'. The caller's array is rotated and then zeroed, so it
	 * cannot be used afterwards. An empty array throws at dek[0].
	 */
	public static void setDEK(byte [] dek)
	{
		byte first = dek[0];
		for(int i=1 ; i < dek.length ; i++)
		{
			dek[i-1] = dek[i];
		}
		dek[dek.length-1] =first;
	
		String tmpDEK = Hex.encodeHexString(dek);

		String tDEK = "";
		for(int i=0 ;i<tmpDEK.length(); i++)
		{
			char character = tmpDEK.charAt(i);
			tDEK += (char) (character+1) ;
		}

		DEK = tDEK;
		
    destoryVariable(dek);
    destoryVariable(tmpDEK);
	}

	/**
	 * Reverses setDEK step by step: "131412" becomes "020301", which decodes to 02 03 01 and
	 * rotates back to 01 02 03. Each call builds a new array, so callers may zero their copy, as
	 * Conf.getSmtpPw does.
	 */
	public static byte [] getDEK() throws Exception
	{
		String temDEK ="";
		for(int i=0 ;i<DEK.length(); i++)
		{
			char character = DEK.charAt(i);
			temDEK += (char) (character -1) ;
		}
		byte [] tmpdek = Hex.decodeHex(temDEK);
		
		byte last = tmpdek[tmpdek.length-1];
		for(int i=tmpdek.length-2 ; i >= 0 ; i--)
		{
			tmpdek[i+1] = tmpdek[i];
		}
		
		tmpdek[0] =last;
	
    destoryVariable(temDEK);
		return tmpdek;
	}
	
	public static byte [] getDEKFromHttp() throws Exception
	{
    byte [] enckey = new byte[16];
    String mac = MacAddressInfo.getMacAddress();
		 
		// Same key derivation as RestController.getDek: the first 16 bytes of the SHA-256 of the
		// MAC address string.
		System.arraycopy(Crypto.cryptonizor.sha256(mac.getBytes()), 0, enckey, 0, 16);
		
		String rStr = getHttpDEK();
		
		byte [] dek = (Crypto.cryptonizor.decAes(enckey, DekManager.getIV(),Hex.decodeHex(rStr)));

		// setDEK zeroes dek, so the returned copy is rebuilt from the stored string by the same
		// steps as getDEK.
		setDEK(dek);
		
		String temDEK ="";
		for(int i=0 ;i<DEK.length(); i++)
		{
			char character = DEK.charAt(i);
			temDEK += (char) (character -1) ;
		}

		byte [] tmpdek = Hex.decodeHex(temDEK);
		byte last = tmpdek[tmpdek.length-1];
		for(int i=tmpdek.length-2 ; i >= 0 ; i--)
		{
			tmpdek[i+1] = tmpdek[i];
		}

		tmpdek[0] =last;
		
    destoryVariable(temDEK);
		return tmpdek;
	}
	
	public static byte [] getIV()
	{
		return IV;
	}
	
	/**
	 * Replaces the stored string so that later getDEK calls no longer yield the key.
	 */
	public static void destoryDek()
	{
		for(int i=0 ; i< 3 ; i++)
		{
			DEK = "0";	
		}
		
	}
	
	/**
	 * Byte arrays are overwritten with zeros in place, three passes over the whole array; null and
	 * other types are left alone.
	 */
	public static void destoryVariable(Object args)
	{
		if(args instanceof byte[])
		{
			byte [] arg = (byte [])args;
			for(int j=0; j<3; j++)
			{
				for(int i=0 ; i< arg.length ; i++)
				{
					arg[i] = 0;
				}	
			}
		}
		else if(args instanceof String)
		{
			for(int j=0; j<3; j++)
			{
				args = "";	
			}
		}
	}

	/**
	 * Connect and read each time out after 10 seconds. The body lines are joined without
	 * separators and parsed as JSON; a false "result" becomes an exception, otherwise the hex
	 * "key" string is returned. The connection is disconnected in finally on both paths.
	 */
	public static String getHttpDEK() throws Exception
	{
		URLConnection connection = null;
		try
		{
			URL url = new URL(KEYMANAGER_URL);
	
			connection = url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
	
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	
			StringBuffer sb = new StringBuffer();
	
			String line;
			while ((line = in.readLine()) != null) 
			{
				sb.append(line);
			}
			JSONObject j = new JSONObject(sb.toString());
			
			if(!j.getBoolean("result"))
			{
				throw new Exception("KeyManger result false!!!");
			}
			
			return j.getString("key");
		}
		finally
		{
			try
			{
				if(connection instanceof HttpURLConnection)
				{
    			((HttpURLConnection) connection).disconnect();
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	
     
    public static void main(String[] args) 
    {
        
    }

}
