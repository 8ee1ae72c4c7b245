/*
 * Scripts a login page inside a WebView using the actions in the FhisData passed through the
 * launching Intent. After each page load, onPageFinished fetches the page's HTML again with a
 * separate HTTP GET. It picks the next action ID by matching the previous action's response regex
 * against the URL or the content, injects jQuery and runs the action's script wrapped in a
 * document-ready handler. Each request and response is broadcast as an OMFhisWebViewReqRespEvent.
 * Completion, WebView errors, refused SSL errors and a 300 s timer all go through finishActivity,
 * which broadcasts errorCode in an OMFhisWebViewStatusEvent and sets the finished flag that stops
 * further page handling.
 */
package com.sollevel.auth.fhis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollevel.ResourceIds;
import com.sollevel.auth.fhis.data.FhisAction;
import com.sollevel.auth.fhis.data.FhisActionResponse;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.util.FhisUtil;
import com.sollevel.config.ClientSettings;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.device.UserAgentUtil;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMFhisWebViewReqRespEvent;
import com.sollevel.events.OMFhisWebViewStatusEvent;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.policy.SslErrorPolicy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FHISWebViewActivity extends Activity
{
    private static final String TAG = "OM.FHISWebViewActivity";

    /**
     * 300 * 1000 ms gives a 300 second overall limit.
     */
    private static final int WEBVIEW_ACTIVITY_TIMEOUT_MS = 300 * 1000;
    /**
     * onPostResume polls in 300 ms steps while the tick count times the step stays below 3000 ms:
     * ticks 0 to 9, so ten sleeps or about 3 s.
     */
    private static final int JQUERY_TIME_INTERVAL = 3000; // 3 second time interval
    private static final int WAIT_JQUERY_STEP = 300;

    /**
     * These codes are stored in errorCode and leave the activity only through the status event.
     */
    private static final int ERROR_FHIS_RECEIVED_WEBVIEW_ERROR = 22011;
    private static final int ERROR_FHIS_SSL_ERROR_UNTRUSTED = 22012;
    private static final int ERROR_FHIS_SSL_ERROR_EXPIRED = 22013;
    private static final int ERROR_FHIS_SSL_ERROR_INVALID = 22014;
    private static final int ERROR_FHIS_FIND_NETWORK_ACTION_ID = 22301;

    /**
     * Cleared by finishActivity so the timer cannot fire after the activity has finished.
     */
    private TimeoutTimer countDownTimer;
    private WebView webView;
    private String ssid;
    private String actionId;
    private FhisData jsFhisData;
    private String regex;
    private String regexActionId;
    /**
     * The first URL loaded; later pages come from the scripts' navigation.
     */
    private String lastUrl;
    /**
     * Set by finishActivity; onPageFinished and onPostResume check it to stop work.
     */
    private boolean finished;
    /**
     * When true, no action is looked up: every page gets jQuery and then a submit of its first
     * form.
     */
    private boolean shouldSubmitFirstForm;
    /**
     * Counts finished page loads; page 1 uses regexActionId and later pages chain from the
     * previous actionId.
     */
    private int pageCount;
    /**
     * Starts as the Intent's value (-1 if absent) and is overwritten by any failure before the
     * status event is sent.
     */
    private int errorCode;

    /**
     * The interval equals the total time, so onTick does nothing and only onFinish matters.
     */
    private class TimeoutTimer extends CountDownTimer
    {
        public TimeoutTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }

        @Override
        public void onFinish()
        {
            ConnectionLogger.i(TAG, new Object[]{"FHISWebViewCountDown onFinish!"});
            // Ends the activity with whatever errorCode is current when the 300 s limit expires.
            finishActivity();
        }
    }

    @SuppressLint("NewApi")
    private void loadJquery(WebView webView)
    {
        ConnectionLogger.d(TAG, "loadJquery");
        StringBuilder sb = new StringBuilder();
        String ret = "";
        try
        {
            // Exceptions are only printed, so a missing asset leaves ret empty and an empty script
            // is evaluated.
            ret = readAsset("scripts/jquery-2.1.3.min.js");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        sb.append(ret);
        // evaluateJavascript exists from KitKat; older versions run the script through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            webView.evaluateJavascript(sb.toString(), null);
        }
        else
        {
            webView.loadUrl("javascript:" + sb.toString());
        }
    }

    private void submitFirstForm()
    {
        // The activity finishes straight after submitting, without waiting for the page the
        // submission loads.
        runJavascript(null, "$('form:first').submit();");
        ConnectionLogger.i(TAG, new Object[]{"submitFirstForm(), postOMFhisWebViewStatusEvent, finish()."});
        finishActivity();
    }

    private void runAction(String actionId, FhisAction fhisAction)
    {
        String action = fhisAction.getAction();
        FhisActionResponse fhisActionResponse = fhisAction.getFhisActionResponse();

        // The script runs before the check; an action with no response definition is the last
        // page, so nothing more is awaited.
        runJavascript(actionId, action);

        if (fhisActionResponse == null)
        {
            ConnectionLogger.i(TAG, new Object[]{"runAction to hit the final page, postOMFhisWebViewStatusEvent, finish()."});
            finishActivity();
        }
    }

    @SuppressLint("NewApi")
    private void runJavascript(String actionId, String actionPerformed)
    {
        // The request event is built from the raw action below, not from the wrapped string.
        String jqueryStr = wrapDocumentReady(actionPerformed);
        ConnectionLogger.i(TAG, new Object[]{"jQueryStr = ", jqueryStr});

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            webView.evaluateJavascript(jqueryStr, null);
        }
        else
        {
            webView.loadUrl("javascript:" + jqueryStr);
        }

        String reqStr = buildReqString(actionId, actionPerformed);
        postReqRespEvent(reqStr);
    }

    /**
     * Using document ready wrapper for the script that we run on the page, much like the jquery version
     */
    private String wrapDocumentReady(String jqueryString)
    {
        StringBuilder sb = new StringBuilder();
        // A null script yields an empty string instead of a wrapper around "null".
        if (jqueryString != null)
        {
            sb.append("$(document).ready(function() { ");
            sb.append(jqueryString);
            sb.append("});");
        }
        return sb.toString();
    }

    private String buildReqString(String actionId, String actionPerformed)
    {
        /*
         * Describes the action performed on the page, e.g.
         * Req : {ActionId:"Show", ActionPerformed: "Show More"}
         */
        StringBuilder reqBuilder = new StringBuilder();
        reqBuilder.append("Req : {ActionId:\"");
        // A null actionId becomes empty quotes; for example, submitFirstForm produces Req :
        // {ActionId:"", ActionPerformed: "$('form:first').submit();"}.
        if (actionId != null)
        {
            reqBuilder.append(actionId);
        }
        reqBuilder.append("\", ActionPerformed: \"");
        // The script is inserted verbatim, so any quotes it contains appear unescaped in the
        // message.
        reqBuilder.append(actionPerformed);
        reqBuilder.append("\"}");

        return reqBuilder.toString();
    }

    private String buildRespString(String url, String pageSource)
    {
        /*
         * Describes the page source after an action has been performed, e.g.
         * Resp : {url:"...", pageSource: "..."}
         */
        StringBuilder respBuilder = new StringBuilder();
        respBuilder.append("Resp : {url:\"");
        // StringBuilder prints a null url or pageSource as the text "null".
        respBuilder.append(url);
        respBuilder.append("\", pageSource: \"");
        respBuilder.append(pageSource);
        respBuilder.append("\"}");

        return respBuilder.toString();
    }

    private String fetchContent(String url) throws ClientProtocolException, IOException
    {
        // A new client is made for each call; the request runs on the calling thread, which is the
        // WebView callback, as allowed by the permit-all thread policy set in onCreate.
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("User-Agent", UserAgentUtil.getUserAgent());
        HttpResponse httpResponse = httpClient.execute(httpGet);
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        String contents = EntityUtils.toString(httpResponse.getEntity());

        // A non-200 status finishes the activity through submitFirstForm but still returns the
        // body; the caller checks finished afterwards.
        if (statusCode != 200)
        {
            ConnectionLogger.i(TAG, new Object[]{"fetchContent statusCode=", statusCode, ", to submitFirstForm()"});
            submitFirstForm();
        }
        return contents;
    }

    private void postReqRespEvent(String message)
    {
        try
        {
            // Broadcast failures are logged and not rethrown, so scripting continues.
            OMFhisWebViewReqRespEvent e = new OMFhisWebViewReqRespEvent(message);
            EventCenter.getInstance().broadcast(e);
        }
        catch (Exception ex)
        {
            ConnectionLogger.e(TAG, "Exception", ex.getMessage());
        }
    }

    private String readStream(InputStream is) throws IOException
    {
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        StringBuilder builder = new StringBuilder();
        // Every line gets a '\n' appended, so the result ends with a newline even when the source
        // does not.
        for (String line = null; (line = r.readLine()) != null;)
        {
            builder.append(line).append('\n');
        }
        r.close();
        return builder.toString();
    }

    private String readAsset(String assetName) throws IOException
    {
        AssetManager assetManager = getAssets();
        InputStream is = assetManager.open(assetName);
        String str = readStream(is);
        is.close();
        return str;
    }

    private String resolveNextActionId(String prevActionId, String contents, String url)
    {
        // The step is chosen by the previous action's response definition, not by the new page.
        FhisActionResponse fhisActionResponse = jsFhisData.getFhisAction(prevActionId).getFhisActionResponse();
        if (fhisActionResponse == null)
        {
            ConnectionLogger.i(TAG, new Object[]{"FhisActionResponse is null, hit the last page."});
            return null;
        }

        String responseTarget = fhisActionResponse.getResponseType();
        String responseRegex = fhisActionResponse.getResponseRegex();
        String responseSuccessActionId = fhisActionResponse.getResponseSuccessActionId();
        String responseFailActionId = fhisActionResponse.getResponseFailureActionId();
        String nextActionId;

        ConnectionLogger.i(TAG, new Object[]{fhisActionResponse.toString()});

        boolean expectedMatches = false;
        FhisUtil fhisUtil = new FhisUtil();
        // A null or unrecognised response type counts as no match and leads to the failure action
        // ID.
        if (responseTarget != null)
        {
            if (responseTarget.equalsIgnoreCase("url"))
                expectedMatches = fhisUtil.foundRegexMatch(url, responseRegex);
            else if (responseTarget.equalsIgnoreCase("content"))
                expectedMatches = fhisUtil.foundRegexMatch(contents, responseRegex);
            else
                expectedMatches = false;
        }

        ConnectionLogger.i(TAG, new Object[]{"expectedMatches=", expectedMatches});
        // For example, type "url" whose regex matches the loaded URL returns the success ID; the
        // same regex failing returns the failure ID, which may itself be null.
        if (expectedMatches)
            nextActionId = responseSuccessActionId;
        else
            nextActionId = responseFailActionId;

        return nextActionId;
    }

    /**
     * Runs on its own thread so file I/O does not hold up page handling; pageCount is passed in
     * because the field keeps changing.
     */
    private void writeToDisk(final String contents, final int pageCount)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                String filename;
                // With ssid "Cafe", no regex and page 2, the name is "Cafe__page_2.txt" before
                // invalid characters are removed.
                if (StringUtils.isNullOrEmpty(regex))
                    filename = ssid + "_" + "_page_" + pageCount + ".txt";
                else
                    filename = ssid + "_" + regex + "_page_" + pageCount + ".txt";
                filename = StringUtils.removeInvalidCharsOfFile(filename);
                ConnectionLogger.d(TAG, "writeToDisk:  ", filename);
                // Mode 0 is Context.MODE_PRIVATE, so the file goes into the app's private "Temp"
                // directory.
                File file = new File(getApplicationContext().getDir("Temp", 0), filename);
                try
                {
                    // FileWriter truncates any earlier file with the same name, such as one from a
                    // previous run on the same page number.
                    BufferedWriter out = new BufferedWriter(new FileWriter(file));
                    out.write("");
                    out.write(contents);
                    out.close();
                }
                catch (IOException e)
                {
                    ConnectionLogger.e(TAG, "IOException", e.getMessage());
                }
            }
        };
        Thread thread = new Thread(r);
        thread.start();
    }

    private void postStatusEvent()
    {
        try
        {
            // Reports errorCode as it stands, so every failure path must set the code before
            // calling finishActivity.
            OMFhisWebViewStatusEvent e = new OMFhisWebViewStatusEvent(errorCode);
            EventCenter.getInstance().broadcast(e);
        }
        catch (Exception ex)
        {
            ConnectionLogger.e(TAG, "Exception", ex.getMessage());
        }
    }

    private void finishActivity()
    {
        // The status event goes out before finish(), and finished is set so that page callbacks
        // arriving later do nothing.
        postStatusEvent();
        finished = true;

        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        finish();
    }

    @SuppressLint({
            "SetJavaScriptEnabled", "JavascriptInterface"
    })
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Lets fetchContent perform network I/O on the main thread from onPageFinished.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Started before the Intent is read, so even a failing setup ends within 300 s.
        countDownTimer = new TimeoutTimer(WEBVIEW_ACTIVITY_TIMEOUT_MS, WEBVIEW_ACTIVITY_TIMEOUT_MS);
        countDownTimer.start();
        setContentView(ResourceIds.LayoutIds.fhis_webview);

        Intent i = getIntent();
        if (i != null)
        {
            ssid = i.getStringExtra("ssid");
            lastUrl = i.getStringExtra("lastUrl");
            shouldSubmitFirstForm = i.getBooleanExtra("submitFirstForm", false);
            regex = i.getStringExtra("regex");
            regexActionId = i.getStringExtra("regexActionId");
            // -1 means no error so far unless a failure later replaces it.
            errorCode = i.getIntExtra("errorCode", -1);
            // Required unless submitFirstForm is true, since onPageFinished and
            // resolveNextActionId use it without a null check.
            jsFhisData = (FhisData) i.getSerializableExtra("jsFhisData");

            ConnectionLogger.d(TAG, "mSsid = ", ssid);
            ConnectionLogger.d(TAG, "mLastURL = ", lastUrl);
            ConnectionLogger.d(TAG, "mToSubmitFirstForm = ", shouldSubmitFirstForm);
            ConnectionLogger.d(TAG, "mRegex = ", regex);
            ConnectionLogger.d(TAG, "mRegexActionId = ", regexActionId);
            ConnectionLogger.d(TAG, "mErrorCode = ", errorCode);

            if (jsFhisData != null)
                ConnectionLogger.d(TAG, "mJsFhisData = ", jsFhisData.toString());
        }

        webView = (WebView) findViewById(ResourceIds.ViewIds.webkit);
        final WebSettings webSetting = webView.getSettings();

        webSetting.setJavaScriptEnabled(true);
        // setSavePassword is only called on Jelly Bean MR2 and older.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            webSetting.setSavePassword(true);

        finished = false;

        webView.loadUrl(lastUrl);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView webView, String url)
            {
                // Drops page loads that arrive after the activity has finished, such as the one
                // started by a form submission.
                if (!finished)
                {
                    pageCount++;
                    String contents = null;
                    ConnectionLogger.d(TAG, "onPageFinished: url = ", url, ", page = ", pageCount);
                    try
                    {
                        // Any exception is logged and leaves contents null; handling still goes on
                        // with a null page.
                        contents = fetchContent(url);
                    }
                    catch (IOException e)
                    {
                        ConnectionLogger.e(TAG, "IOException:", e.getMessage());
                    }
                    catch (Exception e)
                    {
                        ConnectionLogger.e(TAG, "Exception:", e.getMessage());
                    }

                    // fetchContent may have finished the activity on a non-200 status.
                    if (finished)
                        return;

                    ConnectionLogger.d(TAG, "html=", contents);

                    // Page 1 was loaded from lastUrl, not by an action, so no request precedes it
                    // and no response is reported.
                    if (pageCount != 1)
                    {
                        String respStr = buildRespString(url, contents);
                        postReqRespEvent(respStr);
                    }

                    // Page dumps are written only when Logger2's level equals 3 or FHIS debug mode
                    // is on.
                    if (contents != null
                            && (3 == Logger2.getLogLevel() || ClientSettings.getInstance(
                                    getApplicationContext())
                                    .isFhisDebugModeON()))
                        writeToDisk(contents, pageCount);

                    // jQuery is injected here and control falls through to submitFirstForm below.
                    if (shouldSubmitFirstForm)
                    {
                        loadJquery(webView);
                    }
                    else
                    {
                        // Page 1 uses the regexActionId from the Intent; each later page derives
                        // its ID from the one used before it.
                        if (pageCount == 1)
                            actionId = regexActionId;
                        else
                            actionId = resolveNextActionId(actionId, contents, url);

                        ConnectionLogger.d(TAG, "ready to run actionId: ", actionId);
                        // An empty ID records the error but the lookup still runs; it normally
                        // finds no action and ends in submitFirstForm.
                        if (StringUtils.isNullOrEmpty(actionId))
                            errorCode = ERROR_FHIS_FIND_NETWORK_ACTION_ID;

                        FhisAction fhisAction = jsFhisData.getFhisAction(actionId);
                        if (fhisAction != null)
                        {
                            // jQuery must be evaluated before the action so that $ is defined when
                            // the wrapped script runs.
                            loadJquery(webView);
                            runAction(actionId, fhisAction);
                            return;
                        }
                        ConnectionLogger.i(TAG, new Object[]{"FhisAction is null, to submitFirstForm()"});
                        errorCode = ERROR_FHIS_FIND_NETWORK_ACTION_ID;
                    }

                    // Reached in submit-first-form mode or when no action matched; either way the
                    // activity finishes.
                    submitFirstForm();
                }
            }

            @Override
            public void onReceivedError(WebView v, int errorCode, String description, String failingUrl)
            {
                ConnectionLogger.e(TAG, "onReceivedError:", errorCode, description, failingUrl);
                // Qualified because the errorCode parameter shadows the field.
                FHISWebViewActivity.this.errorCode = ERROR_FHIS_RECEIVED_WEBVIEW_ERROR;
                finishActivity();
            }

            @Override
            public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError error)
            {
                ConnectionLogger.i(TAG, new Object[]{"onReceivedSslError"});
                if (error != null)
                {
                    ConnectionLogger.e(TAG, "SslError:", error.toString());
                }

                int error_code;
                SslErrorPolicy.SslErrorType sslErrorType = SslErrorPolicy.SslErrorType.NONE;

                switch (error.getPrimaryError())
                {
                case SslError.SSL_EXPIRED:
                    ConnectionLogger.i(TAG, new Object[]{"SSL_EXPIRED"});
                    sslErrorType = SslErrorPolicy.SslErrorType.EXPIRED;
                    error_code = ERROR_FHIS_SSL_ERROR_EXPIRED;
                    break;
                case SslError.SSL_UNTRUSTED:
                    ConnectionLogger.i(TAG, new Object[]{"SSL_UNTRUSTED"});
                    sslErrorType = SslErrorPolicy.SslErrorType.UNTRUSTED;
                    error_code = ERROR_FHIS_SSL_ERROR_UNTRUSTED;
                    break;
                // Every type other than expired or untrusted maps to INVALID.
                case SslError.SSL_IDMISMATCH:
                case SslError.SSL_NOTYETVALID:
                case SslError.SSL_INVALID:
                case SslError.SSL_DATE_INVALID:
                default:
                    sslErrorType = SslErrorPolicy.SslErrorType.INVALID;
                    error_code = ERROR_FHIS_SSL_ERROR_INVALID;
                    break;
                }
                // The policy decides per SSID and error type. When the error is not ignored, the
                // load is cancelled, the matching code is recorded and the activity ends; when it
                // is ignored, the page continues loading.
                if (!CMPolicyManager.getInstance().isIgnoreSslError(ssid, sslErrorType))
                {
                    handler.cancel();
                    errorCode = error_code;
                    ConnectionLogger.e(TAG, "cancelling the request");
                    finishActivity();
                }
                else
                    handler.proceed();
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // Waits until finished is set or about 3 s have passed, then calls finish() either way.
        int tick = 0;
        while (true)
        {
            try
            {
                // For example, if finished is never set, ticks 0 to 9 each sleep 300 ms and tick
                // 10 ends the loop at 3000 ms.
                while (!finished && (tick++ * WAIT_JQUERY_STEP) < JQUERY_TIME_INTERVAL)
                    Thread.sleep(WAIT_JQUERY_STEP);
                ConnectionLogger.w(TAG,
                        "Timeout for fhis webview to loadJquery and submitFirstForm, calling finish on it");
            }
            catch (Exception e)
            {
                ConnectionLogger.e(TAG, e.toString());
                // After an exception the wait resumes, and because tick is not reset the remaining
                // time shrinks rather than restarting.
                continue;
            }
            ConnectionLogger.e(TAG, "Calling finish from onPostResume");
            finish();
            return;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
