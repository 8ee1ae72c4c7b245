/*
 * Keeps the ACA state in one private SharedPreferences file. That state is the UI state, a domain
 * list, a profile id, a deactivation flag, a client base version and saved non-ACA credentials.
 * Every setter commits synchronously with commit(), so a value is on disk before the setter
 * returns. The non-ACA password is stored AES-encrypted with a key that is created on first use
 * and kept in the same file, and getNonAcaPwd reads it back with that same key. The domain list is
 * stored as a count plus one key per index. clearPref wipes everything, including the key.
 */
package com.sollevel.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.sollevel.device.EncryptionUtil;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import java.util.ArrayList;

/**
 * This class stores & fetches the ACA preferences.
 */

public class AcaPreferences
{


    /**
     * Get the Shared Preferences instance for the ACA app.
     *
     * @param context
     *            The Context to use
     *
     */


    private static SharedPreferences getPrefs(Context context)
    {
        // Every key in this class lives in this one file, which is why clearPref also discards the
        // encryption key and the domain list entries.
        return context.getSharedPreferences("aca_state_pref", Context.MODE_PRIVATE);
    }

    /**
     * Encrypts with the stored key, creating and saving a key first if none exists yet.
     */
    private static String encryptNonAcaPwd(Context context,String nonAcaPwd ) {
        String plaintextAesKey = getOrCreateAesKey(context);
        return EncryptionUtil.encryptDataUsingAES(plaintextAesKey, nonAcaPwd);
    }


    /**
     * Reads the stored key and generates one only when it is null or empty. The finally block
     * writes the key back on every call, even when it did not change. If generation throws, the
     * error is logged and the value read earlier, null or empty, is stored and returned.
     */
    private static String getOrCreateAesKey(Context context)
    {
        String nonAcaAesKey = getPrefs(context).getString("non_aca_pwd_enc_key", null);
        try{
          if (StringUtils.isNullOrEmpty(nonAcaAesKey)) {
               nonAcaAesKey = EncryptionUtil.getAESKey();
           }
        }catch(Exception ex){
          Logger2.error("OM.AcaPreference", ex.getMessage());
        }finally{

            SharedPreferences.Editor editor = getPrefs(context).edit();
            editor.putString("non_aca_pwd_enc_key",nonAcaAesKey).commit();
        }
        return nonAcaAesKey;
    }


    /**
     * The stored key string is Base64-decoded to raw bytes before decryption. The encrypt side
     * passes the string as it is.
     */
    private static String decryptNonAcaPwd(Context context, String encryptedNonAcaPwd) {
        byte[] decodedBytes = Base64.decode(getOrCreateAesKey(context), Base64.DEFAULT);
        return  EncryptionUtil.decryptDataUsingAES(decodedBytes, encryptedNonAcaPwd);

    }

    public static void clearPref(Context context)
    {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.clear();
        editor.commit();
    }


    public static ArrayList<String> getAcaDomainList(Context context)
    {
        ArrayList<String> domainList = new ArrayList<String>();
        SharedPreferences prefs = getPrefs(context);
        // A count of 0 is the default, so a fresh or cleared file yields an empty list.
        final int n = prefs.getInt("aca_domain_list_size",0);
        for (int i = 0; i < n; i++)
        {
            String key = "domainList_"+i;
            // A missing entry becomes a null element, so the list size always equals the stored
            // count.
            String val = prefs.getString(key, null);
            domainList.add(val);
        }
        return domainList;
    }

   public static int getAcaUIState(Context context)
    {
        return getPrefs(context).getInt("aca_ui_state", 0);
    }

    public static String getNonAcaDomain(Context context)
    {
        return getPrefs(context).getString("non_aca_domain", "");
    }

    public static String getNonAcaPrefix(Context context)
    {
        return getPrefs(context).getString("non_aca_prefix", "");
    }

    public static String getNonAcaPwd(Context context)
    {
        // When no password was saved, an empty string is passed to decryption.
        return decryptNonAcaPwd(context, getPrefs(context).getString("non_aca_useroption", ""));
    }

    public static String getNonAcaUserName(Context context)
    {
        return getPrefs(context).getString("non_aca_username", "");
    }

    public static String getProfileId(Context context)
    {
        return getPrefs(context).getString("profile_id", "");
    }

    public static void saveClientBaseVersion(Context context,final int version)
    {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("client_base_version",version).commit();
    }
    
    /**
     * saveDomain is stored under the prefix key and saveDropDownOption under the domain key. So
     * getNonAcaPrefix returns saveDomain and getNonAcaDomain returns the drop-down option.
     */
    public static void saveNonAcaCredentials(Context context, String saveDomain, String saveUserName, String saveDropDownOption, String saePwd)
    {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("non_aca_prefix", saveDomain);
        editor.putString("non_aca_username", saveUserName);
        editor.putString("non_aca_domain", saveDropDownOption);
        // Encryption may first create the key and commit it in its own edit, before these
        // credentials are committed.
        String encrypted = encryptNonAcaPwd(context, saePwd);
        editor.putString("non_aca_useroption", encrypted);
        editor.commit();


    }

    public static void setAcaDeactivated(Context context,final boolean isDeactivated)
    {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("aca_deactivated", isDeactivated).commit();
    }
    
    /**
     * Both values go in one commit, so they are written together.
     */
    public static void setAcaDeactivationStateAndVersion(Context context,final Boolean is_deactivated, int clientBaseVersion)
    {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("aca_deactivated", is_deactivated);
        editor.putInt("client_base_version",clientBaseVersion);
        editor.commit();
    }

    public static void setAcaDomainList(Context context,ArrayList<String> domainList)
    {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // A null list is stored as size 0, and the indexed entries from earlier saves are left in
        // place.
        if (domainList != null)
        {
            editor.putInt("aca_domain_list_size", domainList.size());
            // Saving ["a","b"] stores size 2, domainList_0 = "a" and domainList_1 = "b". A
            // domainList_2 left from a longer earlier list stays but is never read, because
            // getAcaDomainList stops at the stored count.
            for (int i = 0; i < domainList.size(); i++)
            {
                editor.remove("domainList_" + i);
                editor.putString("domainList_" + i, domainList.get(i));
            }
        }
        else
        {
            editor.putInt("aca_domain_list_size", 0);
        }
        editor.commit();
    }

    public static void setAcaUIState(Context context, final int state)
    {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("aca_ui_state", state).commit();
    }

    public static void setProfileId(Context context, String profileId)
    {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("profile_id", profileId).commit();
    }
}
