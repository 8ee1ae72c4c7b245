package com.sollevel.themis;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One authentication option for an access point, in the short-key JSON form "t", "ps", "pb", "rc".
 */
public class ProbeResult 
{
    public String type;
    /**
     * -1 marks a value the server did not send; responseCode defaults to 0 for the same case.
     */
    public int predictedSuccess = -1;
    public int probe = -1;
    public int responseCode = 0;

	/**
	 * Returns a JSONArray collection of all of the network probe objects from the list.
	 * If an exception occurs, the exception is logged and the current, valid
	 * entries in the JSONArray are still returned.
	 * 
	 * @return JSON Array
	 */
	public static JSONArray getResponseJsonObject(ArrayList<ProbeResult> results)
	{
		JSONArray resultArray = new JSONArray();
		
		// The try wraps the whole loop, so one failing put ends the loop and only the earlier
		// entries are returned.
		try
		{
			// A null list throws NullPointerException, which the JSONException handler does not
			// catch.
			for (ProbeResult probeResult : results)
			{	
				JSONObject obj = new JSONObject();
				obj.put("t", probeResult.type);
				obj.put("ps", probeResult.predictedSuccess);
				obj.put("pb", probeResult.probe);
				obj.put("rc", probeResult.responseCode);
				
				resultArray.put(obj);
			}
		}
		catch (JSONException e) 
		{
			Log.e("OM.ThemisNetworksResp", "Exception occurred : ", e);
		}
		
		return resultArray;
	}

	/**
	 * Returns a string representation of the JSONArray built from the given probe results.
	 * @param results The probe results that are converted to a JSONArray.  
	 * 
	 * @return String
	 */
	public static String getResponseJsonString(ArrayList<ProbeResult> results)
	{
		String resultStr = "";
		resultStr = getResponseJsonObject(results).toString();
		return resultStr;
	}

    /**
     * Creates a collection of network probe objects from a JSON string. 
     * @param jsonString The string that gets parsed into the network probe objects.
     * 
     * @return List
     */
	public static List<ProbeResult> parseJson(String jsonString)
	{
        List<ProbeResult> results = new ArrayList<ProbeResult>();
        try 
        {
            JSONArray resultArray = new JSONArray(jsonString);
            for(int i = 0; i < resultArray.length(); i++)
            {
                // The cast fails with ClassCastException, which is not caught here, if an element
                // is not an object.
                JSONObject obj = (JSONObject) resultArray.get(i);
                
                ProbeResult response = new ProbeResult();
                
                response.type = obj.getString("t");
                response.probe = obj.getInt("pb");
                // "rc" is optional and falls back to 0, but "t", "pb" and "ps" are required; a
                // missing one ends parsing and keeps only the earlier entries.
                response.responseCode = obj.optInt("rc", 0);
                response.predictedSuccess = obj.getInt("ps");
                
                results.add(response);
            }
        } 
        catch (JSONException e) 
        {
            Log.e("OM.ThemisNetworksResp", "Exception occurred : ", e);
        }
        
        return results;
	}
	
    /**
     * Sets the predicted success property.
     * 
     * @param predictedSuccess The predicted success value.
     * 
     * @return void
     */
    public void setPredictedSuccess(int predictedSuccess)
    {
        this.predictedSuccess = predictedSuccess;
    }
}
