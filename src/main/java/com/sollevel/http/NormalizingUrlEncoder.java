/*
 * Re-encodes a URL's query and fragment and leaves the path as it is, except for spaces. encodeUrl
 * splits at the first '?' and the last '#' and passes the query to encodeQueryString, which
 * regroups the pairs. Each name, value and the fragment then go through encodeComponent, which
 * decodes before encoding so that text already escaped is not escaped twice.
 */
package com.sollevel.http;

import com.sollevel.device.Logger2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class NormalizingUrlEncoder {
	private final String tag = "IPassURLEncoder";
	
	public NormalizingUrlEncoder() {};

	/**
	 * A null value marks a piece with no '=', which is written back without one; "a=" gives an
	 * empty value and stays "a=".
	 */
	private class QueryParam {
		String name;
		String value;
	}

	private String encodeQueryString(String qString) {
		StringBuilder encodedQueryBuilder = new StringBuilder();
		String qSep = "&";
		String qEqual = "=";
		String piece;

		String[] pieceArray = qString.split(qSep);
		Map<Integer,QueryParam> qMap = new LinkedHashMap<Integer,QueryParam>();
		int count = 0;
		for (int x = 0; x < pieceArray.length; x++) {
			QueryParam qp;
			int q;
			// queries with no value
			if (pieceArray[x].indexOf(qEqual) == -1) {
				// A piece without '=' that follows a named value is joined onto that value:
				// "a=1&b&c=2" gives a the value "1&b", which is later encoded as "a=1%26b&c=2".
				if (count > 0 && qMap.get(count - 1).value != null) {
					q = count - 1;
					qp = qMap.get(q);
					qp.value = qp.value + qSep + pieceArray[x];
					qMap.put(q,qp);
					continue;
				}
				qp = new QueryParam();
				qp.name = pieceArray[x];
				qp.value = null;
			} else {  // queries with values
				piece = pieceArray[x];
				String[] qSplit = piece.split(qEqual, 2);
				String qValue = "";
				if (qSplit.length > 1)
					qValue = qSplit[1];
				qp = new QueryParam();
				qp.name = qSplit[0];
				qp.value = qValue;
			}
			// count grows only for new params, so the keys run from 0 to count-1 and the lookup of
			// count - 1 above always finds the previous entry.
			q = count++;
			qMap.put(q,qp);
		}

		Set<Map.Entry<Integer,QueryParam>> queries = qMap.entrySet();
		for (Map.Entry<Integer, QueryParam> entry : queries) {
			try {
				String eName = encodeComponent(entry.getValue().name);
				String eValue = null;
				if (entry.getValue().value != null)
					eValue = encodeComponent(entry.getValue().value);
				if (encodedQueryBuilder.length() != 0) {
					eName = qSep + eName;
				}
				encodedQueryBuilder.append(eName);
				if (eValue != null) {
					encodedQueryBuilder.append(qEqual + eValue);
				}
			} catch (Exception e) {
				// A pair that fails is logged and left out of the result.
				Logger2.error(tag,e.getMessage().toString());
			}
		}
		return encodedQueryBuilder.toString();
	}

	private String encodeComponent(String qComponent) {
		String decodedString = null;
		try {
			try {
				// Decoding first normalises the input: "a%20b" and "a b" both encode to "a+b". A
				// malformed escape that makes decode throw is encoded as it stands.
				decodedString = URLDecoder.decode(qComponent,"UTF-8");
			} catch (Exception e) {
				decodedString = qComponent;
			}
			return URLEncoder.encode(decodedString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger2.error(tag,e.getMessage().toString());
			return decodedString;
		}
	}

	public String encodeUrl(String urlString) {

		String rPath;
		String rQuery;
		String rFragment;

		StringBuilder strReturn = new StringBuilder();
		String stringModified = "";

        try {
            int qPos = urlString.indexOf("?");
            int fPos = urlString.lastIndexOf("#");
            // A '?' after the last '#' belongs to the fragment: "/p#s?x" gives the path "/p" and
            // the fragment "s%3Fx".
            if ((fPos > 0) && (qPos > fPos))
                qPos = -1;
            rQuery = rFragment = null;
            // Separators at index 0 fail the > 0 tests, so "?x" is kept whole as the path.
            if ((qPos > 0) && (fPos > 0)) {
                rPath = urlString.substring(0, qPos);
                rQuery = urlString.substring(qPos+1, fPos);
                rFragment = urlString.substring(fPos+1);
            } else if (qPos > 0) {
                rPath = urlString.substring(0, qPos);
                rQuery = urlString.substring(qPos+1);
            } else if(fPos > 0) {
                rPath= urlString.substring(0, fPos);
                rFragment = urlString.substring(fPos+1);
            } else
                rPath = urlString;

            strReturn.append(rPath);
            if (rQuery != null) {
                String encQuery = encodeQueryString(rQuery);
                if(encQuery != null)
                    encQuery = encQuery.replaceAll("\\+","%20");
                strReturn.append("?" + encQuery);
            }
            if (rFragment != null) {
                strReturn.append("#" + encodeComponent(rFragment));
            }
            stringModified = strReturn.toString();
            // Only the path, which is not encoded, can still hold literal spaces at this point.
            stringModified = stringModified.replaceAll(" ", "%20");

            return stringModified;
        } catch (Exception e) {
            Logger2.error(tag, e.getMessage().toString());
            return stringModified;
	}	
}
}
