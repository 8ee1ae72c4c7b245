/*
 * Wraps one private SharedPreferences file. Each policy's credentials live under two keys built
 * from Hotspot's prefixes plus the policy number, so set and delete must be given the same policy
 * value.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Local store for personal hotspot credentials, used when the ds_store_personal_creds_locally
 * resource is set. The values are kept on the device under the placeholder names that Hotspot
 * hands to the native library instead of them (prefix plus policy number).
 */
public class HotspotScriptStore {

  private static final String STORE_BUNDLE = "hotspot-script-store";

  private final SharedPreferences mStore;

  public HotspotScriptStore(Context context) {
    mStore = context.getSharedPreferences(STORE_BUNDLE, Context.MODE_PRIVATE);
  }

  /**
   * For example, policy 3 stores under each prefix followed by "3", and a second call for policy 3
   * overwrites both values.
   */
  public void credStoreCredSet(String username, String password, int policy) {
    // commit() writes before returning, so the calling thread waits for the disk write.
    mStore.edit()
        .putString(Hotspot.LOCAL_CRED_USERNAME_STORAGE_PREFIX + policy, username)
        .putString(Hotspot.LOCAL_CRED_PASSWORD_STORAGE_PREFIX + policy, password)
        .commit();
  }

  public void credStoreCredDelete(int policy) {
    mStore.edit()
        .remove(Hotspot.LOCAL_CRED_USERNAME_STORAGE_PREFIX + policy)
        .remove(Hotspot.LOCAL_CRED_PASSWORD_STORAGE_PREFIX + policy)
        .commit();
  }
}
