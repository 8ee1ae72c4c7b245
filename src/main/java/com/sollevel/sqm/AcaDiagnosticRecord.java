/*
 * Diagnostic record for an ACA migration that renders itself as SQM XML. Attributes extAttr1 to
 * extAttr4, held in the inherited attribute table, become child elements of a diag element; the
 * migration request and response are turned into nested JSON, HTML-encoded and placed in a payload
 * element stamped with the current time. The record also names its log file and the send file used
 * during upload, both in the app's private SQM directory, and supplies the sqmList header and
 * footer that wrap a whole batch of diag elements.
 */
package com.sollevel.sqm;

import android.content.Context;
import android.text.TextUtils;

import com.sollevel.aca.AcaMigration;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class AcaDiagnosticRecord extends AttributeTable implements SqmRecord {

    private String recType;
    private String subRecType;
    /**
     * Migration whose request and response become the JSON payload; may be null, which yields an
     * empty payload element.
     */
    private AcaMigration payload;

    public AcaDiagnosticRecord() {
        super();
    }

    /**
     * Assembles a JSONObject holding the ACA migration request parameters
     *       {
     *         "lang": value,
     *         "targetplatform": value,
     *       ...
     *       }
     */
    private JSONObject buildRequestParamsJson(AcaMigration.MigrationRequest requestStruct) {

        JSONObject acaRequestParams = new JSONObject();
        // A null request yields an empty object instead of failing.
        if(requestStruct != null) {
            // A put with a null value leaves that key out, and a JSONException stops the remaining
            // puts while keeping the fields already added.
            try {
                acaRequestParams.put("lang", requestStruct.getLang());
                acaRequestParams.put("targetplatform", requestStruct.getTargetplatform());
                acaRequestParams.put("targetclass", requestStruct.getTargetclass());
                acaRequestParams.put("productname", requestStruct.getProductname());
                acaRequestParams.put("productversion", requestStruct.getProductversion());
                acaRequestParams.put("guid", requestStruct.getGuid());
                acaRequestParams.put("manufacturer", requestStruct.getManufacturer());
                acaRequestParams.put("model", requestStruct.getModel());
                acaRequestParams.put("username", requestStruct.getUsername());
                acaRequestParams.put("passwordpresent", requestStruct.getPasswordpresent());
                acaRequestParams.put("profileid", requestStruct.getProfileid());
                acaRequestParams.put("customerid", requestStruct.getCustomerid());
                acaRequestParams.put("dialerid", requestStruct.getDialerId());
                acaRequestParams.put("timeStamp", requestStruct.getTimestamp());
                acaRequestParams.put("emailaddress", requestStruct.getEmailaddress());

            } catch (JSONException e) {
                Logger2.error("SQMAcaDiagnosticRecord", e.getMessage());
            }
        }
        return acaRequestParams;
    }

    /*
     * Assembles a JSONObject holding the ACA migration response
     *      {
     *        "httpResponseCode": value,
     *        "error": value,
     *        "acaMigrationResponseCode": value,
     *        "timeStamp": value,
     *        "username": value (only on "Success")
     *      }
     */
    private JSONObject buildResponseJson(AcaMigration.MigrationResponse responseStruct) {

        JSONObject acaMigrationResponse = new JSONObject();
        if(responseStruct != null) {
            try {
                acaMigrationResponse.put("httpResponseCode", responseStruct.getHttpResponseCode());
                acaMigrationResponse.put("error", responseStruct.getError());
                acaMigrationResponse.put("acaMigrationResponseCode", responseStruct.getAcaMigarationResponseCode());
                acaMigrationResponse.put("timeStamp", responseStruct.getTimestamp());

                // username is added only when the response code equals "Success", ignoring case.
                if(!StringUtils.isNullOrEmpty(responseStruct.getAcaMigarationResponseCode())
                        && responseStruct.getAcaMigarationResponseCode().equalsIgnoreCase("Success"))
                    acaMigrationResponse.put("username", responseStruct.getUsername());

            } catch (JSONException e) {
                Logger2.error("SQMAcaDiagnosticRecord", e.getMessage());
            }
        }
        return acaMigrationResponse;
    }

    /**
     * Builds the payload JSON:
     *
     *   { "acaMigrationRecord": {
     *         "acaRequestParams": { attribute: value, ... },
     *         "acaMigrationResponse": { attribute: value, ... }
     *     }
     *   }
     */
    private String buildPayloadJson() {
        // Without a payload the result is the empty string.
        if (payload != null) {
            JSONObject requestJson = buildRequestParamsJson(payload.request);
            JSONObject responseJson = buildResponseJson(payload.response);

            JSONObject acaMigrationRecord = new JSONObject();
            try {
                JSONObject acaMigRecordData = new JSONObject();
                acaMigRecordData.put("acaRequestParams", requestJson);
                acaMigRecordData.put("acaMigrationResponse", responseJson);
                acaMigrationRecord.put("acaMigrationRecord", acaMigRecordData);

            } catch (JSONException e) {
                Logger2.error("SQMAcaDiagnosticRecord", e.getMessage());
            }
            return acaMigrationRecord.toString();
        }
        return "";
    }

    /**
     * Builds a XML payload from data constructed by buildPayloadJson()
     */
    String buildPayloadXml() {
        // The JSON is HTML-encoded so its quotes and brackets cannot break the XML; for example
        // {"a":"b"} becomes {&quot;a&quot;:&quot;b&quot;}, with version fixed at 1 and the
        // timestamp in milliseconds at formatting time.
        return String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>",
                "acamigration",
                1,
                System.currentTimeMillis(),
                TextUtils.htmlEncode(buildPayloadJson()));
    }

    /**
     * Missing or empty attributes produce no element, so an unset extAttr3 is simply absent from
     * the diag XML.
     */
    protected void addAttribute(StringBuffer sb, String key) {
        String s = getAttribute(key);
        if(s != null && s.length() > 0)
            sb.append(String.format("<%s>%s</%s>\n", key, s, key));
    }

    public boolean appendFile() {
        return true;
    }

    public boolean containsAttribute(String key) {
        return containsKey(key);
    }

    /*
     *  Payload
     *       <sqmList>
     *  1)      <diagXML>         extAttr
     *  2)      payloadXML        payload
     *       </sqmList>
     *
     * example of SQM type="diag"
     *    <diag>
     *     <extAttr1>testing1</extAttr1>
     *     <extAttr2>testing2</extAttr2>
     *     <extAttr3>testing3</extAttr3>
     *     <extAttr4>testing4</extAttr4>
     *     <payload></payload>
     *    </diag>
     */
    public String formatACRecordFields() {
        // Example: with only extAttr1 set to "p.V1", the result is <diag><extAttr1>p.V1</extAttr1>
        // followed by a newline, the payload element and </diag>.
        StringBuffer diagXml = new StringBuffer(1024);
        addAttribute(diagXml, "extAttr1");
        addAttribute(diagXml, "extAttr2");
        addAttribute(diagXml, "extAttr3");
        addAttribute(diagXml, "extAttr4");

        StringBuilder builder = new StringBuilder();
        builder.append(diagXml);
        builder.append(buildPayloadXml());

        String elementXmlTag = builder.toString();
        return String.format("<diag>%s</diag>", elementXmlTag);
    }

    public String getAtrributeValue(String key) {
        return get(key);
    }

    /**
     * Path for new records; getSQMLogFileName returns the same path, and getDir creates the SQM
     * directory if it does not exist.
     */
    public String getFileName(Context context) {
        File dir = context.getDir("SQM", Context.MODE_PRIVATE);
        File sqmLog = new File(dir, "aca_diag.xml");
        return sqmLog.toString();
    }

    /**
     * The context is ignored; the text comes only from this record's attributes and payload.
     */
    public String getFormattedRecord(Context context) {
        return formatACRecordFields();
    }

    public String getRecType() {
        return recType;
    }

    public String getSQMLogFileName(Context context) {
        return getFileName(context);
    }

    /**
     * A distinct name lets an upload work on the renamed file while new records go to the log
     * file.
     */
    public String getSendFileName(Context context) {
        File dir = context.getDir("SQM", Context.MODE_PRIVATE);
        File sendLog = new File(dir, "sending_aca_diag.xml");
        return sendLog.toString();
    }

    public String getSubRecType() {
        return subRecType;
    }

    /**
     * Header and footer wrap the concatenated diag elements of a whole send file, not a single
     * record.
     */
    public String getXMLFooter() {
        return "</sqmList>";
    }

    public String getXMLHeader() {
        return "<sqmList>";
    }

    public void setPayload(AcaMigration payload) {
        this.payload = payload;
    }

    public void setRecType(String recType) {
        this.recType = recType;
    }
}
