/*
 * Pairs one CellularNetwork with the QoE metrics a server returned for it, keyed by the "tt"
 * string, and converts both to and from JSON. The network fields and the "qoes" array come from
 * the same JSON object and are written back into one object, so toJsonString output has the shape
 * parseJson reads. Errors are logged: parseJson gives null, toJsonString gives an empty string,
 * and parseQoes keeps the entries it stored before the error.
 */
package com.sollevel.themis.cellular;

import com.sollevel.themis.QoeMetrics;
import com.sollevel.device.Logger2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// container class for a cellular network response
public class ThemisCnResponse {
    public final CellularNetwork cellularNetwork;
    private static String logTag = "OM.Themis.cellular.ThemisCNResponse";

    /**
     * A HashMap keeps no order, so the "qoes" array is written in no particular order.
     */
    HashMap<String, QoeMetrics> qoeMetricsByTime = new HashMap<>();

    /**
     * The network is taken as given, and only the "qoes" array is read from the JSON.
     */
    public ThemisCnResponse(CellularNetwork cellularNetwork, JSONObject jsonResponse) {
        this.cellularNetwork = cellularNetwork;
        parseQoes(jsonResponse);
    }

    public ThemisCnResponse(JSONObject jsonResponse) {
        this.cellularNetwork = CellularNetwork.fromJsonObject(jsonResponse);
        parseQoes(jsonResponse);
    }

    private void addQoeMetrics(String tt, QoeMetrics qoe) {
        // one tt value associated with one qoe
        if (!qoeMetricsByTime.containsKey(tt)) {
            qoeMetricsByTime.put(tt, qoe);
        }
    }

    private void parseQoes(JSONObject jsonResponse) {

        try {
            // A missing or JSON-null "qoes" leaves the map empty.
            if (!jsonResponse.isNull("qoes")) {
                JSONArray jsonQoes = jsonResponse.getJSONArray("qoes");
                int len = jsonQoes.length();

                if (len == 0) {
                    return;
                }

                for (int i = 0; i < len; i++) {
                    JSONObject jsonQoe = jsonQoes.getJSONObject(i);
                    if (jsonQoe == null) {
                        continue;
                    }
                    // A missing "tt" throws, and the catch below then skips all remaining entries.
                    String tt = jsonQoe.getString("tt");
                    QoeMetrics qoe = null;
                    if (!jsonQoe.isNull("qoe")) {
                        // Entries with a null "qoe", or ones QoeMetrics cannot load, are skipped.
                        qoe = QoeMetrics.loadJsonObject(jsonQoe.getJSONObject("qoe"));
                        if (qoe != null) {
                            addQoeMetrics(tt, qoe);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger2.e(logTag, "Exception occurred while reading response ", e.getMessage());
        }
    }

    /**
     *
     * @param jsonCnResponseString json string of the response
     * @return null in case of any problems
     */
    public static ThemisCnResponse parseJson(final String jsonCnResponseString) {
        try {
            JSONObject cnResponse = new JSONObject(jsonCnResponseString);
            return new ThemisCnResponse(cnResponse);
        } catch (Exception e) {
            Logger2.e(logTag, "Exception occurred while converting to string ", e.getMessage());
            return null;
        }
    }

    /**
     * @return json string that represents serialized rep of this response object
     */
    public String toJsonString() {
        try {
           // If toJsonObject returned null, the put of "qoes" below throws and the method returns
           // an empty string.
           JSONObject jsonCN = cellularNetwork.toJsonObject();
            // build qoes array
            JSONArray jsonQoes = new JSONArray();
            Iterator<Map.Entry<String, QoeMetrics>> it = qoeMetricsByTime.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, QoeMetrics> entry = it.next();
                String tt = entry.getKey();
                QoeMetrics qoe = entry.getValue();

                JSONObject jsonQoe = new JSONObject();
                jsonQoe.put("tt", tt);
                // Values stored by parseQoes are never null, so every entry written here carries a
                // "qoe".
                if (qoe != null) {
                    jsonQoe.put("qoe", QoeMetrics.getResponseJsonObject(qoe));
                }
                jsonQoes.put(jsonQoe);
            }

            jsonCN.put("qoes", jsonQoes);
            return jsonCN.toString();
        } catch (Exception e) {
            Logger2.e(logTag, "Exception occurred while converting to string ", e.getMessage());
            return "";
        }
    }
}
