/*
 * Turns strings into Base64 ciphertext and back with AES in CBC mode and ISO 10126 padding, using
 * one fixed key and IV held as Base64 constants. encrypEncode encrypts the string's bytes and
 * Base64-encodes the result; decodeDecrypt undoes those steps in reverse order. Null and empty
 * input are returned unchanged without touching the cipher.
 */
package com.welnera.manager;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class dsCrypto 
{
	private static final String mKey = "BN1JdaBY7+nqQzDMcu+laQ==";		
	private static final String mIV = "U8t5YcBWNdzFLJ17mrjakg==";				

	public static String encrypEncode(String cleartext) throws Exception
	{
		String encrypt = cleartext;

		if(cleartext != null && cleartext.equals("") == false)
		{
			byte[] rawKey = Base64.decode(mKey, Base64.DEFAULT);
			byte[] rawIV = Base64.decode(mIV, Base64.DEFAULT);						
			// getBytes here and new String in decodeDecrypt both use the default charset, so both
			// sides must agree on it.
			byte[] result = encrypt(rawKey, rawIV, cleartext.getBytes());	
			// Base64.DEFAULT output contains line breaks, which Base64.decode in decodeDecrypt
			// accepts.
			encrypt = Base64.encodeToString(result, Base64.DEFAULT);				
		}
		
		return encrypt;		
	}
		
	public static String decodeDecrypt(String encrypted) throws Exception 
	{	
		String decrypt = encrypted;

		if(encrypted != null && encrypted.equals("") == false)
		{
			byte[] rawKey = Base64.decode(mKey, Base64.DEFAULT);
			byte[] rawIV = Base64.decode(mIV, Base64.DEFAULT);			
			byte[] enc = Base64.decode(encrypted.getBytes(), Base64.DEFAULT);
			byte[] result = decrypt(rawKey, rawIV, enc);
			decrypt = new String(result);
		}
		
		return decrypt;
	}
	
	private static byte[] encrypt(byte[] rawKey, byte[] rawIV, byte[] clear) throws Exception 
	{
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(rawIV);

		Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
		byte[] encrypted = cipher.doFinal(clear);

		return encrypted;
	}

	private static byte[] decrypt(byte[] rawKey, byte[] rawIV, byte[] encrypted) throws Exception 
	{
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(rawIV);
		
		Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
		byte[] decrypted = cipher.doFinal(encrypted);

		return decrypted;
	}
}
