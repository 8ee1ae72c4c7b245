/*
 * Probes internet reachability by sending one HTTP GET to a probe URL and classifying the reply as
 * CONNECTED, DISCONNECTED or WALLED_GARDEN. testConnection picks the URL, rotating through the
 * configured entry list or falling back to a single configured URL, then calls executeRequest.
 * executeRequest enqueues the call on OkHttp, and an AmIOnCallback created for that call writes
 * the shared connectionState and passes it to the registered Listener with the caller's id.
 * Results arrive asynchronously on OkHttp's callback thread, so the listener should be registered
 * before testConnection is called.
 */
package com.sollevel.conn.amion;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;
import android.os.Build;

import com.sollevel.conn.NetworkTransport;
import com.sollevel.config.ConfigManager;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.device.AppConstants;
import com.sollevel.device.ConfigResources;

import com.sollevel.l.logging.ConnectionLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AmIOnTester
{
	public enum ConnectionState { UNKNOWN, CONNECTED, DISCONNECTED, WALLED_GARDEN };

	private Listener listener;
	/**
	 * Counts every list-based test and is used modulo the list size, so a list of 3 yields indices
	 * 0, 1, 2, 0, 1 on successive calls.
	 */
	private int requestCount = 0;
	private long startTime = 0;
	/**
	 * Last classification from any callback, shared across requests and handed to the listener in
	 * notifyCallback.
	 */
	private ConnectionState connectionState = ConnectionState.UNKNOWN;
	/**
	 * When not UNKNOWN, both callbacks report this value in place of the computed one.
	 */
	private ConnectionState overrideState = ConnectionState.UNKNOWN;
	private AmIOnEntry currentEntry;
	/**
	 * It is cleared by an empty entry list and set again once entries reappear.
	 */
	private boolean useEntryResponse = true;

	public interface Listener
	{
		public void onTestAmIOnCallback(ConnectionState state, int id);
	}

	private class AmIOnCallback implements Callback
	{
		/**
		 * Both fields are captured when the callback is constructed in executeRequest, so a later
		 * testConnection that replaces currentEntry or useEntryResponse does not change how this
		 * request's reply is judged.
		 */
		private final AmIOnEntry entry = currentEntry;
		private final boolean entryResponse = useEntryResponse;

		private void notifyCallback(int id) {
			if(listener != null)
				listener.onTestAmIOnCallback(connectionState, id);
		}

		@Override
		public void onFailure(Call call, IOException e) {

			// Any transport error, such as a timeout, refused connection or DNS failure, is
			// treated as DISCONNECTED unless an override is active.
			if (overrideState != ConnectionState.UNKNOWN)
			{
				ConnectionLogger.w("SMC.TestAmIOn", "TEST_MODE: override with " + overrideState);
				connectionState = overrideState;
			}
			else
				connectionState = ConnectionState.DISCONNECTED;

			// The id comes back from the request tag that executeRequest set, so the listener can
			// match the result to its testConnection call.
			notifyCallback((Integer) call.request().tag());
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {

			int id = (Integer)response.request().tag();
			int statusCode = response.code();
			ResponseBody body = response.body();
			// string() reads the whole body; a null body leaves responseBody null, which a 200
			// then classifies as WALLED_GARDEN.
			String responseBody = body != null ? body.string() : null;

			if(overrideState != ConnectionState.UNKNOWN)
			{
				ConnectionLogger.w("SMC.TestAmIOn", "TEST_MODE: override with " + overrideState);
				connectionState = overrideState;
			}
			else if(statusCode == 200)
			{
				String amionResponse;

				// Compares against the captured entry's expected text when the URL came from the
				// list, otherwise against the default response from ConfigResources.
				if (entryResponse)
					amionResponse = entry.getResponse();
				else
					amionResponse = ConfigResources.getAmIOnResponse();

				// the expected response body means the network is connected
				if(responseBody != null && responseBody.contains(amionResponse)){
					connectionState = ConnectionState.CONNECTED;
				}
				else
					connectionState = ConnectionState.WALLED_GARDEN;
			}
			else if (statusCode <= 0){
				// no response recieved
				connectionState = ConnectionState.DISCONNECTED;
			}
			else
			{
				// Any other positive status, for example a 302 sent by a captive portal, means
				// something answered for the real host, so it counts as a walled garden.
				connectionState = ConnectionState.WALLED_GARDEN;
			}

			notifyCallback(id);
		}
	};

	// Sends the AmIOn request, over the transport network when one is available.
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void executeRequest(Context context, String url, String userAgent, int id) {
		SocketFactory socketFactory = null;
		Network transportNetwork = NetworkTransport.getInstance(context).getTransportNetwork();

		if (transportNetwork != null)
			socketFactory = transportNetwork.getSocketFactory();

		OkHttpClient.Builder builder = new OkHttpClient.Builder();

		if (socketFactory != null)
			builder.socketFactory(socketFactory);

		OkHttpClient client = builder
				.connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).followRedirects(false).build();

		Request req = new Request.Builder()
				.tag(id)
				.addHeader("User-Agent", userAgent)
				.url(url)
				.get()
				.build();

		// Asynchronous: returns at once and the result arrives through AmIOnCallback.
		client.newCall(req).enqueue(new AmIOnCallback());
	}

	public void registerCallback(Listener listener)
	{
		this.listener = listener;
	}

	public void testConnection(Context context, int id)
	{
		String url;

		startTime = System.currentTimeMillis();
		ArrayList<AmIOnEntry> amIOnList = ConfigManager.getInstance(context).getAmIOnList();

		if (amIOnList.size() > 0){

			// round robin through internal AmIOn URLs
			currentEntry = amIOnList.get(requestCount++ % amIOnList.size());
			useEntryResponse = true;
			url = currentEntry.getUrl();

		}
		else {
			// no AmIOn URLs, fall back to the default URL and response
			useEntryResponse = false;
			url = ConfigManager.getInstance(context).getAmIOnUrl();
		}

		executeRequest(context, url, AppConstants.appName, id);
	}

	public void unregistercallback()
	{
		listener = null;
	}
}
