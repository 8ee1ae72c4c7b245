/*
 * Obtains a Themis key through an ECDH exchange on the P-521 curve and saves it, with a caller id,
 * in ClientSettings. One instance is created by getInstance. An exchange starts in one of two
 * ways: connectivity events, which are subscribed to only when the app's activation state is 2, or
 * calls to initiateKeyExchange or renewThemisKey. Each exchange runs on a background thread and
 * takes a lock, so only one runs at a time. The DNS or HTTP path first passes a rate-limit check,
 * then makes a fresh key pair, sends the public point and reads back the server's point. It then
 * hashes the padded shared secret with SHA-256 and stores the hex digest.
 */
package com.sollevel.themis;

import android.content.Context;
import android.util.Base64;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.device.AppConstants;
import com.sollevel.device.Logger2;
import com.sollevel.device.NamedThread;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.themis.dns.KeyExchanger;

import java.net.HttpURLConnection;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.ECPublicKeyParameters;

public class ThemisKeyExchanger
{

	/**
	 * Created lazily by the synchronized getInstance, so the constructor and its event
	 * subscription run once per process.
	 */
	private static ThemisKeyExchanger instance;
	private EcCryptoHelper ecdhHelper;
	private final ConnectivityListener connectivityListener;
	/**
	 * Static and set only by the constructor, so the context passed to the first getInstance call
	 * is the one used from then on.
	 */
	private static Context appContext;
	/**
	 * Replaced at the start of each exchange; deriveSharedSecret uses its private half, so it must
	 * hold the pair whose public point was sent for the response being processed.
	 */
	private AsymmetricCipherKeyPair keyPair = null;
	/**
	 * Taken with tryLock in generateThemisKey, so a second exchange thread gives up rather than
	 * waiting behind the first.
	 */
	ReentrantLock exchangeLock = new ReentrantLock();
	/**
	 * Set when an exchange path starts; used as the "now" for the rate-limit check and for the
	 * elapsed time logged when the attempt ends.
	 */
	private long exchangeStartTime;
	private long exchangeEndTime;
	
	  public enum ExchangeMethod{
	        HTTP,
	        DNS;
	    }

	private ThemisKeyExchanger(Context context)
	{
		appContext = context;
		ecdhHelper = EcCryptoHelper.getInstance();
		connectivityListener = new ConnectivityListener();
		registerConnectivityListener();
	}

	/**
	 * ONLINE maps to HTTP and CONNECTED maps to DNS; any other state is ignored, as is any event
	 * arriving while a key is already stored.
	 */
	private void onConnectivityEvent(OMConnectivityEvent omConnectivityEvent)
	{

		ExchangeMethod method;

		switch (omConnectivityEvent.getConnectionState())
		{

		case ONLINE:
			Logger2.v("OM.ThemisEcdhKeyExchanger",
					"Received online event...");
			
			if (hasThemisKey()) {
				return;
			}
			method = ExchangeMethod.HTTP;
			break;

		case CONNECTED:
			Logger2.v("OM.ThemisEcdhKeyExchanger",
					"Received associated/connected event...");
			
			if (hasThemisKey()) {
				return;
			}
			method = ExchangeMethod.DNS;
			break;
		default:
			return;
		}
		
		generateThemisKey(method);
	}

	/**
	 * Performs the key exchange over the specified transport method and creates
	 * themis key
	 * 
	 * @param method
	 */
	private void performExchange(ExchangeMethod method) {
		if (method == ExchangeMethod.DNS) {
			Logger2.i("OM.ThemisEcdhKeyExchanger", "performing ECDH Exchange over DNS");
			performDnsExchange();

		} else if (method == ExchangeMethod.HTTP) {
			Logger2.i("OM.ThemisEcdhKeyExchanger", "performing ECDH Exchange over HTTP");
			performHttpExchange();
		}
	}

	/**
	 * Stores the derived themis key in the client settings after a short delay.
	 * 
	 * @param derivedKey
	 * @throws InterruptedException
	 */
	
	private void storeThemisKey(ThemisKey derivedKey) throws InterruptedException {
		//Add some delay before updating the key.
		Thread.sleep(3000L);
		// Runs on the exchange thread while exchangeLock is still held, so the three-second sleep
		// before this also delays the lock's release.
		ClientSettings.getInstance(appContext).setThemisKey(derivedKey);
	}

	/**
	 * Sends http request for key exchange.
	 * 
	 * @param cPubKeyParams
	 */
	private void sendHttpExchangeRequest(ECPublicKeyParameters cPubKeyParams) {
		Logger2.i("OM.ThemisEcdhKeyExchanger", "sendHttpExchangeKeysRequest");
		
		// The raw coordinate byte lengths can vary with leading zeros, which is why each
		// coordinate goes through padTo66Bytes before Base64 encoding.
		Logger2.d("OM.ThemisEcdhKeyExchanger", "clientX len:", String.valueOf(cPubKeyParams.getQ().getX().toBigInteger().toByteArray().length), 
				" clientY len:", String.valueOf(cPubKeyParams.getQ().getY().toBigInteger().toByteArray().length));
		
		byte[] bKx = EcCryptoHelper.padTo66Bytes(cPubKeyParams.getQ().getX().toBigInteger().toByteArray());
		byte[] bKy = EcCryptoHelper.padTo66Bytes(cPubKeyParams.getQ().getY().toBigInteger().toByteArray());
		final String sKx = Base64.encodeToString(bKx, Base64.NO_WRAP);
		final String sKy = Base64.encodeToString(bKy, Base64.NO_WRAP);
		String sId = Base64.encodeToString(new byte[]{0, 0, 0, 0, 0},Base64.NO_WRAP);
		String sCid = Base64.encodeToString(new byte[]{0, 0, 0, 0, 0},Base64.NO_WRAP);
		
		JSONObject json = new JSONObject();
		
		try{
			json.put("kx", sKx);
			json.put("ky", sKy);
			json.put("id", sId);
			json.put("cid", sCid);
			
			// The HTTP method code 1, the trust-manager flag and the JSON content type are fixed
			// here. processResponse is called right after and reads the status and body from the
			// same client.
			final String url = ConfigManager.getInstance(appContext).getKronosEcdhKeyExchangeUrl();
			final String payload = json.toString();

			HttpCallback httpCallback = new HttpCallback(AppConstants.appName);
			httpCallback.getHttpClient().setContentType("application/json");
			httpCallback.sendHttpRequest(url, 1, payload, true);

			httpCallback.processResponse();		
		}catch(JSONException e){
			Logger2.e("OM.ThemisEcdhKeyExchanger", e);
		}
	}

	/**
	 * The arguments come Y first and X second, while getServerPublicKey is given X then Y. A
	 * secret shorter than 66 bytes, for example 65, is padded to 66 before hashing, so the digest
	 * input has a fixed length. Null is returned when doECDH yields null.
	 */
	private byte[] deriveSharedSecret(String serverY, String serverX) {

		ECPublicKeyParameters sPubKeyParams = ecdhHelper.getServerPublicKey(serverX, serverY);
		byte[] result = ecdhHelper.doECDH(keyPair.getPrivate(), sPubKeyParams);

		if (result != null){
			Logger2.d("OM.ThemisEcdhKeyExchanger", "Result size:", String.valueOf(result.length));
			if (result.length < 66){
				byte[] tempArray = EcCryptoHelper.padTo66Bytes(result);
				result = tempArray;
			}
			//compute sha256 digest on final result
			return ecdhHelper.getSha256Digest(result);	
		}
		return null;
		
	}

	/**
	 * When the activation state is anything other than 2, connectivity events never start an
	 * exchange, and only initiateKeyExchange or renewThemisKey do.
	 */
	private void registerConnectivityListener()
	{
		ClientSettings settings = ClientSettings.getInstance(appContext);
		if (settings.getAppActivatedState() == 2)
		{
			EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityListener);
		}
	}

	/**
	 * Forwards each non-null event to onConnectivityEvent on the thread that delivers the event;
	 * the exchange itself is then started on its own thread.
	 */
	private class ConnectivityListener extends EventReceiver<OMConnectivityEvent>
	{

		@Override
		public void onEvent(OMConnectivityEvent omConnectivityEvent)
		{
			if (omConnectivityEvent != null)
			{
				onConnectivityEvent(omConnectivityEvent);
			}
		}
	}

	/**
	 * Wrapper class for Http callbacks 
	 *
	 */
	private class HttpCallback implements com.sollevel.http.HttpCallback{

		/**
		 * Built with this object as its callback. httpInterfaceCallback does nothing, so the
		 * response is read only through processResponse.
		 */
		HttpRequestClient httpClient = null;

		public HttpCallback(String appName) {
			httpClient = new HttpRequestClient(this, appName);
		}

		@Override
		public void httpInterfaceCallback(Request2 reqObj){
			//Do nothing..
		}

		public HttpRequestClient getHttpClient(){
			return httpClient;
		}

		/**
		 * Only status 200 passes the body on to processServerResponse; any other status is logged
		 * and no key is derived.
		 */
		public void processResponse(){
			int resCode = httpClient.getStatusCode();
			if(resCode == HttpURLConnection.HTTP_OK){
				String serverResponse = httpClient.getResponseData();
				processServerResponse(serverResponse);
			}else{
				Logger2.e("OM.ThemisEcdhKeyExchanger", "Received HTTP status code: ",String.valueOf(resCode));
			}			
		}

		public void sendHttpRequest(String url, int method, String payload, boolean isTrustManagerEnabled) {

			// A fixed timeout of 20, in whatever unit HttpRequestClient uses, is added to every
			// request sent through this wrapper.
			int timeout = 20;
			httpClient.sendHttpRequest(url, method, payload, isTrustManagerEnabled, timeout);
		}		
	}

	/**
	 * Processes key exchange response received from the server
	 * 
	 * @param serverResponse
	 */
	private void processServerResponse(String serverResponse) {
		// Any exception from parsing, decoding, deriving or storing is caught and logged at debug
		// level, so a failure leaves no key and reports nothing to the caller.
		try{
			
			if (serverResponse == null || serverResponse.length() <= 0) {
				Logger2.i("OM.ThemisEcdhKeyExchanger", "processServerResponse:Server response is null or empty");
				return;
			}
			ThemisNetworkInfo thmNetworkInfo = parseServerResponse(serverResponse);
			
			// A non-empty "id" field is required. Without it, no key is derived, the elapsed time
			// is not logged and dncs is not saved.
			if(thmNetworkInfo != null && !StringUtils.isNullOrEmpty(thmNetworkInfo.callerId))
			{
				byte[] baServerX= Base64.decode(thmNetworkInfo.serverPublicKeyX, Base64.NO_WRAP);
				byte[] baServerY= Base64.decode(thmNetworkInfo.serverPublicKeyY, Base64.NO_WRAP);

				// The server coordinates arrive Base64-encoded and are turned into hex because
				// deriveSharedSecret takes hex strings.
				String serverX = EcCryptoHelper.toHex(baServerX);
				String serverY = EcCryptoHelper.toHex(baServerY);
				
				Logger2.d("OM.ThemisEcdhKeyExchanger", "serverX Len: ", String.valueOf(serverX.length()), " serverY Len: ", 
						String.valueOf(serverY.length()));

				byte[] result =  deriveSharedSecret(serverY, serverX);

				if (result != null) { 
					//success	
					Logger2.i("OM.ThemisEcdhKeyExchanger", "Successfully derived themis key"); 
			  		  
					String themisKey = EcCryptoHelper.toHex(result);
					// The caller id is stored as hex of its decoded bytes, in the same form as the
					// key.
					byte baCid[] =  Base64.decode(thmNetworkInfo.callerId, Base64.NO_WRAP);
					String cid = EcCryptoHelper.toHex(baCid);
			  		storeThemisKey(new ThemisKey(themisKey, cid));
			  	}
			  else
			  {  //failure , something went wrong..
				  Logger2.i("OM.ThemisEcdhKeyExchanger", "Could not derive themis key,something went wrong..");
			  }	
					
				exchangeEndTime = System.currentTimeMillis();
				Logger2.d("OM.ThemisEcdhKeyExchanger", "Key exchange attempt ended after ", 
						String.valueOf(exchangeEndTime - exchangeStartTime) ,"ms");
				
				//Store the received dncs if it is not negative.
				if(thmNetworkInfo.dncs >= 0)
				{
					// Saved under the REST key name only when the value is non-negative; if the
					// response has no "dncs" field, the field keeps its ThemisNetworkInfo default.
					ClientSettings.getInstance(appContext).setThemisDncs("ThemisRestKeyExchangeDncs",
							thmNetworkInfo.dncs);
				}
			}
		}
		catch (Exception e) { 
			Logger2.d("OM.ThemisEcdhKeyExchanger", e.getMessage()); 
		}

	}

	private boolean hasThemisKey() {
		if (ClientSettings.getInstance(appContext).getThemisKey() != null)
		{	
			return true;
		}
		return false;
		
	}

	/**
	 * Calls ECDH api to get cPubKeyParams and sends them to the server
	 * for key computation.
	 */
	private void performHttpExchange(){
		// Exceptions from this path are logged at error level and stop this attempt; the lock is
		// still released by generateThemisKey's finally block.
		try{
			
			exchangeStartTime = System.currentTimeMillis();
			
			ClientSettings settings = ClientSettings.getInstance(appContext);		
			
			int curDncs =  settings.getThemisDncs("ThemisRestKeyExchangeDncs");
			long curLastCall = settings.getThemisLastCallTime("ThemisRestKeyExchangeLastCallTime");
			
			// Reads the last-call time and dncs stored under the REST key names, and proceeds only
			// if canInitiateAPICall allows a call at exchangeStartTime.
			if( ThemisUtil.canInitiateAPICall(exchangeStartTime,curLastCall,curDncs))
			{
				Logger2.d("TAG", String.format("=========ECDHExchangeOverHTTP:Start operation at %d ms=========", exchangeStartTime));
				keyPair = ecdhHelper.generateKeyPair("P-521"); // Generate a new EC key pair given EC domain specifications - for the secp521r1 curve
				// The response is sent, parsed and turned into a stored key on this same thread,
				// before this method returns.
				sendHttpExchangeRequest((ECPublicKeyParameters) keyPair.getPublic());
			}
			
		}
		catch (Exception e) { 
			Logger2.e("OM.ThemisEcdhKeyExchanger", e.getMessage()); 
		}
	}
 
	private void performDnsExchange() {
		try{
			
			ClientSettings settings = ClientSettings.getInstance(appContext);			
			exchangeStartTime = System.currentTimeMillis();
			
			long curLastCall = settings.getThemisLastCallTime("ThemisDnsKeyExchangeLastCallTime");
			int curDncs =  settings.getThemisDncs("ThemisDnsKeyExchangeDncs");
			
			// Uses the DNS key names. The last-call time is written as soon as the check passes,
			// so it is recorded even if the exchange then fails.
			if (ThemisUtil.canInitiateAPICall(exchangeStartTime, curLastCall, curDncs))
			{
				//Update the last exchange time
				settings.setThemisLastCallTime("ThemisDnsKeyExchangeLastCallTime", exchangeStartTime);
				
				Logger2.d("TAG", String.format("=========ECDHExchangeOverDNS:Start  operation at %d ms=========", exchangeStartTime));
				keyPair = ecdhHelper.generateKeyPair("P-521"); // Generate a new EC key pair given EC domain specifications - for the secp521r1 curve
				KeyExchanger exchanger = new KeyExchanger();
				// KeyExchanger returns the server coordinates and caller id as strings it has
				// already decoded, so unlike the HTTP path no Base64 decoding happens here.
				exchanger.performKeyExchange(appContext, (ECPublicKeyParameters) keyPair.getPublic()); 
				
				if(exchanger.isSuccessful())
				{  	
					String serverX = exchanger.getPublicKeyX();
					String serverY = exchanger.getPublicKeyY();
					
					Logger2.d("OM.ThemisEcdhKeyExchanger", "serverX Len: ", String.valueOf(serverX.length()), " serverY Len: ", 
							String.valueOf(serverY.length()));

					byte[] result =  deriveSharedSecret(serverY, serverX);

					if (result != null) { //success	
						Logger2.i("OM.ThemisEcdhKeyExchanger", "Successfully derived themis key"); 
				  		  
						String themisKey = EcCryptoHelper.toHex(result);
						String cid = exchanger.getCallerId();
				  		storeThemisKey(new ThemisKey(themisKey, cid));
				  	}
				  else
				  { 
					  Logger2.i("OM.ThemisEcdhKeyExchanger", "Could not derive themis key,something went wrong..");
				  }				  		
				}
				
				// Logged for every attempt that passed the rate check, whether or not a key was
				// derived.
				exchangeEndTime = System.currentTimeMillis();
				Logger2.i("OM.ThemisEcdhKeyExchanger", "Key exchange attempt ended after ", String.valueOf(exchangeEndTime - exchangeStartTime) ,"ms");
			}
			else
			{
				Logger2.i("OM.ThemisEcdhKeyExchanger","Key exchange not performed.... as do not call seconds not over..");
			}
		}catch (Exception ex) { 
			Logger2.e("OM.ThemisEcdhKeyExchanger", ex.getMessage());  
		}
	}

	/**
	 * Returns the singleton instance of ThemisKeyExchanger
	 * 
	 * @param context
	 * @return
	 */
	public synchronized static ThemisKeyExchanger getInstance(Context context) {
		// The method is synchronized, so concurrent first calls cannot create two instances.
		if (instance == null) {
			instance = new ThemisKeyExchanger(context);
		}
		return instance;
	}

    /**
	 * Parses server response of key exchange
	 * 
	 * @param serverResponse
	 * @return
	 */
	ThemisNetworkInfo parseServerResponse(String serverResponse) {
		// Each field is set only if its key is present; missing fields keep their defaults. Any
		// parse failure is logged and null is returned, which processServerResponse treats as no
		// result.
		try{
			ThemisNetworkInfo thmNetworkInfo = new ThemisNetworkInfo();
			
			JSONObject json = new JSONObject(serverResponse);	
			if(json.has("kx"))
			{
				thmNetworkInfo.serverPublicKeyX = json.getString("kx");
			}
			if(json.has("ky"))
			{
				thmNetworkInfo.serverPublicKeyY = json.getString("ky");
			}
			if(json.has("id"))
			{
				thmNetworkInfo.callerId = json.getString("id");
			}
			if(json.has("cid"))
			{
				thmNetworkInfo.cid = json.getString("cid");
			}
			if(json.has("dncs"))
			{
				thmNetworkInfo.dncs = json.getInt("dncs");
			}
			return thmNetworkInfo;
		}catch (JSONException e) {
			Logger2.e("OM.ThemisEcdhKeyExchanger",e.getMessage());
		}catch (Exception e) {
			Logger2.e("OM.ThemisEcdhKeyExchanger",e.getMessage());
		}

		return null;
	}

	/**
	 * Starts a new thread for each call. Inside the thread, the key is checked again because
	 * another exchange may have stored one after the caller's check. finally releases the lock
	 * only when this thread acquired it.
	 */
	public void generateThemisKey(final ExchangeMethod method) {

		try {
			new NamedThread(new Runnable() {

				@Override
				public void run() {

					// Set to true only after tryLock succeeds, because calling unlock from a
					// thread that does not hold a ReentrantLock throws
					// IllegalMonitorStateException.
					boolean removeLock = false;
					try {
						Logger2.i("OM.ThemisEcdhKeyExchanger",
								"performECDHExchange via " + method.toString());

						// Check if key is already present, after the exchange
						// started in another thread.
						if (ClientSettings.getInstance(appContext).getThemisKey() != null) {
							Logger2.i("OM.ThemisEcdhKeyExchanger",
									"Key already present..., exiting.");
							return;
						}

						// Try and get a lock first before performing a key
						// exchange.
						Logger2.i("OM.ThemisEcdhKeyExchanger",
								"Trying to acquire key exchange lock");
						if (exchangeLock.tryLock()) {
							Logger2.i("OM.ThemisEcdhKeyExchanger",
									"Acquired key exchange lock");
							removeLock = true;

							performExchange(method);

						} else {
							Logger2.i("OM.ThemisEcdhKeyExchanger",
									"Failed to acquire key exchange lock");
						}
					} catch (Exception e) {
						if (e != null) {
							Logger2.e("OM.ThemisEcdhKeyExchanger", e.getMessage());
						}
					} finally {
						if (removeLock) {
							Logger2.i("OM.ThemisEcdhKeyExchanger", "Unlocking key exchange lock");
							exchangeLock.unlock();
							Logger2.i("OM.ThemisEcdhKeyExchanger", "Unlocked key exchange lock");
						}
					}
				}
			}, "OM.ThemisKeyExchange").start();

		} catch (Exception e) {
			if (e != null) {
				Logger2.e("OM.ThemisEcdhKeyExchanger", e.getMessage());
			}
		}
	}
/**
	 * Fires key exchange OVER HTTP/DNS depending on the link available
	 */
	public synchronized void initiateKeyExchange()
	{   	
		// Prefers DNS whenever the connection is associated, even if it is also online; when
		// neither holds, no exchange starts.
		if (hasThemisKey()) {
			return;
		}
		
		ConnectionManager manager = ConnectionManager.getInstance(appContext);
		
		ExchangeMethod method;

		if (manager.isAssociated())
		{
			method = ExchangeMethod.DNS;
		} else if (manager.isOnline())
		{
			method = ExchangeMethod.HTTP;
		} else {
			return;
		}
		
		generateThemisKey(method);
	}
	
	/**
	 * Renews themis key (old one will not be valid anymore)
	 * 
	 */
	public synchronized void renewThemisKey()
	{
		// The key is deleted first so that hasThemisKey returns false and a new exchange starts.
		// With no connectivity, the key stays deleted until a later event or call starts an
		// exchange.
		ClientSettings clientSettings = ClientSettings.getInstance(appContext);
		clientSettings.deleteThemisKey();
		initiateKeyExchange();
	}

}
