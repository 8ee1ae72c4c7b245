/*
 * Looks up, once through a lazily built singleton, the public WifiConfiguration fields whose names
 * match eight enterprise EAP keys, along with the setValue method of the nested EnterpriseField
 * class, which is loaded by name. setEnterpriseField then reads the matching field's object from a
 * given configuration and calls setValue on it with the string. A missing class or field leaves
 * the lookup partly empty, and the constructor only prints the exception instead of throwing it.
 */
package com.sollevel.conn.wlan;

import android.net.wifi.WifiConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility class for retrieving and setting enterprise EAP fields in WifiConfiguration
 * using reflections.
 * 
 */
public class EnterpriseFieldReflector {

	private static EnterpriseFieldReflector instance = null;
	private final String enterpriseFieldName = "android.net.wifi.WifiConfiguration$EnterpriseField";
	private Method setValueMethod;
	private boolean available;
	
	private class EnterpriseFieldEntry {
		String name;
		Field field;
		
		EnterpriseFieldEntry(String n) {
			name  = n;
		}
	}
	
	/**
	 * Each entry's field stays null until the constructor finds a public WifiConfiguration field
	 * with the same name, and setEnterpriseField treats a null field as unsupported and returns
	 * false.
	 */
	private EnterpriseFieldEntry fields[] = new EnterpriseFieldEntry[] {
			new EnterpriseFieldEntry("eap"), 
			new EnterpriseFieldEntry("phase2"),
			new EnterpriseFieldEntry("identity"), 
			new EnterpriseFieldEntry("anonymous_identity"),
			new EnterpriseFieldEntry("ca_cert"), 
			new EnterpriseFieldEntry("client_cert"),
			new EnterpriseFieldEntry("password"), 
			new EnterpriseFieldEntry("private_key") 
	};

	private EnterpriseFieldReflector() {
		try {
			Field[] wifiConfigurationFields = WifiConfiguration.class.getFields();
			for (Field field : wifiConfigurationFields) {
				for (EnterpriseFieldEntry f : fields) {
					if (field.getName().equals(f.name)) {
						f.field = field;
						break;
					}
				}
			}
			
			// available ends true only when all eight entries were matched, and any single null
			// field makes it false.
			available = true;
			for (EnterpriseFieldEntry f : fields) {
				if (f.field == null) {
					available = false;
				}
			}
			
	        Class<?> enterpriseFieldClass = Class.forName(enterpriseFieldName);
	    
	        Method[] methods = enterpriseFieldClass.getMethods();
	        // The first public method named setValue is taken, whatever its parameter list.
	        for (Method m : methods) {
	        	if (m.getName().equals("setValue")) {
	        		setValueMethod = m;
	        		break;
	        	}
	        }
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	

	public static EnterpriseFieldReflector getInstance() {
		if (instance == null) {
			instance = new EnterpriseFieldReflector();
		}
		
		return instance;
	}
	
	/**
	 * Set the enterprise field using reflection.
	 * 
	 * @return true if the enterprise field has been successfully set, false otherwise.
	 */
	boolean setEnterpriseField(String fieldName, 
			                   String fieldValue,
			                   WifiConfiguration wifiCfg) {
	    
		Field field = null;
		for (EnterpriseFieldEntry f : fields) {
			if (fieldName.equals(f.name)) {
				field = f.field;
				break;
			}
		}
		
		if (field != null) {
            try {
				// field.get reads the EnterpriseField object stored in wifiCfg, and setValue is
				// invoked on that object with the new string. True is returned only when the
				// invoke completes without throwing.
				setValueMethod.invoke(field.get(wifiCfg), fieldValue);
				return true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}  

		return false;
	}

}
