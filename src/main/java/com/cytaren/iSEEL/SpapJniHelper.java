/*
 * Lazily created singleton exposing native SPAP calls from the IpSpap library. The static block
 * tries to load the library once, at class initialization, and records the outcome in
 * libraryLoaded. spapEncrypt calls the native encrypt only when loading worked; otherwise it logs
 * and returns an empty IpSpapReturnInfo.
 */
package com.cytaren.iSEEL;

import android.util.Log;

public class SpapJniHelper
{
    private static boolean libraryLoaded = false;
    static SpapJniHelper instance = null;

    static
    {
        try
        {
            System.loadLibrary("IpSpap");
            libraryLoaded = true;

            Log.i("OM.SpapJniHelper", "iSEEL library loaded successfully");
        }
        catch(UnsatisfiedLinkError e)
        {
            // The link error is caught so class initialization still succeeds; the flag stays
            // false and spapEncrypt takes its fallback path.
            Log.e("OM.SpapJniHelper", "Unable to load iSEEL library - iSEEL will not be supported");
            libraryLoaded = false;
        }

    }

    public static SpapJniHelper getInstance()
    {
        // Double-checked: the unlocked test skips locking once created, and the locked test stops
        // two threads from both constructing.
        if (instance == null)
        {
            synchronized (SpapJniHelper.class)
            {
                if (instance == null)
                {
                    instance = new SpapJniHelper();
                }
            }
        }

        return instance;
    }

    private SpapJniHelper()
    {

    }



    public native int SetSpapLogConfig(String logDir, int logLevel);
    public native IpSpapReturnInfo encrypt(String algorithm, String publicKey, String passwordIn,
                                           String pointIn, String pointDirIn,
                                           String eccFormatIn, String pkDirectionIn);
    public native IpSpapReturnInfo decrypt(String algorithm, String privateKey,
                                           String eccStringIn, String eccFormatIn, String encryptedPasswordIn );


    public IpSpapReturnInfo spapEncrypt(String algorithm, String publicKey,
                                        String passwordIn, String pointIn, String pointDirIn,
                                        String eccFormatIn, String pkDirectionIn)
    {
        // Result for a missing library: code 0 and all strings null. Callers such as encryptOnce
        // detect this through the null ECC string.
        IpSpapReturnInfo retInfo = new IpSpapReturnInfo();

        if (libraryLoaded == true)
            retInfo = encrypt(algorithm, publicKey, passwordIn, pointIn, pointDirIn,
                               eccFormatIn, pkDirectionIn);
        else
        {
            Log.e("OM.SpapJniHelper", "iSEEL library not loaded.Encrypt Failed.");
        }

        return retInfo;
    }



}
