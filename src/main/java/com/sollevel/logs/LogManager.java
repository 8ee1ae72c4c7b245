package com.sollevel.logs;

import android.content.Context;

import com.sollevel.ResourceIds;
import com.sollevel.activation.ProvisionManager.ProvisionResult;
import com.sollevel.activation.ProvisionManager.ProvisionState;
import com.sollevel.conn.failover.FailoverPolicy;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.ClientSettings;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.credentials.DataSource;
import com.sollevel.device.BatteryMonitor;
import com.sollevel.device.BatteryStatus;
import com.sollevel.device.NamedThread;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMUploadLogsEvent;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.ticket.activation.ActivationLogger;

public class LogManager
{
	private Context context;
	private ConnectionProgressReceiver connectionProgressReceiver;
	private ConnectivityReceiver connectivityReceiver;
	private ProvisionReceiver provisionReceiver;
	private JsonLogUploader uploadManager;
	private BatteryStatusReceiver batteryReceiver;
	private float batteryThreshold;
	private ForceCollectReceiver forceCollectReceiver;
	
	/**
	 * Activation state 2 means activated: only connection progress is watched. Otherwise
	 * connectivity and provisioning are watched until provisioning succeeds.
	 */
	public LogManager(Context context)
	{
		this.context = context;
		uploadManager = JsonLogUploader.getInstance(context);
		batteryThreshold = Float.parseFloat(context.getString(ResourceIds.StringIds.log_upload_battery_threshold));
		boolean activated = ClientSettings.getInstance(context).getAppActivatedState() == 2;
		EventCenter.getInstance().subscribe(OMUploadLogsEvent.class, new UploadLogsReceiver());
		registerReceivers(activated);
		subscribeForceCollect();
	}
	
	/**
	 * Method to subscribe for the force collect logs event
	 */
	private void subscribeForceCollect()
	{
		forceCollectReceiver = new ForceCollectReceiver();
		EventCenter.getInstance().subscribe(OMForceCollectLogsEvent.class,forceCollectReceiver);
	}
	
	/**
	 * Each branch first drops the receiver it replaces, so only one of the two flows is active.
	 */
	private void registerReceivers(boolean activated)
	{
		if(activated)
		{
			unregisterConnectivityReceiver();
			registerConnectionProgressReceiver();
		}
		else
		{
			unregisterConnectionProgressReceiver();
			registerConnectivityReceiver();
			registerProvisionReceiver();
		}
	}
	
	private void registerProvisionReceiver()
	{
		ConnectionLogger.i("OM.JsonLogManager", "Registering ProvisionEventReceiver!");
		provisionReceiver = new ProvisionReceiver();
		EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionReceiver);
	}
	/**
	 * Register the connectivity receiver so that we can catch events and perform log upload when connected using
	 * Wi-Fi
	 */
	private void registerConnectivityReceiver()
	{
		unregisterConnectivityReceiver();
		connectivityReceiver = new ConnectivityReceiver();
		EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityReceiver);
	}
	
	private void unregisterConnectivityReceiver()
	{
		if (connectivityReceiver != null)
		{
			EventCenter.getInstance().unsubscribe(connectivityReceiver);
			connectivityReceiver = null;
		}
	}
	private void registerConnectionProgressReceiver()
	{
		unregisterConnectionProgressReceiver();
		connectionProgressReceiver = new ConnectionProgressReceiver();
		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionProgressReceiver);
	}
	
	private void unregisterConnectionProgressReceiver()
	{
		if (connectionProgressReceiver != null)
		{
			EventCenter.getInstance().unsubscribe(connectionProgressReceiver);
			connectionProgressReceiver = null;
		}
	}
	
	/**
	 * Unsubscribes first so repeated registration never leaves two battery receivers active.
	 */
	private void registerBatteryReceiver()
	{
		unregisterBatteryReceiver();
		batteryReceiver = new BatteryStatusReceiver();
		EventCenter.getInstance().subscribe(OMBatteryStatusEvent.class, batteryReceiver);
	}
	
	private void unregisterBatteryReceiver()
	{
		if (batteryReceiver != null)
		{
			EventCenter.getInstance().unsubscribe(batteryReceiver);
			batteryReceiver = null;
		}
	}
	
	/**
	 * Returns 0 when the battery is low and not charging, 1 when charging
	 * and 2 when the battery level is above the upload threshold
	 */
	private int getBatteryState()
	{
		int batteryState = 0;
		BatteryStatus currentBatteryStatus = BatteryMonitor.getCurrentBatteryStatus();
		if(currentBatteryStatus != null)
		{
			float batteryPercent = currentBatteryStatus.getBatteryPercent();
			if(currentBatteryStatus.isCharging())
			{
				batteryState = 1;
			}
			else if(batteryPercent > batteryThreshold)
			{
				batteryState = 2;
			}
		}
		return batteryState;
	}
	
	/**
	 * Collection and upload run on a separate thread. The in-sync collect call finishes before the
	 * transaction id is reset and the upload starts.
	 */
	private class ForceCollectReceiver extends EventReceiver<OMForceCollectLogsEvent>
	{

		@Override
		public void onEvent(final OMForceCollectLogsEvent event)
		{
			NamedThread collectLogs = new NamedThread(new Runnable(){

				@Override
				public void run()
				{
					switch (event.getLogType())
					{
					case "activation":
						ActivationLogger.incrementCounter();
						JsonLogCollector.getInstance(context).collectActivationLogsInSync(ActivationLogger.getTransactionId());
						ActivationLogger.resetTransactionId();
						break;
					case "connection":
						ConnectionLogger.incrementCounter();
						JsonLogCollector.getInstance(context).collectConnectionLogsInSync(ConnectionLogger.getTransactionId(), "", "", null, false);
						ConnectionLogger.resetTransactionId();
						break;
					
					}
					uploadManager.uploadRecentRecords(event.getLogUploadCallback());				
				}
			});
			collectLogs.start();			
		}		
	}
	
	/**
	 * Receiver for the provision event. Used to register the connection progress receiver after the user is
	 * activated s.t. we can collect only connection logs
	 */
	private class ProvisionReceiver extends EventReceiver<OMProvisionEvent>
	{
		@Override
		public void onEvent(OMProvisionEvent provisionEvent)
		{
			if(provisionEvent.getOperationState() == ProvisionState.PROVISION_COMPLETED && 
					provisionEvent.getResult() == ProvisionResult.SUCCESS)
			{
				ConnectionLogger.i("OM.JsonLogManager", String.format("Provision event received. ProvisionOperationState : %s, ProvisionResult : %s", provisionEvent.getOperationState(), provisionEvent.getResult()));
				EventCenter.getInstance().unsubscribe(this);
				registerReceivers(true);
			}
		}
		
	}
	/**
	 * Receiver for connection progress events. It collects connection logs on connection
	 * and login failures and uploads the logs once connected, depending on the battery state
	 */
	private class ConnectionProgressReceiver extends EventReceiver<OMConnectionProgressEvent>
	{
		
		/**
		 * Connection failures are logged only for these triggers; login-type failures are logged
		 * for any trigger.
		 */
		private boolean isUserInitiated(ConnectionTrigger trigger)
		{
			return (trigger == ConnectionTrigger.USER_CONN || trigger == ConnectionTrigger.AUTO_CONN || trigger == ConnectionTrigger.FORCED_CONN);
		}
	
		private void logConnectionEvent(OMConnectionProgressEvent progressEvent, WifiNetwork network)
		{
			ConnectionLogger.collectLog(network.getSSID(), network.getBSSID(), progressEvent.getAccumulator(), progressEvent.getStatus(), network.isIpassIdentifiedNetwork(), progressEvent.getStatusCode());
		}
		
		@Override
		public void onEvent(OMConnectionProgressEvent progressEvent)
		{
			//Logs are only handled for Wi-Fi networks
			if (progressEvent.getNetworkType() == DataSource.WIFI)
			{
				ConnectionEvent status = progressEvent.getStatus();
				ConnectionTrigger trigger = progressEvent.getConnectionMode();				
				WifiNetwork network = (WifiNetwork) progressEvent.getNetwork();
				switch (status)
				{
				case ASSOCIATION_FAILED:
				case IP_CONFIG_FAILED:
				case CONNECTION_FAILED:
					// Any state other than CONNECTED cancels a pending wait for charging.
					unregisterBatteryReceiver();
					if(isUserInitiated(trigger))
					{
						logConnectionEvent(progressEvent, network);
					}
					break;
				case SERVICE_CHECK_EXCEPTION:
				case AMION_FAILED:
				case PRE_AUTH_RESULT_ACTION:
				case LOGIN_FAILED:
					unregisterBatteryReceiver();
					logConnectionEvent(progressEvent, network);
					break;
				case CONNECTED:
					//If network also required username and password and is identified as ipass network then
					//we will be receiving a CONNECTED state but we cant upload logs until
					//we receive LOGIN_SUCCESS. So in this case, we wont upload the logs
					if(!(network.isIpassIdentifiedNetwork() && network.requiresUsernamePassword()))
					{
						/**
						 * Getting the battery state in order to check if the log upload can be 
						 * done now or not
						 */
						int batteryState = getBatteryState();
						// Low battery and not charging: wait for a charging event instead of
						// uploading now.
						if(batteryState == 0)
						{
							registerBatteryReceiver();
						}
						else
						{
							unregisterBatteryReceiver();	
							uploadManager.uploadInBackground(batteryState);
						}
					}
					break;
				case LOGIN_SUCCESS:
					unregisterBatteryReceiver();
					// A successful login is logged only when failover recorded at least one
					// earlier error.
					if(progressEvent.getExtras() != null &&
						progressEvent.getExtras() instanceof FailoverPolicy
						&& ((FailoverPolicy)progressEvent.getExtras()).getFailoverErrorList().size() > 0)
					{
						logConnectionEvent(progressEvent, network);
					}
					break;
				default:
					unregisterBatteryReceiver();
					break;
				}
			}
		}
	}
	
	/**
	 * Receiver to alert once connectivity state changes
	 */
	private class ConnectivityReceiver extends EventReceiver<OMConnectivityEvent>
	{

		@Override
		public void onEvent(OMConnectivityEvent event)
		{
			//Uploading the logs once connected over Wi-Fi
			if (NetworkUtil.isWiFiType(event.getNetworkType()))
			{
				uploadManager.uploadInBackground(getBatteryState());
			}
		}
		
	}
	
	private class UploadLogsReceiver extends EventReceiver<OMUploadLogsEvent>
	{
		@Override
		public void onEvent(OMUploadLogsEvent event)
		{
			uploadManager.uploadInBackground(getBatteryState());	
		}
	}
	
	private class BatteryStatusReceiver extends EventReceiver<OMBatteryStatusEvent>
	{
		@Override
		public void onEvent(OMBatteryStatusEvent event)
		{
			
			// Only a change to charging triggers an upload; the receiver stays subscribed
			// afterwards.
			if(event.isCharging())
			{
				//Battery is now charging so we can upload the logs.
				uploadManager.uploadInBackground(getBatteryState());
			}
		}		
	}
}
