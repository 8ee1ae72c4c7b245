package com.sollevel.auth.fhis.util;

import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.device.StringUtils;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.l.logging.ConnectionLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a utility class that provides common methods
 * needed for FHIS authentication.
 */
public final class FhisUtil {

    /**
     * @param url text to search
     * @return  ArrayList<String>
     * gets all the meta elements in the given text
     */
    ArrayList<String> getMetaRefreshElements(String url)
    {
        // Collects every "<meta" tag, matched case-insensitively, up to its first '>'; text is cut
        // from the original so case is kept.
        int index = 0;
        int end;
        ArrayList<String> MetaRefreshUrlList = new ArrayList<String>();

        String lowerUrl = url.toLowerCase();
        while((index = lowerUrl.indexOf("<meta", index)) != -1)
        {
            end = lowerUrl.indexOf(">", index);
            // A "<meta" with no closing '>' is skipped.
            if(end != -1)
            {
                String element = url.substring(index, end + 1);
                ConnectionLogger.info("OM.FHISUtil", "element: " + element);
                MetaRefreshUrlList.add(element);
            }
            // Searching resumes one character past the match start, so each "<meta" is found
            // exactly once.
            index = index + 1;
        }

        return MetaRefreshUrlList;
    }

    /**
     *
     * @param haystack text to search
     * @param regex pattern to look for
     * @return true if the pattern is found in the text
     */
    public boolean foundRegexMatch(String haystack, String regex)
    {
        Pattern P = Pattern.compile(regex);
        Matcher m = P.matcher(haystack);

        if (m.find())
            return true;

        return false;
    }

    /**
     * @param httpResponse response to inspect
     * @return the location redirect url, or the meta refresh url if there is none
     */
    public String getHeaderORMetaRefreshURL(HttpResponse2 httpResponse)
    {
        String nextUrl = getLocationRedirectURL(httpResponse);

        if(StringUtils.isNullOrEmpty(nextUrl))
        {
            ConnectionLogger.logDiagInfoEx("OM.FHISUtil", "Location redirect url not found, checking for metarefresh Url");

            nextUrl = getMetarefreshURL(httpResponse.getResponseBody());
        }

        if(StringUtils.isNullOrEmpty(nextUrl))
        {
            ConnectionLogger.logDiagInfoEx("OM.FHISUtil", "Metarefresh Url not found");
        }
        return nextUrl;

    }

    /**
     * @param httpResponse response to inspect
     * @return the first location header value
     * @WARNING: Can return null. Calling method has to check for null
     */
    public String getLocationRedirectURL(HttpResponse2 httpResponse)
    {
        String key ="location";
        String redirectURL = null;

        // Header names are compared case-insensitively; if none matches, the lookup uses
        // "location" as written and may find nothing.
        Map<String, List<String>> headers = httpResponse.getHeaderFields();
        // get the keys and loop through to find location.
        Set<String> keys = headers.keySet();

        for(String lkey: keys)
        {
            if(lkey.compareToIgnoreCase(key) == 0)
            {
                key = lkey;
                break;
            }
        }
        List<String> redirectUrlList = headers.get(key);

        if( redirectUrlList!=null && redirectUrlList.size()!=0)
        {
            for(String url : redirectUrlList)
            {
                ConnectionLogger.logDiagInfoEx("OM.FHISUtil", "redirect URL: ", url);
            }

            // use the first one
            redirectURL = redirectUrlList.get(0);
            if(redirectURL != null)
            {
                ConnectionLogger.logDiagInfoEx("OM.FHISUtil", "found location redirect URL: ", redirectURL);
            }
        }

        return redirectURL;
    }

    /**
     * @param url text to search
     * @return the first meta refresh url found, or null
     */
    public String getMetaRefreshUrl(String url)
    {
        if(url != null)
        {
            ArrayList<String> MetaRefreshUrlList = getMetaRefreshElements(url);
            for(String element : MetaRefreshUrlList)
            {
                String metarefUrl = getUrl(element);
                if(metarefUrl != null)
                {
                    return metarefUrl;
                }
            }
        }
        return null;
    }

    /**
     * @param url text to search
     * @return the first meta refresh url found, or null
     */
    public String getMetarefreshURL(String url)
    {
        String metarefUrl = getMetaRefreshUrl(url);

        if(metarefUrl != null)
        {
            ConnectionLogger.logDiagInfoEx("OM.FHISUtil", "found metarefresh URL: ", metarefUrl);
        }

        return metarefUrl;

    }

    /**
     *
     * Find the regex and action object from fhisData object and return the RegexActionMatch
     *
     * @param fhisData    - FhisData object containining all the action and regex information
     *
     * @param redirectUrl - Url to be checked against regex
     *
     * @return the first matching regex and its action id, or null
     */
    public RegexActionMatch getRegexActionMatch(FhisData fhisData, String redirectUrl)
    {
        String foundRegex;
        String foundActionId;

        if (fhisData != null) {
            Set<String> regexes = fhisData.getRegexList();
            if (regexes != null) {
                for (String regex : regexes) {
                    // Empty regexes are skipped; the first regex that matches anywhere in the url
                    // wins, in the set's iteration order.
                    if (!regex.isEmpty() && foundRegexMatch(redirectUrl, regex)) {
                        foundRegex = regex;
                        foundActionId = fhisData.getActionId(foundRegex);
                        return new RegexActionMatch(foundRegex, foundActionId);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Extracts the url of a meta refresh element: the text after "url="
     * up to the next quote, or up to '>' if there is no quote.
     * @param metaRefreshElement the meta element
     * @return the url, or null if the element is not a meta refresh element
     */
    public String getUrl(String metaRefreshElement)
    {
        // All three words must appear somewhere in the element, not necessarily as attribute
        // names.
        String lowerElement = metaRefreshElement.toLowerCase();

        if (lowerElement.contains("http-equiv") &&
                lowerElement.contains("refresh") &&
                lowerElement.contains("content"))
        {
            String tokenurl = "url=";

            int index = lowerElement.indexOf(tokenurl);
            if(index != -1)
            {
                // A single-quoted value ends at its closing single quote; otherwise the url ends
                // at the first double quote after "url=".
                int start = index + tokenurl.length();
                String quote = "\"";
                if(start < lowerElement.length() && lowerElement.charAt(start) == '\'')
                {
                    start++;
                    quote = "'";
                }
                int endindex = lowerElement.indexOf(quote, start);
                if(endindex == -1)
                {
                    endindex = lowerElement.indexOf(">", start);
                }
                if(endindex != -1)
                {
                    // Offsets come from the lowercased copy; both strings have the same length
                    // only where lowercasing does not change it.
                    String url = metaRefreshElement.substring(start,endindex);
                    ConnectionLogger.info("OM.FHISUtil", "found meta refresh url:" + url);
                    return url;
                }
            }
        }
        return null;
    }


    public class RegexActionMatch
    {
        private String regex;
        private String actionId;

        public RegexActionMatch(String regex, String actionId)
        {
            this.regex = regex;
            this.actionId = actionId;
        }

        public String getActionId() {
            return actionId;
        }

        public String getRegex() {
            return regex;
        }
    }
}
