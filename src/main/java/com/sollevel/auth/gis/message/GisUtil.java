/*
 * Pulls redirect targets and parsed gateway messages out of HTTP responses and page text.
 * getRedirectURL tries the Location header first and falls back to a meta refresh URL found
 * through findMetaTags and getUrl. getGISInfo, getCGInfo and getGCInfo each build a new parser per
 * call and return its message, or null when parsing fails. The log tag given to the constructor
 * labels the log lines written here.
 */
package com.sollevel.auth.gis.message;

import com.sollevel.device.StringUtils;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.l.logging.ConnectionLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GisUtil {
    private String logTag = "OM" + ".GisUtil";

    public GisUtil(String logTag){
        this.logTag = logTag;
    }

    /**
     * Each element runs from "<meta" through the next '>' and is cut from the original html, so
     * its case is kept; a "<meta" with no later '>' is left out. Moving start one past each hit
     * lets the next search find the following tag.
     */
    ArrayList<String> findMetaTags(String html)
    {
        ArrayList<String> result = new ArrayList<String>();

        String lowerHtml = html.toLowerCase();
        int start = 0;
        while (true)
        {
            start = lowerHtml.indexOf("<meta", start);
            if (start == -1)
            {
                break;
            }
            int end = lowerHtml.indexOf(">", start);
            if (end != -1)
            {
                ++end;
                String element = html.substring(start, end);
                ConnectionLogger.info(logTag, "element: " + element);
                result.add(element);
            }
            ++start;
        }
        return result;
    }

    public PreLoginMessage getCGInfo(String str) {
        // Non-empty text lacking both markers is rejected at once; null or empty text still goes
        // to PreLoginParser.parse.
        if (!StringUtils.isNullOrEmpty(str) && !str.contains("<PreLogin>") && !str.contains("<PreLoginStatusReply>"))
        {
            return null;
        }
        PreLoginParser parser = new PreLoginParser();
        if (parser.parse(str) == true)
            return parser.GetCGMessage();
        else
            return null;
    }

    public CaptchaMessage getGCInfo(String str)
    {
        CaptchaResultParser captchaParser = new CaptchaResultParser();
        // isCaptchaAvailable is checked first, so text without a captcha returns null without
        // parsing.
        if (captchaParser.isCaptchaAvailable(str) == false)
            return null;

        else if (captchaParser.parse(str) == true)
            return captchaParser.getGCMessage();

        else
            return null;
    }

    public GisMessage getGISInfo(String str)
    {
        GISMessageParser gisParser = new GISMessageParser();
        if (gisParser.parse(str) == true)
            return gisParser.getGISMessage();
        else
            return null;
    }

    public String getLocationRedirectURL(HttpResponse2 webResponse)
    {
        String url = null;
        String key = "location";
        // Header names are matched case-insensitively by finding the map's own key; if none
        // matches, the lookup uses "location" as written.
        Map<String, List<String>> headers = webResponse.getHeaderFields();
        for (String headerKey : headers.keySet()) {
            if (headerKey.compareToIgnoreCase(key) == 0) {
                key = headerKey;
                break;
            }
        }

        List<String> urls = headers.get(key);
        if (urls == null || urls.size() == 0) {
            return null;
        }

        for (String theUrl : urls) {
            ConnectionLogger.logDiagInfoEx(logTag, "redirect URL: ", theUrl);
        }
        // Only the first value is returned, though all values were logged above.
        url = urls.get(0);
        if (url != null) {
            ConnectionLogger.logDiagInfoEx(logTag, "found location redirect URL: ", url);
        }
        return url;
    }

    public String getMetaRefreshUrl(String content)
    {
        if (content == null)
        {
            return null;
        }

        ArrayList<String> metaTags = findMetaTags(content);
        // Returns the URL from the first meta tag that yields one, in document order.
        for (String metaTag : metaTags)
        {
            String url = getUrl(metaTag);
            if (url != null)
            {
                return url;
            }
        }
        return null;
    }

    public String getMetarefreshURL(String content)
    {
        String url = getMetaRefreshUrl(content);
        if (url != null) {
            ConnectionLogger.logDiagInfoEx(logTag, "found metarefresh URL: ", url);
        }
        return url;
    }

    public String getRedirectURL(HttpResponse2 webResponse) {

        // first, check the location field in the header for the redirection URL
        String url = getLocationRedirectURL(webResponse);
        // An empty Location value counts as missing, so the body is also searched; the returned
        // value can still be null or empty.
        if (StringUtils.isNullOrEmpty(url)) {
            ConnectionLogger.logDiagInfoEx(logTag, "Location redirect url not found, checking for metarefresh Url");
            url = getMetarefreshURL(webResponse.getResponseBody());
        }
        if (StringUtils.isNullOrEmpty(url)) {
            ConnectionLogger.logDiagInfoEx(logTag, "Metarefresh Url not found");
        }
        return url;
    }

    public String getUrl(String metaTagStr)
    {
        // Searching a lower-cased copy makes "URL=" and "Refresh" match too, while the substring
        // below is cut from metaTagStr, so the URL keeps its case.
        String metaTag = metaTagStr.toLowerCase();

        // The three words only need to appear somewhere in the tag, not as specific attributes.
        if (metaTag.contains("http-equiv") && metaTag.contains("refresh") && metaTag.contains("content")) {
            int start = metaTag.indexOf("url=");
            if (start != -1)
            {
                start += 4; //skip "url="
                // a single-quoted url ends at its closing single quote
                String quote = "\"";
                if (start < metaTag.length() && metaTag.charAt(start) == '\'')
                {
                    start++;
                    quote = "'";
                }
                int end = metaTag.indexOf(quote, start);
                if (end == -1)
                {
                    end = metaTag.indexOf(">", start);
                }
                if (end != -1)
                {
                    String url = metaTagStr.substring(start, end);
                    ConnectionLogger.info(logTag, "found meta refresh url:" + url);
                    return url;
                }
            }
        }
        return null;
    }

}
