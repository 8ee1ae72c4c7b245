/*
 * Runs as a singleton background thread that takes app events from EventCenter, queues them onto
 * its own looper, and there either routes each one to an analytics helper or applies the opt-out
 * setting. Call initialize once with the context and ClientTracker before events arrive. It starts
 * the thread, and ReceiverEventThread.start then registers the listeners after the handler exists.
 * Listeners run on the publisher's thread and only call postEvent, so all helper work happens in
 * onEvent on this thread. Activation, update-network, replace-profile and pre-connect events are
 * queued but match no branch, so they cause no tracking.
 */
package com.sollevel.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.sollevel.analytics.helpers.AcaAnalyticsHelper;
import com.sollevel.analytics.helpers.ConnectionAnalyticsHelper;
import com.sollevel.analytics.helpers.ProfileChangeAnalyticHelper;
import com.sollevel.analytics.helpers.ThemisAnalyticsHelper;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.device.Logger2;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMConnectionAnalyticsBaseEvent;
import com.sollevel.events.OMConnectionCaptchaEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.events.OMProfileChangeEvent;
import com.sollevel.events.OMReplaceProfileEvent;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.OMUpdateNetworkEvent;
import com.sollevel.receivers.EventReceiver;

public class CoreTrackerService extends ReceiverEventThread {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CoreTrackerService instance;
    private Context context;
    private ClientTracker tracker;

    /**
     * The name given here also becomes the threadName used in every log line.
     */
    private CoreTrackerService() {
        super("CoreTrackerService");
    }

    public static CoreTrackerService getInstance() {
        if (instance == null)
            instance = new CoreTrackerService();

        return instance;
    }

    /**
     * Both fields are set before start so that the first queued event already finds them.
     */
    public void initialize(Context context, ClientTracker tracker){
        this.context = context;
        this.tracker = tracker;
        start();
    }

    @Override
    protected void onEvent(OMEvent evt){
        // Null events are dropped before any routing.
        if (evt == null) return;
        // Any exception a helper throws is logged and swallowed, so one bad event does not stop
        // the handler thread.
        try {
            // The first matching branch wins; preferred-network events go to the connection helper
            // alongside connection events.
            if (evt instanceof OMConnectionAnalyticsBaseEvent || evt instanceof OMPreferredNetworksEvent)
                ConnectionAnalyticsHelper.getInstance(context, tracker).handleEvent(evt);
            else if (evt instanceof OMProfileChangeEvent)
                ProfileChangeAnalyticHelper.getInstance(context, tracker).handleEvent(evt);
            else if (evt instanceof OMAppOptOutEvent)
                 setAppOptOut(((OMAppOptOutEvent) evt).getAppOptOut());
            else if (evt instanceof OMClientIDReceivedEvent)
                ProfileChangeAnalyticHelper.getInstance(context, tracker).handleEvent(evt);
            else if (evt instanceof OMThemisFindAPResponseEvent || evt instanceof OMThemisFalsePositiveResponseEvent || evt instanceof OMThemisProbeEvent)
                ThemisAnalyticsHelper.getInstance(context, tracker).handleEvent(evt);
            else if (evt instanceof OMAcaStateChangeEvent)
                AcaAnalyticsHelper.getInstance(tracker).handleEvent(evt);

        }  catch (Exception e) {
            Logger2.error(threadName, "Failed to send Analytics Tracker data ", e.getMessage());
        }
    }

    @Override
    protected void registerReceivers(){
        // Each subscription is made after the handler is created, so postEvent from these
        // listeners never meets a null handler.
        EventCenter.getInstance().subscribe(OMActivationEvent.class, new ActivationListener());
        EventCenter.getInstance().subscribe(OMAppOptOutEvent.class, new AppOptOutListener());
        EventCenter.getInstance().subscribe(OMConnectionCaptchaEvent.class, new CaptchaListener());
        EventCenter.getInstance().subscribe(OMPreConnectEvent.class, new PreConnectListener());
        EventCenter.getInstance().subscribe(OMPreferredNetworksEvent.class, new PreferredNetworksListener());
        EventCenter.getInstance().subscribe(OMUpdateNetworkEvent.class, new UpdateNetworkListener());
        EventCenter.getInstance().subscribe(OMReplaceProfileEvent.class, new ReplaceProfileListener());
        EventCenter.getInstance().subscribe(OMClientIDReceivedEvent.class,new ClientIdReceivedListener());
        EventCenter.getInstance().subscribe(OMAcaStateChangeEvent.class, new AcaStateChangeListener());
        EventCenter.getInstance().subscribe(OMThemisFindAPResponseEvent.class, new ThemisFindApListener());
        EventCenter.getInstance().subscribe(OMThemisFalsePositiveResponseEvent.class, new ThemisFalsePositiveListener());
        EventCenter.getInstance().subscribe(OMThemisProbeEvent.class, new ThemisProbeListener());

    }

    /**
     * Disables or enables tracker based on user analytics preference settings.
     */
    protected void setAppOptOut(boolean appOptOut) {
        Logger2.debug(threadName,"OptOut=", Boolean.toString(appOptOut));
        // Check on the status of user Analytics preference and enable/disable GA accordingly.
        GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
        // Acts only when the setting changes; a repeated value changes nothing.
        if (ga.getAppOptOut() != appOptOut) {
            ga.setAppOptOut(appOptOut);
            // A negative dispatch period stops periodic dispatch while opted out.
            if (appOptOut)
                ga.setLocalDispatchPeriod(-1);
            else {
                // When the user opts back in, hits queued locally are sent first, then periodic
                // dispatch resumes every 60 seconds.
                ga.dispatchLocalHits();
                ga.setLocalDispatchPeriod(60);
            }
        }
    }

    /**
     * Each listener below only forwards its event to postEvent, moving the work onto this thread.
     */
    private class ActivationListener extends EventReceiver<OMActivationEvent> {
        public void onEvent(OMActivationEvent event) {
            postEvent(event);
        }
    }

    private class AppOptOutListener extends EventReceiver<OMAppOptOutEvent> {
        public void onEvent(OMAppOptOutEvent event) {
            postEvent(event);
        }
    }

    private class UpdateNetworkListener extends EventReceiver<OMUpdateNetworkEvent> {
        public void onEvent(OMUpdateNetworkEvent event) {
            postEvent(event);
        }
    }

    private class ReplaceProfileListener extends EventReceiver<OMReplaceProfileEvent> {
        @Override
        public void onEvent(OMReplaceProfileEvent omReplaceProfileResponseEvent) {
            postEvent(omReplaceProfileResponseEvent);
        }
    }

    /**
     * Receives captcha events but posts nothing, so they never reach onEvent.
     */
    private class CaptchaListener extends EventReceiver<OMConnectionCaptchaEvent> {
        public void onEvent(OMConnectionCaptchaEvent captchaEvent) {
        }
    }

    private class PreConnectListener extends EventReceiver<OMPreConnectEvent> {
        public void onEvent(OMPreConnectEvent event) {
            postEvent(event);
        }
    }

    private class PreferredNetworksListener extends EventReceiver<OMPreferredNetworksEvent> {
        public void onEvent(OMPreferredNetworksEvent event) {
            postEvent(event);
        }
    }

    private class ClientIdReceivedListener extends  EventReceiver<OMClientIDReceivedEvent> {
        public void onEvent(OMClientIDReceivedEvent event) {
            postEvent(event);
        }
    }

    private class AcaStateChangeListener extends EventReceiver<OMAcaStateChangeEvent> {
        public void onEvent(OMAcaStateChangeEvent event) {
            postEvent(event);
        }
    }

    /**
     * Find-AP responses, false-positive responses and probe events all end up in the Themis
     * helper.
     */
    private class ThemisFindApListener extends EventReceiver<OMThemisFindAPResponseEvent> {
        public void onEvent(OMThemisFindAPResponseEvent event) {
            postEvent(event);
        }
    }

    private class ThemisFalsePositiveListener extends EventReceiver<OMThemisFalsePositiveResponseEvent> {
        public void onEvent(OMThemisFalsePositiveResponseEvent event) {
            postEvent(event);
        }
    }

    /**
     * Probe events are routed by the last Themis branch in onEvent.
     */
    private class ThemisProbeListener extends EventReceiver<OMThemisProbeEvent> {
        public void onEvent(OMThemisProbeEvent event) {
            postEvent(event);
        }
    }

}
