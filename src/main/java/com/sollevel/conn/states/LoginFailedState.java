/*
 * Processes a failed login carried as a LoginResultEvent. handleLoginFailed switches the error to
 * 17105 when the network's pre-auth action is a blacklist, re-evaluates the network and builds a
 * FailoverPolicy. It then broadcasts CONNECTION_FAILED, records a demotion and picks a handler by
 * error code: 17505 is handled by connection trigger, 17100 as a retry case, and every other code
 * as final. The handlers broadcast LOGIN_FAILED and may post a DisconnectRequestEvent, either at
 * once or, for automatic and forced retries, after a 120 second timer that user interaction
 * cancels. The timer and the user-notified listener live in fields, and onExit tears both down.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.event.LoginResultEvent;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.failover.FailoverPolicy;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMUserNotifiedEvent;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.provisioning.model.ProfileRecord;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.statemachine.Payload;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This state handles login failed case.  It handles a <b>LoginResultEvent</b> payload and 
 * terminates Wifi connection attempt if needed.
 */

public class LoginFailedState extends BaseConnectionState {
	/**
	 * Serialises creating and cancelling loginTimer, which can be reached from the listener
	 * callback as well as from the state's own calls.
	 */
	private final Object lock = new Object();
	private Timer loginTimer;
	private UserNotifiedListener userNotifiedListener;

	private class UserNotifiedListener extends EventReceiver<OMUserNotifiedEvent> {

		@Override
		public void onEvent(OMUserNotifiedEvent event) {
			// Unsubscribes itself first, so one user interaction cancels the timer only once; the
			// field is left set, so a later unsubscribeUserNotified repeats the unsubscribe on
			// this instance.
			EventCenter.getInstance().unsubscribe(userNotifiedListener);
			ConnectionLogger.info("LoginFailedState", "Received user interaction event. Cancelling timer");
			cancelLoginTimer();
		}
	}

	public LoginFailedState(ConnectionManager conn) {
		super("LoginFailedState", conn);

		
	}

	private void handleLoginFailed(LoginResultEvent event) {
		WifiNetwork wn = (WifiNetwork)event.getNetwork();
		int errorCode = event.getLoginResult();
		ConnectionTrigger connTrigger = event.getConnectionMode();

		boolean wnBlacklistedInPreAuth = isBlacklistedInPreAuth(wn);
		if (wnBlacklistedInPreAuth) {
			// A blacklist pre-auth action overrides the code the login returned; because 17105
			// matches neither special case below, the failure goes to handleFinalFailure.
			errorCode = 17105;
			wn.setBlackListedInPreAuth(true);
			ConnectionLogger.info("LoginFailedState", "Setting blackListedInPreAuth=true");
			addLeafAccumulator(new LeafAccumulator(
					"PreAuthBlacklistStatusCode", String.valueOf(17105)));
		}
		evaluatePossibleFalsePositive(wn);
		connManager.evaluate(false);

		// retry is true only for 17100 and 17505, the two codes that get their own handlers in the
		// switch below.
		boolean retry = ((errorCode == 17100)
				|| (errorCode == 17505));
		boolean failover = false;
		List<Integer> failoverErrorList = event.getFailoverErrorList();
		boolean apiCreds = event.IsCredFromApi();
		// failover is set for auto-assigned credentials unless they came from the API; for
		// example, auto-assigned credentials with apiCreds true leave it false.
		if(UserPreferences.getInstance(appContext).isAutoAssignedCredentials() && !apiCreds) {
			failover = true;
		}
		FailoverPolicy failoverPolicy = new FailoverPolicy(retry, failover, failoverErrorList);

		// notify the caller
		broadcastConnectionResultEvent(ConnectionEvent.CONNECTION_FAILED,
				wn, errorCode);
		
		// The demotion is recorded before any handler runs, so it happens even if a handler
		// throws.
		recordConnectionEvent(wn, ConnectionManager.SwitchType.DEMOTE);

		// An exception in a handler is logged by its message only and does not escape onEnter.
		try {
			switch (errorCode) {
			case 17505:
				handleFailureByMode(wn, errorCode, connTrigger, failover,
						failoverPolicy);
				break;
			case 17100:
				handleRetryFailure(wn, errorCode, connTrigger, failover,
						failoverPolicy);
				break;
			default:
				handleFinalFailure(wn, errorCode, connTrigger, failover,
						failoverPolicy);
				break;
			}
		} catch (Exception ex) {
			ConnectionLogger.error("LoginFailedState", ex.getMessage());
		}
	}

	private void handleFailureByMode(WifiNetwork wn, int errorCode,
			ConnectionTrigger connTrigger, boolean failover, FailoverPolicy failoverPolicy) {
		switch (connTrigger) {
		case USER_CONN:
			broadcastConnectionEvent(
					ConnectionEvent.LOGIN_FAILED, wn, errorCode, failoverPolicy);
			
			// A user connection on a network whose policy map has an inflight status url stays
			// connected after the failure.
			if (hasInflightStatusUrl(CMPolicyManager.getInstance().getUrlMap(wn.getSSID()))) {
				return;
			}
			postDisconnectRequest(wn, connTrigger);
			break;
		case OS_CONN:
			// For OS connections the policy is marked final and no disconnect is posted from this
			// state.
			failoverPolicy.setFinalState(true);
			broadcastConnectionEvent(
					ConnectionEvent.LOGIN_FAILED, wn, errorCode, failoverPolicy);
			break;
		case AUTO_CONN:
		case FORCED_CONN:
		default:
			// broadcast login failed event and let CM handle it
			broadcastConnectionEvent(
					ConnectionEvent.LOGIN_FAILED, wn, errorCode, failoverPolicy);
			postDisconnectRequest(wn, connTrigger);
			break;
		}
	}

	private void postDisconnectRequest(WifiNetwork wn, ConnectionTrigger connTrigger) {

		DisconnectRequestEvent disconnRequest = new DisconnectRequestEvent(
				connTrigger, wn);
		disconnRequest.setAccumulator(super.accumulator);
		super.postEvent(disconnRequest);
	}

	private boolean isBlacklistedInPreAuth(WifiNetwork wn) {
		ProfileRecord rec = wn.getPreAuthAction();
		if (rec != null) {
			// When a record exists, its credentials and command must be non-null; the match
			// ignores case, so "Blacklist" also counts.
			if (rec.credentials.command.equalsIgnoreCase("blacklist")) {
				return true;
			}
		}
		return false;
	}

	private void handleFinalFailure(WifiNetwork wn, int errorCode,
			ConnectionTrigger connTrigger, boolean failover, FailoverPolicy failoverPolicy) {
		switch (connTrigger) {
		case USER_CONN:
		case OS_CONN:
			// Every trigger marks the policy final; AUTO_CONN, FORCED_CONN and any other trigger
			// also post a disconnect, while USER_CONN and OS_CONN do not.
			failoverPolicy.setFinalState(true);
			broadcastConnectionEvent(ConnectionEvent.LOGIN_FAILED, wn, errorCode, failoverPolicy);
			break;
		case AUTO_CONN:
		case FORCED_CONN:
		default:
			failoverPolicy.setFinalState(true);
			broadcastConnectionEvent(ConnectionEvent.LOGIN_FAILED, wn, errorCode, failoverPolicy);
			postDisconnectRequest(wn, connTrigger);
			break;
		}
	}

	private void startLoginTimer(final boolean shouldDisconnectAfterTimeout) {
		try {
			// Cancelling first keeps at most one pending timer, so starting again replaces the
			// previous countdown.
			cancelLoginTimer();

			// 120000 ms is two minutes before the timeout handler runs.
			long mTimeout = 120000L;
			ConnectionLogger.info("LoginFailedState", String.format("Starting login timer for %s ms", mTimeout));

			synchronized (lock) {
				loginTimer = new Timer();
				loginTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						// Runs on the Timer's own background thread, not the caller's.
						onLoginTimeout(shouldDisconnectAfterTimeout);
					}

				}, mTimeout);
			}
		} catch (Exception ex) {
			ConnectionLogger.error("LoginFailedState", ex.getMessage());
		}
	}

	/** Stops the login timer task */
	private void cancelLoginTimer() {
		try {
			synchronized (lock) {
				if (loginTimer != null) {
					loginTimer.cancel();
					// purge removes cancelled tasks from the timer's queue; nulling the field
					// makes a second cancel do nothing.
					loginTimer.purge();
					loginTimer = null;
				}
			}
		} catch (Exception ex) {
			ConnectionLogger.error("LoginFailedState", ex.getMessage());
		}
	}

	private void handleRetryFailure(WifiNetwork wn, int errorCode,
			ConnectionTrigger connTrigger, boolean failover, FailoverPolicy failoverPolicy) {
		switch (connTrigger) {
		case AUTO_CONN:
		case FORCED_CONN:
			// Auto and forced retries wait for the user: the listener cancels the timer on
			// interaction, and otherwise a disconnect is posted after 120 seconds. They then
			// continue into the next cases, so they also mark the policy final and broadcast
			// LOGIN_FAILED like user and OS connections.
			subscribeUserNotified();
			startLoginTimer(true);
			// falls through
		case USER_CONN:
		case OS_CONN:
			failoverPolicy.setFinalState(true);
			broadcastConnectionEvent(ConnectionEvent.LOGIN_FAILED, wn,
					errorCode, failoverPolicy);
			break;
		// Triggers outside the four named ones get a non-final policy and an immediate disconnect.
		default:
			broadcastConnectionEvent(ConnectionEvent.LOGIN_FAILED, wn,
					errorCode, failoverPolicy);
			postDisconnectRequest(wn, connTrigger);
			break;
		}
	}

	private void onLoginTimeout(boolean shouldDisconnectAfterTimeout) {
		try {
			unsubscribeUserNotified();
			// The payload is read when the timer fires, so the disconnect uses whatever payload
			// the state holds at that time.
			LoginResultEvent payload = (LoginResultEvent) super.getPayload();
			WifiNetwork wn = (WifiNetwork) payload.getNetwork();
			ConnectionLogger.info(
					"LoginFailedState",
					String.format(
							"Login timer timed out.. ShouldDisconnectAfterTimeout = %s",
							shouldDisconnectAfterTimeout));
			if (shouldDisconnectAfterTimeout) {
				postDisconnectRequest(wn, payload.getConnectionMode());
			}
		} catch (Exception ex) {
			ConnectionLogger.error("LoginFailedState", ex.getMessage());
		}
	}

	private void subscribeUserNotified() {
		try {
			// Removes any earlier listener so that only one is subscribed at a time.
			if (userNotifiedListener != null) {
				EventCenter.getInstance().unsubscribe(userNotifiedListener);
			}
			userNotifiedListener = new UserNotifiedListener();
			EventCenter.getInstance().subscribe(OMUserNotifiedEvent.class, userNotifiedListener);
		} catch (Exception ex) {
			ConnectionLogger.error("LoginFailedState", ex.getMessage());
		}
	}

	private void unsubscribeUserNotified() {
		try {
			if (userNotifiedListener != null) {
				EventCenter.getInstance().unsubscribe(userNotifiedListener);
			}
			userNotifiedListener = null;
		} catch (Exception ex) {
			ConnectionLogger.error("LoginFailedState", ex.getMessage());
		}
	}

	@Override
	public void onEnter() {
		super.onEnter();
		ConnectionLogger.debug("LoginFailedState", getName()," enter");
		Payload payload = super.getPayload();
		// Payloads of other types are ignored, so entering without a LoginResultEvent broadcasts
		// and posts nothing.
		if (payload instanceof LoginResultEvent) {
			handleLoginFailed((LoginResultEvent) payload);
		}
	}
	
	@Override
	public void onExit() {
		super.onExit();
		// Leaving the state stops both the listener and any pending timer, so no disconnect is
		// posted from a timer after the state has been left.
		unsubscribeUserNotified();
		cancelLoginTimer();
	}
}
