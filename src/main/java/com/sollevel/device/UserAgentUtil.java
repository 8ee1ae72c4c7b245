package com.sollevel.device;

import android.os.Build;

/**
 * Builds the HTTP User-Agent header value.
 */
public class UserAgentUtil {

    private static String buildAgentString() {
        String userAgent = ""; //default to empty user-agent string
        try {
            String vmName = System.getProperty("java.vm.name", "");
            String vmVersion = System.getProperty("java.vm.version", "");
            String os = System.getProperty("os.name", "");

            // Produces, for example, "Dalvik/2.1.0 (Linux;U;Android 9;Pixel;Build/PQ3A)". Missing
            // VM properties appear as empty fields.
            userAgent =  String.format("%s/%s (%s;U;Android %s;%s;Build/%s)", vmName, vmVersion, os, Build.VERSION.RELEASE, Build.MODEL, Build.ID);
        } catch (Exception e) {
            Logger2.error("SMC.UserAgentUtil", e.getMessage());
        }
        return userAgent;
    }

    /**
     * returns user-agent string. 
     * The function gets user-agent from the System property http.agent. 
     * If the property is not found, it creates a basic user-agent with system information.
     * 
     * @return  user-agent String that should be used in the http header
     */
    public static String getUserAgent() {
        String userAgent="";
        try {
            //first try to get the useragent from property
            String httpAgent = System.getProperty("http.agent");
            // The http.agent system property is preferred. When it is missing or empty, a string
            // is built from VM and build properties.
            if (!StringUtils.isNullOrEmpty(httpAgent)) { 
              userAgent=httpAgent;
            } else {
                //create a User-agent string from System information
                userAgent = buildAgentString();
                if (StringUtils.isNullOrEmpty(userAgent)) {
                    userAgent="Dalvik (Linux; U; Android)";
                }

            }
        } catch(Exception e) {
            Logger2.error("SMC.UserAgentUtil", e.getMessage());
            // Ensures the result is never empty, even after an exception, by falling back to the
            // fixed default.
            if (StringUtils.isNullOrEmpty(userAgent)) {
                //re-create the user-agent string from System information
                userAgent=buildAgentString();
                if (StringUtils.isNullOrEmpty(userAgent)) {
                    userAgent="Dalvik (Linux; U; Android)"; //default Android user-agent string
                }
            }
        }
        return userAgent;
    }
}
