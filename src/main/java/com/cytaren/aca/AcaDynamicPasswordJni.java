package com.cytaren.aca;

import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.device.Logger2;

public class AcaDynamicPasswordJni implements NonObfuscateable
{
    // loads the native dyncred-jni library
    static
    {
        // Runs once when the class is first used; if the library cannot be loaded, the class fails
        // to initialise and no method here can be called.
        System.loadLibrary("dyncred-jni");
    }

    // native functions

    /**
     * Gets the dynamic password.
     *
     * @param logPath
     *            the log path
     * @param password
     *            the password
     * @param platformType
     *            the platform type {@link PlatformType#values()}
     * @param userName
     *            the user name
     * @param domain
     *            the domain
     * @return the dynamic password
     */
    private static native String generateDynamicPassword(String logPath, String password, int platformType, String userName,
        String domain);

    /**
     * Gets the dynamic password.
     *
     * @param logPath
     *            the log path
     * @param password
     *            the password
     * @param platformType
     *            the platform type {@link PlatformType#values()}
     * @param userName
     *            the user name
     * @param domain
     *            the domain
     * @return the dynamic password
     */
    public static String getDynamicPassword(String logPath, String password, int platformType, String userName,
        String domain)
    {
        // Starts empty so that a failure in the native call still yields an empty string, not
        // null.
        String generatedPassword = "";
        try
        {
            // The native code may still return null; only an exception falls back to the empty
            // string.
            generatedPassword = generateDynamicPassword(logPath, password, platformType, userName, domain);
        }
        catch (Exception e)
        {
            // Exceptions are logged and swallowed, so callers must treat an empty result as
            // failure.
            Logger2.error("OM.AcaDynamicPasswordJni", e);
        }
        // Only the length is logged, never the password itself, and a null result is logged as
        // length 0.
        Logger2.info("OM.AcaDynamicPasswordJni", "dynamic password length:", (generatedPassword != null) ? generatedPassword.length() : 0);
        return generatedPassword;
    }

    /**
     * Different platforms for which dynamic password is generated.
     */
    public enum PlatformType
    {
        /**
         * The byte codes follow declaration order, so ordinal() and getValue() agree; keep them
         * aligned when adding entries.
         */
        eANDROID((byte) 0), eIOS((byte) 1), eWINDOWS_PHONE((byte) 2), eWINDOWS_DESKTOP((byte) 3), eMAC((byte) 4), eWINDOWS_TOUCH(
            (byte) 5);

        private byte value;

        private PlatformType(byte value)
        {
            this.value = value;

        }

        public byte getValue()
        {
            return value;
        }
    }
}
