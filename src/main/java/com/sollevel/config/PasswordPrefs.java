/*
 * Keeps a password, an ACA secret and an ACA auth token encrypted in a private SharedPreferences
 * file, through one lazily created instance. Every getter and setter first calls loadOrCreateKey,
 * which builds a key on first use and afterwards reads it back from the same file. A
 * SharedKeyCrypto made from that key encrypts values before they are committed and decrypts them
 * when they are read. getInstance must first be called with a non-null context, because the
 * constructor reads the static context that it sets.
 */
package com.sollevel.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import com.sollevel.device.HexCodec;
import com.sollevel.device.Logger2;
import com.sollevel.device.SharedKeyCrypto;

public class PasswordPrefs
{
    /**
     * The one shared instance; only getInstance creates it, and only when it is given a non-null
     * context.
     */
    private static PasswordPrefs instance;
    /**
     * Overwritten by every getInstance call, including calls with null, but only the constructor
     * reads it.
     */
    private static Context appContext;
    private SharedPreferences prefs;


    private PasswordPrefs()
    {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        prefs = appContext.getSharedPreferences("user_option_pref", 0);
    }

	/**
	 * On the first call there is no stored value, so a random UUID is hashed with SHA-256 and the
	 * 32-byte digest is stored in encoded form. Every later call decodes that stored string, so
	 * the same key returns across restarts and encrypted values stay readable.
	 */
	private byte[] loadOrCreateKey(){
		String publisherID = prefs.getString("last_user_option", null);
		byte key[] = null;
		if(publisherID == null){
			// Lowercasing with a fixed locale keeps the hashed text the same whatever the device
			// locale is.
			publisherID = UUID.randomUUID().toString().toLowerCase(Locale.ENGLISH);
			byte[] keyInBytes = sha256(publisherID);
			if (keyInBytes != null)
	        {
				publisherID = HexCodec.encode(keyInBytes);
				Editor editor = prefs.edit();
	            editor.putString("last_user_option", publisherID);
	            // commit writes at once, so the key is saved before any value is encrypted with
	            // it.
	            editor.commit();
	        }
		}

		if(publisherID!=null){
			key = HexCodec.decode(publisherID);
		}

		return key;

	}

    /**
     * Returns the 32-byte SHA-256 digest of the string's default-charset bytes, or null after
     * logging if the algorithm is not available.
     */
    private byte[] sha256(String password)
    {
        byte[] result = null;
        try
        {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-256");
            sha1.reset();
            result = sha1.digest(password.getBytes());
        }
        catch (NoSuchAlgorithmException e)
        {
            Logger2.error("PasswordPref", "getSHA256Digest: ", e.getMessage());
        }

        return result;
    }

    /**
     * A null context leaves the instance as it is, so this returns null until a call with a real
     * context has created it.
     */
    public static synchronized PasswordPrefs getInstance(Context context)
    {
        appContext = context;
        if (appContext != null)
        {
            if (instance == null)
            {
                instance = new PasswordPrefs();
            }
        }
        return instance;
    }

    /**
     * Removes every entry, the stored key included, so the next loadOrCreateKey call makes a new
     * key.
     */
    public void clearPrefs()
    {
        if (prefs != null)
        {
            Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }
    }

    /**
     * Returns null when nothing is stored, and "" when decryption gives null. If the key or the
     * secret key is null, it returns the stored ciphertext unchanged.
     */
    public String getACAUserAuthToken()
    {
    	String result = prefs.getString("aca_user_option2", null);
    	byte[] key = loadOrCreateKey();
    	if (result != null && key != null)
            {
            final SharedKeyCrypto sk = new SharedKeyCrypto(key);
            if(sk.getSecretKey() != null)
            {
                result = sk.decrypt(result);
                if(result == null)
                {
                    result = "";
                }
            }
        }
        return result;
    }
    
    /**
     * Follows the same null, "" and ciphertext rules as getACAUserAuthToken.
     */
    public String getAcaSecret()
    {
    	String result = prefs.getString("aca_user_option1", null);
    	byte[] key = loadOrCreateKey();
    	if (result != null && key != null)
            {
            final SharedKeyCrypto sk = new SharedKeyCrypto(key);
            if(sk.getSecretKey() != null)
            {
                result = sk.decrypt(result);
                if(result == null)
                {
                    result = "";
                }
            }
        }
        return result;
    }
    
    /**
     * Follows the same decrypt-or-fallback rules as the other getters.
     */
    public String getPassword()
    {
    	String result = prefs.getString("counterValue", null);
    	byte[] key = loadOrCreateKey();
    	if (result != null && key != null)
            {
            final SharedKeyCrypto sk = new SharedKeyCrypto(key);
            if(sk.getSecretKey() != null)
            {
                result = sk.decrypt(result);
                if(result == null)
                {
                    result = "";
                }
            }
        }
        return result;
    }

    public String getUnverifiedPassword()
    {
    	String result = prefs.getString("unverifiedcounterValue", null);
    	byte[] key = loadOrCreateKey();
    	if (result != null && key != null)
            {
            final SharedKeyCrypto sk = new SharedKeyCrypto(key);
            if(sk.getSecretKey() != null)
            {
                result = sk.decrypt(result);
                if(result == null)
                {
                    result = "";
                }
            }
        }
        return result;
    }

    /**
     * Writes only when encryption gives a non-null result; otherwise the stored value is left as
     * it was.
     */
    public void setACASecret(String pwd)
    {
    	String enPwd = null;
		byte[] key = loadOrCreateKey();
		SharedKeyCrypto sk = new SharedKeyCrypto(key);
		if(sk.getSecretKey() !=null)
		{
			enPwd = sk.encrypt(pwd);
		}
        Editor editor = prefs.edit();
        if (enPwd != null)
        {
            editor.putString("aca_user_option1", enPwd);
            editor.commit();
        }
    }
    
    public void setACAUserAuthToken(String authCode)
    {
        String enAuthCode = null;
		byte[] key = loadOrCreateKey();
		SharedKeyCrypto sk = new SharedKeyCrypto(key);
		if(sk.getSecretKey() !=null)
		{
			enAuthCode = sk.encrypt(authCode);
		}
        Editor editor = prefs.edit();
        if (enAuthCode != null)
        {
            editor.putString("aca_user_option2", enAuthCode);
            editor.commit();
        }
    }
    
    /**
     * Follows the same write-only-on-success rule as setACASecret.
     */
    public void setPassword(String pwd)
    {

    	String enPwd = null;
		byte[] key = loadOrCreateKey();
		SharedKeyCrypto sk = new SharedKeyCrypto(key);
		if(sk.getSecretKey() !=null)
		{
			enPwd = sk.encrypt(pwd);
		}

        Editor editor = prefs.edit();
        if (enPwd != null)
        {
            editor.putString("counterValue", enPwd);
            editor.commit();
        }
    }
}
