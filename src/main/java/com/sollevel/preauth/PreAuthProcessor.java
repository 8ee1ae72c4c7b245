/*
 * Decides whether the current network shows a gateway landing page and, if so, which configured
 * pre-auth record applies. doPreAuthProcessing sends an HTTP probe to a URL taken from
 * configuration; a per-request ProbeResponseHandler can follow HTML meta-refresh pages and hands
 * the final response, or null on failure, to the caller's PreAuthCallback. The caller then passes
 * that response to getPreAuthAction, which compares the body with the expected reply for the
 * probed target and, when it differs, evaluates each record's pass criteria against the page. A
 * probe must come first, since nextProbeUrl sets the target whose reply is compared; condition
 * results and matches live in instance maps that each evaluation clears.
 */
package com.sollevel.preauth;

import android.content.Context;

import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.config.ConfigManager;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.device.ConfigResources;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.device.UserAgentUtil;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.provisioning.model.PreAuthCondition;
import com.sollevel.provisioning.model.ProfileRecord;
import com.sollevel.provisioning.model.ProfileSnapshot;
import com.xml.libxml2.LibXml2Jni;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PreAuthProcessor
{
	/**
	 * Handles the reply to one probe request; each probe, including each meta-refresh hop, gets a
	 * new handler. The owner is held weakly, so once the processor is collected, replies are
	 * dropped instead of reported.
	 */
	private static class ProbeResponseHandler implements HttpCallback {
		private final WeakReference<PreAuthProcessor> owner;
		/**
		 * Meta-refresh hops already followed in this probe chain; sendProbe copies it into the
		 * next handler, so the limit of 3 applies across the whole chain.
		 */
		private int redirectCount;
		private HttpRequestClient httpClient = null;
		private String userAgent;
		private boolean allowHtmlRedirect = false;

		public ProbeResponseHandler(final PreAuthProcessor owner, final boolean allowHtmlRedirect, final String userAgent) {
			this.owner = new WeakReference<PreAuthProcessor>(owner);
			redirectCount = 0;
			this.allowHtmlRedirect = allowHtmlRedirect;
			// A null or empty agent falls back to UserAgentUtil's default, and the chosen agent is
			// reused for every hop.
			this.userAgent = StringUtils.isNullOrEmpty(userAgent) ? UserAgentUtil.getUserAgent() : userAgent;
			httpClient = new HttpRequestClient(this, this.userAgent);
		}

		private void deliverResponse(final HttpResponse2 response) {
			final PreAuthProcessor owner = this.owner.get();

			if (owner != null)
				owner.notifySuccess(response);
		}

		/**
		 * Absolute refresh URLs are probed directly; relative ones are resolved against the URI
		 * that produced the current response, so a target ending in /portal/start with refresh
		 * value login resolves to /portal/login on the same host.
		 */
		private void handleMetaRefresh(final String refreshUrl, final HttpResponse2 response) {
			final PreAuthProcessor owner = this.owner.get();

			if (owner != null) {
				// Any URL starting with "http" counts as absolute, which already covers "https".
				if (!(refreshUrl.toLowerCase(Locale.US).startsWith("http")) && !(refreshUrl.toLowerCase(Locale.US).startsWith("https"))) {
					final String currentUri = response.getTargetUri();
					if (!StringUtils.isNullOrEmpty(currentUri) && (currentUri.toLowerCase(Locale.US).startsWith("http")
							|| currentUri.toLowerCase(Locale.US).startsWith("https"))) {
						try {

							final URI lastUri = new URI(currentUri);
							final URI redirectedUri = lastUri.resolve(refreshUrl);
							owner.sendProbe(redirectedUri.toURL().toString(), allowHtmlRedirect, userAgent, redirectCount);
							return;
						}
						catch(final URISyntaxException ex) {
							Logger2.error("HttpResponseHandler", "handleMetaRefreshUrl", ex.getMessage());
						}
						catch(final MalformedURLException ex) {
							Logger2.error("HttpResponseHandler", "handleMetaRefreshUrl", ex.getMessage());
						}
						catch(Exception ex) {
							Logger2.error("HttpResponseHandler", "handleMetaRefreshUrl", ex.getMessage());
						}
					}
					// Reached when there is no absolute base URI or resolving failed; the chain
					// ends with a null response to the callback.
					owner.notifyFailure();
					return;
				}
				owner.sendProbe(refreshUrl, allowHtmlRedirect, userAgent, redirectCount);
			}
		}

		HttpRequestClient getHttpClient() {
			return this.httpClient;
		}

		void sendProbeRequest(final String url, final int timeoutMs, final String requestBody) {
			Logger2.info("HttpResponseHandler", "PreAuthProcessor http request");
			httpClient.sendHttpRequest(url, timeoutMs, requestBody);
		}

		// Callback from HttpRequestClient
		@Override
		public void httpInterfaceCallback(final Request2 req) {
			String response;

			synchronized(this) {
				response = httpClient.getResponseData();

				// Null response data is treated as an HTTP error and reported as failure.
				if (response != null) {
					if (allowHtmlRedirect) {
						final GisUtil gisUtil = new GisUtil("HttpResponseHandler");
						final String metaRefreshUrl = gisUtil.getMetarefreshURL(response);
						// Follows at most 3 meta-refresh hops, counted across the follow-up
						// probes. After that, the page itself is delivered.
						if (!StringUtils.isNullOrEmpty(metaRefreshUrl) && (redirectCount < 3)) {
							++redirectCount;
							handleMetaRefresh(metaRefreshUrl, httpClient.getHttpResponse(req));
							return;
						}

						// No refresh URL, or the hop limit is reached, so the page itself becomes
						// the probe result.
						deliverResponse(httpClient.getHttpResponse(req));
						return;
					}

					deliverResponse(httpClient.getHttpResponse(req));
				}
				else {
					final PreAuthProcessor owner = this.owner.get();
					Logger2.info("HttpResponseHandler", "Got http error: ", httpClient.getHttpResponse(req).getResponseCode(),
							"URL:", httpClient.getHttpResponse(req).getURL());
					if (owner != null)
						owner.notifyFailure();
				}
			}
		}
	}

	/**
	 * Identifies the network being evaluated; only ssid keys the stored matches, while bssid is
	 * just logged.
	 */
	private class ProbeTarget
	{
		ProbeTarget(String ssid, String bssid) {
			this.ssid = ssid;
			this.bssid = bssid;
		}

		String ssid;
		String bssid;
	}

	/**
	 * Interface for clients of PreAuthProcessor to implement
	 *
	 */
	public interface PreAuthCallback {
		/**
		 * Processing finished.
		 *
		 * @param response server response.
		 *
		 */
		public void onFinish(final HttpResponse2 response);
	}

	private static PreAuthProcessor instance;
	private PreAuthCallback callback;
	private static Context context;

	/**
	 * Round-robin position in the configured probe list; it only ever increments.
	 */
	private int targetIndex;
	private AmIOnEntry currentTarget;
	/**
	 * True when the probe URL came from the configured list, so handleLandingPage compares against
	 * currentTarget's expected reply; false means the fallback URL and the resource default reply.
	 */
	private boolean usePrimaryProbe = true;

	/**
	 * Matches per SSID; applyPassCriteria clears it and stores at most one record, so each list
	 * holds zero or one entry.
	 */
	private HashMap<String,ArrayList<ProfileRecord>> matchedActions = new HashMap<String,ArrayList<ProfileRecord>>();
	/**
	 * Caches each condition name's result for the current page, so a condition shared by several
	 * records is evaluated once per applyPassCriteria.
	 */
	private HashMap<String, Boolean> conditionResults = new HashMap<String, Boolean>();

	private PreAuthProcessor(final Context context) {
		PreAuthProcessor.context = context;
	}

	/**
	 * Cycles through the configured targets, so with three entries successive calls pick entries
	 * 0, 1, 2, 0; an empty list falls back to the single configured URL.
	 */
	private String nextProbeUrl() {
		final ArrayList<AmIOnEntry> targets = ConfigManager.getInstance(context).getAmIOnList();
		if (targets.size() > 0) {
			usePrimaryProbe = true;
			currentTarget = targets.get(targetIndex++ % targets.size());
			return currentTarget.getUrl();
		}

		final String url = ConfigManager.getInstance(context).getAmIOnUrl();
		usePrimaryProbe = false;
		return url;
	}

	/**
	 * Null when the SSID has no pre-auth definition, even if matches are still stored for it.
	 */
	private ArrayList<ProfileRecord> getActionsForNetwork(String ssid) {
		if (getPreAuthNetworkDefinition(ssid) == null)
			return null;
		else
			return matchedActions.get(ssid);
	}

	private void notifySuccess(final HttpResponse2 response) {
		if (callback != null) {
			Logger2.info("PreAuthProcessor", "PreAuth probe success!");
			callback.onFinish(response);
		}
	}

	/**
	 * If the body contains the expected reply, the internet is reachable and all matches are
	 * cleared so no action is returned; otherwise the body is treated as a landing page.
	 */
	private void handleLandingPage(ProfileSnapshot snapshot, final ProbeTarget target, final String http2response) {
		String response = usePrimaryProbe ? currentTarget.getResponse() : ConfigResources.getAmIOnResponse();

		Logger2.logDiagInfo("PreAuthProcessor", "SSID:", target.ssid, "BSSID:", target.bssid, "Gateway landing page: ", http2response);
		if (http2response.contains(response)) {
			Logger2.info("PreAuthProcessor", "Internet is reachable");
			matchedActions.clear();
		} else {
			Logger2.info("PreAuthProcessor", "Received gateway landing page");
			applyPassCriteria(snapshot, target, http2response);
		}
	}

	private void sendProbe(final String url, boolean allowHtmlRedirect, String userAgent)
	{
		sendProbe(url, allowHtmlRedirect, userAgent, 0);
	}

	/**
	 * Sets the client to follow HTTP redirects and to apply the HTML-redirect setting itself, then
	 * sends with timeout 0 and an empty body.
	 */
	private void sendProbe(final String url, boolean allowHtmlRedirect, String userAgent, int redirectCount)
	{
		final ProbeResponseHandler handler = new ProbeResponseHandler(this, allowHtmlRedirect, userAgent);
		handler.redirectCount = redirectCount;
		handler.getHttpClient().setAllowHtmlRedirect(allowHtmlRedirect);
		handler.getHttpClient().setFollowHttpRedirects(true);
		handler.getHttpClient().setLogResponseData(false);
		handler.sendProbeRequest(url,0, "");
	}

	private void startProbe(boolean allowHtmlRedirect, String userAgent)
	{
		sendProbe(nextProbeUrl(), allowHtmlRedirect, userAgent);
	}

	/**
	 * The condition type is compared case-insensitively; an unknown type or any exception counts
	 * as not satisfied.
	 */
	private boolean evaluateCondition(PreAuthCondition condition, final String response)
	{
		try
		{
			String conditionType = condition.conditionType.toLowerCase(Locale.US);

			if (conditionType.equalsIgnoreCase("regex")) {
				return matchRegex(condition.value, condition.state, response);
			}
			else if (conditionType.equalsIgnoreCase("xpath")) {
				return matchHtmlNode(condition.xpath, condition.state, condition.value, response);
			}
			else {
				Logger2.warn("PreAuthProcessor", "Invalid conditionType:",conditionType);
			}
		}
		catch(Exception ex) {
			Logger2.error("PreAuthProcessor", ex.getMessage());
		}
		return false;
	}

	/**
	 * find() succeeds on a match anywhere in the response; an invalid pattern is logged and gives
	 * false.
	 */
	private boolean matchRegex(String szRegex, String requiredState, String response) {
		try {
			Pattern p = Pattern.compile(szRegex);
			Matcher m = p.matcher(response);
			return m.find();
		}
		catch (Exception ex) {
			Logger2.error("PreAuthProcessor", ex.getMessage());
		}
		return false;
	}

	/**
	 * State "exists" only needs a node at the XPath, "matches" also checks the node against
	 * requiredValue; any other state gives false.
	 */
	private boolean matchHtmlNode(String xPath, String requiredState, String requiredValue, String response) {
		try {
			if (requiredState.equalsIgnoreCase("exists")) {
                return LibXml2Jni.getIsHtmlNodeExists(response, xPath);
			}
			else if (requiredState.equalsIgnoreCase("matches")) {
                return LibXml2Jni.getIsHtmlNodeWithValueExists(response, xPath, requiredValue);
			}
			Logger2.warn("PreAuthProcessor", "Invalid condition state:",requiredState);
			return false;
		}
		catch (Exception ex) {
			Logger2.error("PreAuthProcessor", ex.getMessage());
		}
		return false;
	}

	/**
	 * Configured condition names become "true" or "false", OR, AND and NOT pass through, and
	 * BooleanExpressionEvaluator evaluates the result. Example: tokens c1, AND, NOT, c2 with c1
	 * satisfied and c2 not give true AND NOT false, which is true. Any other token, including a
	 * parenthesis when no condition has that name, makes the whole criteria false.
	 */
	private boolean evaluatePassCriteria(final String[] tokens, final String response)
	{
		boolean criteriaValidityCheck = true;
		Boolean evaluationResult = true;
		final ArrayList<String> exprForEval = new ArrayList<String>();

		for(final String token : tokens) {
			final PreAuthCondition pacondition = ConfigManager.getInstance(context).getPreAuthCondition(token);
			if (pacondition != null) {
				evaluationResult = false;
				if (conditionResults.containsKey(token)) {
					evaluationResult = conditionResults.get(token);
				}
				else {
					evaluationResult = evaluateCondition(pacondition, response);
					conditionResults.put(token, evaluationResult);
				}
				exprForEval.add(evaluationResult.toString());
				Logger2.info("PreAuthProcessor", "Condition: ", token, " evaluationResult: ", evaluationResult.toString());
			}
			else {
				if (!BooleanExpressionEvaluator.isOperator(token))
				{
					criteriaValidityCheck = false;
					evaluationResult = false;
					Logger2.warn("PreAuthProcessor", "Invalid Passcriteria token, evaluation will fail, Invalidtoken: ", token);
					break;
				}
				else {
					exprForEval.add(token);
				}
			}
		}

		if (criteriaValidityCheck) {
			final String[] symTokens = exprForEval.toArray(new String[exprForEval.size()]);
			evaluationResult = BooleanExpressionEvaluator.evalInfix(symTokens);
		}
		return evaluationResult;
	}

	private void notifyFailure() {
		if (callback != null)
			callback.onFinish(null);
	}

	/**
	 * Each record's label holds its criteria as dot-separated tokens, such as "c1.OR.c2"; records
	 * are tried in snapshot order.
	 */
	private void applyPassCriteria(final ProfileSnapshot snapshot, final ProbeTarget target, final String response)
	{
		matchedActions.clear();
		conditionResults.clear();
		for(final ProfileRecord record : snapshot.items) {
			final String pacriteria = record.label;
			final String[] tokens = pacriteria.split("\\.");
			if (tokens == null)
				continue;

			Boolean passCriteriaSatisfied = evaluatePassCriteria(tokens, response);
			Logger2.info("PreAuthProcessor", "PassCriteria: ", pacriteria, " CriteriaSatisfied: ", passCriteriaSatisfied.toString());
			if (passCriteriaSatisfied) {
				ArrayList<ProfileRecord> actions = matchedActions.get(target.ssid);
				if (actions == null)
					actions = new ArrayList<ProfileRecord>();
				actions.add(record);
				matchedActions.put(target.ssid, actions);

				// The first action that has it's criteria satisfied will be returned
				break;
			}
		}
	}

	/**
	 * Keeps the context from the first call; contexts passed later are ignored.
	 */
	public static PreAuthProcessor getInstance(final Context context) {
		if (instance == null)
			instance = new PreAuthProcessor(context);
		return instance;
	}

	/**
	 * Start pre-auth processing
	 *
	 * @param callback Probe result will be delivered to the callback.
     */
	public void doPreAuthProcessing(boolean allowHtmlRedirect, String userAgent, final PreAuthCallback callback) {
		// Replaces any earlier callback, so handlers still in flight report to the newest one.
		this.callback = callback;
		startProbe(allowHtmlRedirect, userAgent);
	}

	/**
	 * Get the preauth action for a network, based on the probe result
	 *
	 * @param ssid Name of the network.
	 * @param bssid BSSID of the access point.
	 * @param response Probe result, HTTP response.
	 * @return an action for the current network, or null if no action required.
     */
	public ProfileRecord getPreAuthAction(String ssid, String bssid, HttpResponse2 response) {
		try {
			final ProfileSnapshot snapshot = getPreAuthNetworkDefinition(ssid);
			// With no definition for the SSID, or a null response from a failed probe, no action
			// is returned and stored state is left as is.
			if ((snapshot != null) && (response != null)) {
				final ProbeTarget target = new ProbeTarget(ssid, bssid);
				handleLandingPage(snapshot, target, response.getResponseBody());

				ArrayList<ProfileRecord> pendingActions = getActionsForNetwork(target.ssid);
				if ((pendingActions != null) && (pendingActions.size() > 0)) {
					return pendingActions.get(0);		// Return the 1st action for the list.
				}
			}
		}
		catch (Exception ex) {
			// Any exception during evaluation also yields null.
			Logger2.error("PreAuthProcessor", "getPreAuthAction:", ex.getMessage());
		}
		return null;
	}

	/**
	 * Get the PreAuth definition for a network
	 *
	 * @param ssid name of the network.
	 * @return ProfileSnapshot that contains the list of PreAuth actions.
	 */
	public ProfileSnapshot getPreAuthNetworkDefinition(String ssid) {
		return ConfigManager.getInstance(context).getPreAuthNetwork(ssid);
	} 
}
