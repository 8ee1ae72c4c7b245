/*
 * Holds one network-probe response: its probe entries, maximum segment size, optional QoE metrics,
 * cellular-use state, restriction flag and mobile flag. getJsonString and parseJson serialize it
 * for storage. The "as" and "qoe" parts are stored as nested JSON strings and handed to
 * ProbeResult and QoeMetrics to encode and decode. Every instance rebuilt by parseJson is marked
 * as coming from the cache.
 */
package com.sollevel.themis;

import com.sollevel.device.Logger2;
import com.sollevel.themis.policy.CellularUsePreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemisApResponse
{
    public enum SourceType
    {
        DNS,
        REST,
        CACHE
    }

    public List<String> names = new ArrayList<String>();
    /**
     * -128 means no segment size is known; parseJson writes the same value when "mss" is absent or
     * null.
     */
    public int maxSegmentSize = -128;
    public ArrayList<ProbeResult> networks = new ArrayList<ProbeResult>();
    public QoeMetrics qoeMetrics;

    /**
     * Fixed at construction; a response rebuilt from JSON is always tagged CACHE whatever its
     * first source was.
     */
    private final SourceType source;
    private boolean mobile = false;

    private CellularUsePreference kronosState = CellularUsePreference.use;
    private int profileRestricted = 0;

    public String name;

    public ThemisApResponse(SourceType source)
    {
        this.source = source;
    }

    /**
     * Lower-cases each name, joins the names with commas and wraps them in parentheses after name.
     * For example, name "wifi" with names ["B","a"] gives "wifi(b,a)", or "wifi(a,b)" when sorting
     * is on. An empty list gives "wifi()", because the last character is then '(' and nothing is
     * removed.
     */
    private String buildKey(boolean includeSeparator)
    {
        StringBuilder sb = new StringBuilder();

        List<String> nms = new ArrayList<String>(names);
        if (includeSeparator)
            Collections.sort(nms);

        sb.append('(');
        for (String s : nms)
            sb.append(s.toLowerCase()).append(',');

        // Remove the last ','
        if (sb.charAt(sb.length() - 1) == ',')
            sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        sb.insert(0, name);

        return sb.toString();
    }

    /**
     * Returns a new ThemisApResponse by taking json string
     *
     * @param json
     *        a JSON string object to process
     */
    public static ThemisApResponse parseJson(String json)
    {
        try
        {
            JSONObject j = new JSONObject(json);
            ThemisApResponse themisApResponse = new ThemisApResponse(SourceType.CACHE);
            // Reads fields in the form getJsonString writes them. "as" is required: if it is
            // missing, getString throws, the catch below logs it, and the method returns null.
            themisApResponse.maxSegmentSize = j.isNull("mss") ? -128 : j.getInt("mss");

            String networksResponseStr = j.getString("as");
            List<ProbeResult> networks = ProbeResult.parseJson(networksResponseStr);
            themisApResponse.networks.addAll(networks);

            if (!j.isNull("qoe"))
            {
                String qoeStr = j.getString("qoe");
                // QoeMetrics.parseJson can return null, so qoeMetrics may stay null even when
                // "qoe" is present.
                QoeMetrics parseJson = QoeMetrics.parseJson(qoeStr);
                themisApResponse.qoeMetrics = parseJson;
            }

            CellularUsePreference defaultValue = CellularUsePreference.use;
            // The stored text is matched by enum name against CellularUsePreference; a missing or
            // null "ks" falls back to use.
            CellularUsePreference state = !j.isNull("ks") ? CellularUsePreference.valueOf(j.getString("ks")) : defaultValue;
            themisApResponse.setKronosState(state);

            if (!j.isNull("pr"))
                themisApResponse.setProfileRestricted(j.getInt("pr"));
            
            if (!j.isNull("mob"))
                themisApResponse.setIsMobile(j.getBoolean("mob"));

            return themisApResponse;
        }
        catch (JSONException e)
        {
            Logger2.error("OM.ThemisAPResponse", "Exception occurred ", e);
        }

        return null;
    }

    /**
     * @return {@code true} if the Kronos state is "use", and false otherwise
     */
    public boolean canUse()
    {
        return kronosState == CellularUsePreference.use;
    }

    /**
     * Serializes this response to a JSON string
     */
    public String getJsonString()
    {
        JSONObject j = new JSONObject();
        try
        {
            // If an exception occurs partway through, it is logged, and the JSON built up to that
            // point is still returned.
            j.put("mss", maxSegmentSize);
            String networksResponseStr = ProbeResult.getResponseJsonString(networks);
            j.put("as", networksResponseStr);
            j.put("ks", kronosState.toString());
            j.put("pr", profileRestricted);

            // "qoe" is written only when metrics exist, which parseJson accepts because it checks
            // isNull before reading it.
            if (qoeMetrics != null)
            {
                String qoeResponseStr = QoeMetrics.getResponseJsonString(qoeMetrics);
                j.put("qoe", qoeResponseStr);
            }
            
            j.put("mob", isMobile());
        }
        catch (Exception e)
        {
            Logger2.error("OM.ThemisAPResponse", "Exception occurred ", e);
        }
        return j.toString();
    }

    /**
     * Returns the first entry in list order whose probe is 1, or null when there is none.
     */
    public ProbeResult getProbeAuthEntry()
    {
        ProbeResult probeResult = null;
        int size = networks.size();
        for (int i = 0; i < size; i++)
        {
            if (networks.get(i).probe == 1)
            {
                probeResult = networks.get(i);
                break;
            }
        }
        return probeResult;
    }

    public int getProfileRestricted()
    {
        return profileRestricted;
    }

    /**
     * Stricter than getProbeAuthEntry, because it also requires responseCode 1; returns null when
     * no entry matches both.
     */
    public ProbeResult getRecoveryProbe()
    {
        ProbeResult probeResult = null;

        if (networks != null)
        {
            for (int i = 0; i < networks.size(); i++)
            {
                // Look for a probe entry whose response code is 1
                if (networks.get(i).responseCode == 1 && networks.get(i).probe == 1)
                {
                    probeResult = networks.get(i);
                    break;
                }
            }
        }

        return probeResult;
    }

    /**
     * @return the source
     */
    public SourceType getSource()
    {
        return this.source;
    }

    /**
     * Returns the list this object holds, not a copy, so changes a caller makes show up in this
     * response.
     */
    public ArrayList<ProbeResult> getThemisNetworksResponse()
    {
        return networks;
    }

    public boolean isMobile()
    {
        return mobile;
    }

    public void setIsMobile(boolean mobile)
    {
        this.mobile = mobile;
    }

    public void setKronosState(CellularUsePreference kronosState)
    {
        this.kronosState = kronosState;
    }

    public void setProfileRestricted(int pr)
    {
        profileRestricted = pr;
    }
    
    /**
     * Passes false so the names keep their list order instead of being sorted.
     */
    @Override
    public String toString()
    {
        return buildKey(false);
    }
}
