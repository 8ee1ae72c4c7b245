/*
 * Builds an activation confirmation XML document from string attributes in the inherited attribute
 * table and posts it to the configured activation-confirm URL. Values are stored raw and escaped
 * when read through getAttribute, so every inserted value passes through StringUtils.XmlEscape.
 * The HTTP result is only logged; nothing is retried or kept.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.config.ConfigManager;
import com.sollevel.device.AppConstants;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;

import java.net.HttpURLConnection;

public class ActivationConfirmSender extends AttributeTable {

    public enum ActivationSource {
        Generic,
        Code,
        Wizard,
        Accuris,
        API
    }

    /**
     * Element order is fixed: bundleRequest, comments, companyId, guid, pin, principal, profileId,
     * profileVersion, status, with bundleClass, name, platform and version nested inside
     * bundleRequest.
     */
    private String buildConfirmationXml() {
        String bundleRequestXml = String.format("<bundleRequest>%s%s%s%s</bundleRequest>",
            String.format("<bundleClass>%s</bundleClass>", getAttribute("bundleClass")),
            String.format("<name>%s</name>", getAttribute("name")),
            String.format("<platform>%s</platform>", getAttribute("platform")),
            String.format("<version>%s</version>", getAttribute("version")));

        // The nai element sits inside user, which follows email within principal.
        String principalXml = String.format("<principal>%s<user>%s</user></principal>",
                String.format("<email>%s</email>", getAttribute("email")),
                String.format("<nai>%s</nai>", getAttribute("nai")));

        String confirmationXml = String.format("<activationConfirmation>%s%s%s%s%s%s%s%s%s</activationConfirmation>",
                bundleRequestXml,
                String.format("<comments>%s</comments>", getAttribute("comments")),
                String.format("<companyId>%s</companyId>", getAttribute("companyId")),
                String.format("<guid>%s</guid>", getAttribute("guid")),
                String.format("<pin>%s</pin>", getAttribute("pin")),
                principalXml,
                String.format("<profileId>%s</profileId>", getAttribute("profileId")),
                String.format("<profileVersion>%s</profileVersion>", getAttribute("profileVersion")),
                String.format("<status>%s</status>", getAttribute("status")));
        return confirmationXml;
    }

    /**
     * Every value placed in the XML goes through this override; getRawAttribute still returns the
     * stored text.
     */
    @Override
    public String getAttribute(String key) {
        return StringUtils.XmlEscape(getRawAttribute(key));
    }

    public void sendActivationConfirmRecord(Context context, ActivationSource activationSource) {

        // Serializes concurrent sends made through the same sender object.
        synchronized (this) {
            Logger2.info("OM.ActivationRecord", "sendHttpRequest with ActivationConfirmRecord");
            String activationdConfirmRecord = String.format("%s", buildConfirmationXml());

            ConfigManager config = ConfigManager.getInstance(context);
            String url = config.getActivationConfirmURL();
            ActivationHttpRequest httpReq = new ActivationHttpRequest(AppConstants.appName);
            httpReq.getHttpClient().setContentType("text/xml");
            // request type 1 is a POST
            httpReq.sendHttpRequest(url, 1, activationdConfirmRecord);
        }
    }

    /**
     * Callback target that logs success on HTTP 200 and failure on any other status.
     */
    private class ActivationHttpRequest implements HttpCallback {

        HttpRequestClient httpClient = null;

        public ActivationHttpRequest(String userAgentString) {
            httpClient = new HttpRequestClient(this, userAgentString);
        }

        public HttpRequestClient getHttpClient() {
            return httpClient;
        }

        @Override
        public void httpInterfaceCallback(Request2 tmpInterface) {

            if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
                Logger2.info("OM.ActivationRecord", "Successfully sent the activation confirm record");
            } else {
                Logger2.error("OM.ActivationRecord", "Failed to send activation confirm record");
            }
        }

        public void sendHttpRequest(String url, int type, String xmlReq) {
            httpClient.sendHttpRequest(url, type, xmlReq);
        }
    }
}
