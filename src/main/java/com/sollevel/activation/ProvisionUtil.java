/*
 * Reports whether the bundled raw profile resource has content by opening it and reading once into
 * a 4096-byte buffer, where any positive byte count means the profile is present. A null context,
 * a null stream or any exception gives false.
 */
package com.sollevel.activation;

import android.content.Context;
import android.content.res.Resources;

import com.sollevel.ResourceIds;
import com.sollevel.device.Logger2;

import java.io.InputStream;

public class ProvisionUtil {
    private static String TAG = "OM.ProvisionUtil";

    public static boolean isNonEmptyProfilePresent(Context context){
        boolean result = false;
        if(context == null){
            Logger2.error(TAG, "Application context is null" );
            return false;
        }
        InputStream stream = null;
        Resources rs = context.getResources();
        try{
            stream = rs.openRawResource(ResourceIds.RawIds.open_mobile_profile);
            if (stream == null)
                return result;
            // One read may fill less than the buffer, but any positive count is enough; an empty
            // resource returns -1, which gives false.
            int count = stream.read(new byte[4096]);
            result = ( count > 0 );
            Logger2.info(TAG, ( result ? "profile found" : "profile NOT found") );
        }catch(Exception e){
            Logger2.error(TAG, "isNonEmptyProfilePresent " + e.getMessage() );
        }
        return result;

    }
}
