/*
 * Declares native functions that check HTML text for a node, optionally with a given value, and
 * loads the native library when the class initializes, logging either success or the link error.
 */
package com.xml.libxml2;

import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.device.Logger2;

public class LibXml2Jni implements NonObfuscateable
{
	private static final String className = LibXml2Jni.class.getName();

	// Function for libxml2
	public static native boolean getIsHtmlNodeExists(String text,
												    String nodeSearchString);
	public static native boolean getIsHtmlNodeWithValueExists(String text,
													String nodeSearchString,
													String nodeValueString);

	static
    {
        try
        {
            // The name is mapped to a platform file name, such as libxml2.so on Android.
            System.loadLibrary("xml2");
            Logger2.info(className, "libxml2 library loaded successfully");
        }
        catch(UnsatisfiedLinkError e)
        {
        	Logger2.error(className, "Unable to load libxml2 library: ", e.getMessage());
        }
    }
}
