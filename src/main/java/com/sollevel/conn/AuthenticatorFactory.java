package com.sollevel.conn;

import android.content.Context;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.ixvirio.IxviRioAuthenticator;
import com.sollevel.auth.fhis.FHISAuthenticator;
import com.sollevel.auth.flt1.Flt1Authenticator;
import com.sollevel.auth.gis.CgAuthenticator;
import com.sollevel.auth.gis.GcAuthenticator;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.l.logging.ConnectionLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is for obtaining a valid authenticator for the any specific network in use.
 * 
 */
public class AuthenticatorFactory {

	/**
	 * One authenticator per method, shared by every caller; only getAuthenticator guards this map
	 * with its lock.
	 */
	static Map<AuthMethod, AuthController> authenticators = new HashMap<AuthMethod, AuthController>();

	/**
	 * Calls uninitialize and removes the entry from the map.
	 */
	public static void closeAuthenticator(AuthMethod method) {

		AuthController authenticator = authenticators.remove(method);
		if (authenticator != null) {
			authenticator.uninitialize();
			ConnectionLogger.i("OM.AuthenticatorFactory", new Object[]{
			        String.format("closed %s authenticator", method) });
		}

	}

	public static void closeAuthenticators() {

		// The loop walks a copy of the keys because closeAuthenticator removes each entry;
		// the clear comes after the loop.
		for (AuthMethod method : authenticators.keySet().toArray(new AuthMethod[0])) {
			closeAuthenticator(method);
		}
		authenticators.clear();
	}

	/**
	 * Returns an authenticator for the specified method.
	 * 
	 * @param method - the authentication method
	 * @param context - the App context of the caller.
	 * @return an authenticator
	 */
	public static AuthController getAuthenticator(
	        AuthMethod method, Context context) {

		// Lookup, creation and put happen under one lock so two callers never build two
		// authenticators for the same method.
		synchronized (authenticators) {
			AuthController authenticator = authenticators.get(method);
			if (authenticator != null)
				return authenticator;

			// Any method not listed leaves the authenticator null, and null is returned without
			// anything being cached.
			switch (method) {
				case GIS:
					authenticator = new GisAuthenticator(context);
					break;
				case CG:
					authenticator = new CgAuthenticator(context);
					break;
				case GC:
					authenticator = new GcAuthenticator(context);
					break;
				case FHIS:
					authenticator = new FHISAuthenticator(context);
					break;
				case DS:
					authenticator = new IxviRioAuthenticator(context);
					break;
				case FLT1:
					authenticator = new Flt1Authenticator(context);
					break;
				default:
					break;
			}

			if (authenticator != null) {
				// The entry is stored before initialize runs, so a later lookup returns this
				// instance even if initialize has not finished.
				authenticators.put(method, authenticator);
				authenticator.initialize();
			}
			return authenticator;
		}
	}

}
