/*
 * On entering, records cell-connection stats and announces that the device is online over mobile
 * data; on exit, withdraws probe eligibility and notifies the accumulator helper. onEnter takes
 * optional cell network info from the payload, hands the accumulator to the helper, adds user,
 * client, status and cell leaves, sets the connection status, then broadcasts CONNECTED and an
 * ONLINE "mobile" connectivity event. Probe eligibility is broadcast only on SDK versions above
 * 21, true on enter and false on exit, so the two events pair up.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.cell.CellNetworkInfo;
import com.sollevel.conn.cell.mds.MdsNetworkEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.UserPreferences;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectivityState;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProbeEligibleEvent;

/**
 * Cell data connection is up.
 */
public class MdsConnectedState extends BaseConnectionState 
{
    public MdsConnectedState(ConnectionManager stateMachine)
    {
        super("MdsConnectedState", stateMachine);
    }

    /**
     * cni may be null when onEnter got no payload; the cell leaves are then skipped.
     */
    private void addCellAccumulators(CellNetworkInfo cni)
    {
        UserPreferences prefs = UserPreferences.getInstance(appContext);
        ClientSettings cs = ClientSettings.getInstance(appContext);
  
        String username = prefs.getUserName();
        // Username accumulator is in the form of "username@domain"
        String domain = prefs.getDomain();
        if (domain.length() > 0)
            username += "@" + domain;

        // Leaves are added to this state's accumulator field, so they travel with whatever later
        // reads that accumulator.
        CompositeAccumulator statsAccumulator = this.accumulator;
        statsAccumulator.addLeafAccumulator(new LeafAccumulator("userId", username));
        statsAccumulator.addLeafAccumulator(new LeafAccumulator("clientId", cs.getClientID()));
        statsAccumulator.addLeafAccumulator(new LeafAccumulator("timestamp", prefs.getClientIDTimestamp()));
        // These status leaves hold the same values, 1 and 14407, that onEnter passes to
        // setConnectionStatus.
        statsAccumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", "1"));
        statsAccumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(14407)));
        // Without cell info, only the user, client, timestamp and status leaves are recorded; the
        // country, operator, network type and roaming leaves need it.
        if (cni == null)
            return;
        statsAccumulator.addLeafAccumulator(new LeafAccumulator("country", cni.getNetworkCountryIso()));
        statsAccumulator.addLeafAccumulator(new LeafAccumulator("networkId", cni.getSimOperator()));
        statsAccumulator.addLeafAccumulator(new LeafAccumulator("networkName", cni.getSimOperatorName()));
        statsAccumulator.addLeafAccumulator(new LeafAccumulator("networkType",
                StringUtils.networkType2String(cni.getMdsNetworkType())));
        statsAccumulator.addLeafAccumulator(new LeafAccumulator("roamingIndicator", Boolean.toString(cni.isRoaming())));
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // A missing payload is tolerated here: cellInfo stays null and is passed as null to both
        // addCellAccumulators and the CONNECTED broadcast.
        MdsNetworkEvent mdsEvent = (MdsNetworkEvent) getPayload();
        CellNetworkInfo cellInfo = null;
        if (mdsEvent != null) {
           cellInfo = (CellNetworkInfo) mdsEvent.getNetwork(); 
        }

        ConnectionAccumulatorHelper.getInstance(appContext).onMdsConnectedState(
                getAccumulator());
        addCellAccumulators(cellInfo);
        super.setConnectionStatus(1, 14407);
        broadcastConnectionEvent(ConnectionEvent.CONNECTED, cellInfo);  
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectivityState.ONLINE, "mobile"));
        // The same SDK check in onExit keeps the false eligibility event paired with this true
        // one.
        if(DeviceIdentity.getAndroidSdkVersion() > 21) {
            postProbeEligibleEvent(true);
        }
    }

    @Override
    public void onExit()
    {
        if(DeviceIdentity.getAndroidSdkVersion() > 21) {
            postProbeEligibleEvent(false);
        }
        // The helper is told of the exit before the base class exit logic runs.
        ConnectionAccumulatorHelper.getInstance(appContext).onMdsExitState();
        super.onExit();
    }
    private void postProbeEligibleEvent(boolean isProbeEligible)
    {
        EventCenter.getInstance().broadcast(new OMProbeEligibleEvent(isProbeEligible));
    }
}
