package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.device.ActivityDetectionUtil;
import com.sollevel.device.BatteryMonitor;
import com.sollevel.device.BatteryStatus;
import com.sollevel.device.EventHandlerThread;
import com.sollevel.device.Logger2;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMDemeterPerceptronEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.network.NetworkCollection;
import com.sollevel.receivers.EventReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Realizes a periodic snapshot of all available WIFI networks, computes a 'difference' 
 * between successive network snapshots, and decides whether or not to broadcast an 
 * OMDemeterPerceptronEvent
 * 
 */
class DemeterPerceptronController extends EventHandlerThread
{
		
	private class InputParams
	{
		/*
		 * battery state (%)
		 */
		float batteryPercent = 0.f;
		/*
		 * charger connected (true/false)
		 */
		boolean charging = false; 
		/*
		 * device is not moving (true/false)
		 */
		boolean stationary = false; 
		
		/*
		 * elapsed time (seconds) used for the interval calculation
		 */
		double elapsedSeconds = 0.;
		
		
		/**
		 * Creates a printable string representation of this inputParams
		 */
		@Override
		public String toString()
		{
			// elapsedSeconds is left out of this string.
			return  "battery: " + batteryPercent +
					" charging: " + charging + 
					" stationary: " + (stationary ? "true" : "false");
		}
	}
	
	private class ControllerOutput
	{
		/**
		 * indicates whether the controller has decided new data should be collected
		 */
		boolean collect = false;
		/**
		 * collection frequency
		 */
		public double frequency = 5.;
		
		/**
		 * Creates a printable representation of this ControllerOutput
		 */
		@Override
		public String toString()
		{
			return "collect: " + this.collect  + " freq: "+ this.frequency;
		}
	}
	
	private class NetworksProcessedListener extends EventReceiver<OMNetworksProcessedEvent>
	{
		@Override
		public void onEvent(OMNetworksProcessedEvent event)
		{
			if (event != null)
			{
				NetworkCollection networkCollection = event.getNetworkList();
				postEvent(new AvailableNetworksEvent(networkCollection, event.getNoConnectReason()));
			}
		}
	}
	
	private class AvailableNetworksEvent extends EventHandlerThread.Event
	{
		private NetworkCollection networkList;
		private int noConnectReason;
		AvailableNetworksEvent(NetworkCollection networkList, int noConnectReason)
		{
			super("AvailableNetworksEvent");
			this.networkList = networkList;
			this.noConnectReason = noConnectReason;
		}
	}
	
	private Context context;
	private EventType currentState;
	private NetworkSnapshot lastSnapshot = new NetworkSnapshot(new ArrayList<WifiNetwork>());
	private int lastNoConnectReason;

	/**
	 * All intervals are in seconds.
	 */
	private static final double min5min = 300.0;						// 5 minutes
	private static final double min10min = 600.0;						// 10 minutes
	private static final double min15min = 900.0;						// 15 minutes
	private static final double min20min = 1200.0;						// 20 minutes
	private static final double min24hr = 86400.0;					// 24 hours
	
	/**
	 * DemeterPerceptronController constructor
	 * @param context
	 */
	DemeterPerceptronController(Context context)
	{
		super("DemeterPerceptronController");
		// The thread starts before the event subscription exists, so it may run while no events
		// have arrived yet.
		super.start();
		if (context != null) 
		{
			this.context = context;
			registerNetworksProcessedListener();
		}
		
		super.setEventLoggingEnabled(false);
	}
	
	// Scales the elapsed time onto the range between 5 minutes and 24 hours
	private double computeInterval(double elapsedSeconds)
	{
		// Linear in elapsedSeconds: 0 gives 300 and 1 gives 86400. Values above 1 go past 24
		// hours.
		return min5min + ((elapsedSeconds) * (difference(min24hr, min5min))); 
	}	
    private double difference(double x, double y)
    {
		return x - y;
    }
    // builds the controller output from the input parameters
	private ControllerOutput buildOutput(InputParams inputParams)
	{
		if(inputParams == null)
		{
	    	Logger2.error("SMC.DemeterPerceptronController",  "inputParams  cannot be null");
	    	return null;
	    }
	    ControllerOutput output = null;
	    
	    // decide from charging state and battery level whether the device should collect data
	    output = decideResponse(inputParams.charging, inputParams.batteryPercent);
	    		
		// compute the collection frequency; with collection off it stays 0
		if (output.collect)
			output.frequency = calculateFrequency(inputParams);
		
		return output;
	}
	
	private ControllerOutput decideResponse(boolean charging, float fBatteryPercent)
	{
		ControllerOutput output = new ControllerOutput();
		double dFrequency = min10min;
		// Charging overrides battery level. Below 30% and not charging, collection stops.
		if (charging || fBatteryPercent >= 70.0f)
		{
			output.collect = true;
			dFrequency = min10min;
		}
		else if (fBatteryPercent >= 50.0f && fBatteryPercent < 70.0f)
		{
			output.collect = true;
			dFrequency = min15min;
		}
		else if (fBatteryPercent >= 30.0f && fBatteryPercent < 50.0f)
		{
			output.collect = true;
			dFrequency = min20min;
		}
		else
		{
			output.collect = false;
			dFrequency = 0.0;
		}
		
		output.frequency = dFrequency;
		
		Logger2.debug("SMC.DemeterPerceptronController", 
				String.format("outputResponse  %s for batteryPercent = %.01f, charging = %b", output.toString(), fBatteryPercent, charging));
		
		return output;
	}
	
	private List<WifiNetwork> applyNetworks(EventType eventType, List<WifiNetwork> newNetworks, int noConnectReason)
	{
		List<WifiNetwork> smockerList = new ArrayList<WifiNetwork>();
		
		// This is the snapshot's own map, so the merges below change lastSnapshot in place.
		HashMap<String, WifiNetwork> smockerMap = lastSnapshot.getNetworkMap();

		// merge the new networks into the existing map, combining access points of duplicate networks
		if (EventType.MERGE == eventType ||
			EventType.STOP == eventType)
		{
			for(WifiNetwork newNetwork : newNetworks)
			{
				// A reason of 0 or less leaves each network's existing reason unchanged.
				if(noConnectReason > 0)
					newNetwork.setNoConnectReason(noConnectReason);
				
				// check to see if the network already exists in the smockerMap
				if (smockerMap.containsKey(newNetwork.getSSID()))
				{					
					// it exists, so merge in the additional access points
					WifiNetwork existingNetwork = smockerMap.get(newNetwork.getSSID());				
					if (existingNetwork != null)
						existingNetwork.addAccessPoints(newNetwork.getAccessPointList());						
				}
				else
				{
					// it does not exist, so just add it
					smockerMap.put(newNetwork.getSSID(), newNetwork);
				}	
			}
		}
		else
		{
			// For START and RESTART, lastSnapshot is replaced by the new networks only, and its
			// map is used for the returned list.
			lastSnapshot = new NetworkSnapshot(newNetworks);
			smockerMap = lastSnapshot.getNetworkMap();
			
			if(noConnectReason > 0)
			{
				for(WifiNetwork network : newNetworks)
				{
					network.setNoConnectReason(noConnectReason);
					smockerMap.put(network.getSSID(), network);
				}
			}
		}
		
		Iterator hmi = smockerMap.entrySet().iterator();
		while(hmi.hasNext())
		{
			Map.Entry<String, WifiNetwork> entry = (Map.Entry<String, WifiNetwork>)hmi.next();
			// Values are cloned so the broadcast list does not share objects with the stored map.
			smockerList.add(entry.getValue().clone());
		}
		
		return smockerList;
	}

	private void registerNetworksProcessedListener()
	{
		EventCenter.getInstance().subscribe(OMNetworksProcessedEvent.class, new NetworksProcessedListener());
	}
	
	private void processSnapshot(NetworkSnapshot newSnapshot, int noConnectReason)
	{
		// safety check
		if(newSnapshot != null && newSnapshot.getNetworkMap() != null)
		{
			// Empty scans are dropped, so lastSnapshot and lastNoConnectReason keep their previous
			// values.
			if(newSnapshot.getNetworkMap().isEmpty())
				return;
		}
		
		InputParams inputParams = new InputParams();

		String currentSessionId = ConnectionManager.getInstance(context).getCurrentSessionId();
		
		// Compute the overlap of the new snapshot against the last snapshot
		// and the last snapshot against the newSnapshot
		double dOverlap = 1.0;
		double cmpOverlap = 1.0;
		
		if (lastSnapshot != null)
			dOverlap = lastSnapshot.overlap(newSnapshot);
		 
		if (newSnapshot != null) 
			cmpOverlap = newSnapshot.overlap(lastSnapshot);
		
		BatteryStatus status = BatteryMonitor.getCurrentBatteryStatus();
		inputParams.batteryPercent = status.getBatteryPercent();
		inputParams.charging = status.isCharging();
		inputParams.stationary = !ActivityDetectionUtil.isMoving();
		
		// A change in noConnectReason always forces a restart rather than a merge. Otherwise,
		// either 90% of the new access points were already known, or 70% of the old ones are still
		// visible.
		boolean isMerge = lastNoConnectReason == noConnectReason &&  
				(dOverlap > 0.90 || cmpOverlap > 0.70);
		
		ControllerOutput cOutput = buildOutput(inputParams);
		
		if(cOutput != null)
			broadcastState(isMerge, cOutput.collect, cOutput.frequency, new ArrayList<WifiNetwork>(newSnapshot.getNetworkMap().values()), currentSessionId, noConnectReason);
		
		lastNoConnectReason = noConnectReason;
	}
	
	/**
	 * Processes the networks of an available networks event as a new snapshot
	 * @param event
	 */
	private void dispatchEvent(AvailableNetworksEvent event)
	{
		// Holds the controller lock for the whole snapshot pass, including the broadcast.
		synchronized (this)
		{
			NetworkCollection networkCollection = event.networkList;
			if (networkCollection != null)
			{
				ArrayList<WifiNetwork> wifiNetworks = networkCollection.getAllNetworks();
				processSnapshot(new NetworkSnapshot(wifiNetworks), event.noConnectReason);
			}
		}
	}
	
	/**
	 * Broadcast the start/stop state for network data collection
	 * @param isMerged
	 * @param collect
	 * @param frequency
	 * @param newNetworkList
	 * @param sessionId
	 * @param noConnectReason
	 */
	private void broadcastState(boolean isMerged, boolean collect, double frequency, List<WifiNetwork> newNetworkList, String sessionId, int noConnectReason)
	{
		EventType eventType = null;
		
		if (collect)
		{
			// A new start is sent only from the initial or stopped state. While running, the
			// overlap result chooses between MERGE and RESTART.
			if (currentState == null || currentState == EventType.STOP)
				eventType = EventType.START;
			else
			{
				if (isMerged)
					eventType = EventType.MERGE;
				else
					eventType = EventType.RESTART;
			}
		}
		else
		{
			// STOP is broadcast once. Later non-collect results produce no event.
			if (currentState != null && currentState != EventType.STOP)
				eventType = EventType.STOP;
		}
		
		List<WifiNetwork> actualNetworkList = newNetworkList;
		if(eventType != null && lastSnapshot != null)
			actualNetworkList = applyNetworks(eventType, newNetworkList, noConnectReason);
		
		if (eventType != null)
		{
			// currentState changes only when an event is actually broadcast.
			EventCenter.getInstance().broadcast(new OMDemeterPerceptronEvent(eventType, actualNetworkList, frequency, sessionId, noConnectReason));
			currentState = eventType;
		}
	}
	
	
	private double batteryFactor(
			double currentBattery)
	{
		// battery percent relative to the 20 minute span
		return (difference(currentBattery, 0 ))
				/ (difference(min20min, 0 ));
	}
	
	/*
	 returns the sum of the interval factor and the battery factor
	 */
    private double calculateFrequency(
	    InputParams inputParams)
    {
	    double result = 0;
	    
		if(inputParams == null)
		{
	    	Logger2.error("SMC.DemeterPerceptronController", "inputParams cannot be null");
	    	return result;
	    }
		
		//** Latency factor
		double elapsedFactor = computeInterval(inputParams.elapsedSeconds);
		
		//** Battery factor 
		double batteryFactor = batteryFactor(inputParams.batteryPercent); 
		
		// For example, elapsedSeconds 0 and battery 60 give 300 + 0.05 = 300.05.
		result = elapsedFactor + batteryFactor;
		
		//activity factor on the result
		if (inputParams.stationary)
		{
			// Both branches multiply by 1, so movement has no effect on the result.
			result *= 1;
		}
		else
		{
			result *= 1;
		}
		    	
    	Logger2.verbose("SMC.DemeterPerceptronController", 
				"calculateFrequency, SUM:", result, 
				"inputParams:", inputParams.toString());
	    return result;    	
    }
	
	@Override
	protected void onEvent(Event e)
	{
		if (e != null && (e instanceof AvailableNetworksEvent))
			dispatchEvent((AvailableNetworksEvent)e);
	}
}
