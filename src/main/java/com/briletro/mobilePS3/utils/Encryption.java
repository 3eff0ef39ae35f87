/*
 * Wraps AES in CBC mode with PKCS5 padding behind string methods: encrypt returns the ciphertext
 * as Base64 text, and decrypt reverses it. setKey hashes a passphrase with MD5 and keeps the first
 * 16 bytes of that hash's Base64 text as the AES key. It also builds the key and IV specs that
 * every encrypt and decrypt call uses to reinitialise the one shared Cipher. Failures inside the
 * try blocks are logged and returned as null.
 */
package com.briletro.mobilePS3.utils;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
    private static String CHARSET = "UTF8";
    private static String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static String CIPHER_ALGORITHM = "AES";
    // Used as the CBC initialization vector
    private static byte[] rawIv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private static String MESSAGEDIGEST_ALGORITHM = "MD5";
	private static String TAG = "CIPHERCLASS";
 
    private Cipher aesCipher;
 
    private SecretKey secretKey;
    private IvParameterSpec ivParameterSpec;
 
    /**
     * 0 is Base64.DEFAULT, used both for the key text and for the ciphertext.
     */
    private int base64Mode;
 
    public Encryption(String key) {
    	base64Mode = 0;
        setKey(key);
    }
 
    /**
     * 키를 설정한다.
     * @param key
     */
    public void setKey(String key) {
    	byte[] passwordKey = encodeDigest(key); 
        try {
            aesCipher = Cipher.getInstance(Encryption.CIPHER_TRANSFORMATION);
        } catch (Exception e) {
			Log.e(TAG, e.getMessage());
        }
 
        this.secretKey = new SecretKeySpec(passwordKey, Encryption.CIPHER_ALGORITHM);
        this.ivParameterSpec = new IvParameterSpec(rawIv);
    }
 
    /**
     * 암호화
     *
     * @param orignText 원본 문자
     * @return
     */
    public synchronized String encrypt(String orignText) {
        try {
        	// Reinitialising on every call resets the cipher to the fixed IV; the method is
        	// synchronized because the single Cipher instance holds state between init and
        	// doFinal.
        	aesCipher.init(Cipher.ENCRYPT_MODE, this.secretKey, this.ivParameterSpec);
        } catch (Exception e) {
			Log.e(TAG, e.getMessage());
            return null;
        }
 
       byte[] plainText = orignText.getBytes();
        String encode = null;
        try {
            encode = Base64.encodeToString(aesCipher.doFinal(plainText), this.base64Mode);
        } catch (Exception e) {
			Log.e(TAG, e.getMessage());
        }
 
        return encode;
    }
 
    /**
     * 암호를 해독한다.
     *
     * @param encryptedText 암호화된 문자
     * @return
     */
    public synchronized String decrypt(String encryptedText) {
        try {
        	aesCipher.init(Cipher.DECRYPT_MODE, this.secretKey, this.ivParameterSpec);
        } catch (Exception e) {
			Log.e(TAG, e.getMessage());
            return null;
        }
 
        // This decode sits outside any try, so malformed Base64 throws to the caller instead of
        // returning null.
        byte[] cipherText = Base64.decode(encryptedText, this.base64Mode);
        String decode = null;
 
        try {
            decode = new String(aesCipher.doFinal(cipherText));
        } catch (Exception e) {
			Log.e(TAG, e.getMessage());
        }
        return decode;
    }
	private byte[] encodeDigest(String val) {
    	byte[] digestHash = null;
    	try {
    		MessageDigest md = MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM);
    		digestHash = md.digest(val.getBytes(CHARSET));
    		byte[] eHash = Base64.encode(digestHash, base64Mode);
    		// MD5 gives 16 bytes, and their Base64 form is 24 characters, so copying the first 16
    		// stays in range and yields a 16-byte AES-128 key made of ASCII characters.
    		for(int i=0; i<digestHash.length; i++)
    			digestHash[i] = eHash[i];
    	} catch(Exception e) {
    		Log.e(TAG, "error", e);
    		digestHash = null;
    	}
    	return digestHash;
	}
}
