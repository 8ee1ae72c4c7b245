/*
 * Stores HTTP headers as named lists of values, where one name can hold several values. addHeader
 * appends a value to a name's list and creates the list on first use. getHeaders and toString read
 * from a copy taken under the same instance lock. That lock, not the concurrent map, guards the
 * plain ArrayLists inside it.
 */
package com.sollevel.http2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class HttpHeaders implements Serializable {
	final private ConcurrentMap<String, List<String>> headers = new ConcurrentHashMap<String, List<String>>();

	/**
	 * Names are matched exactly and case-sensitively, and a repeated value is appended again. A
	 * null name makes the ConcurrentHashMap throw NullPointerException.
	 */
	synchronized public void addHeader(String key, String value) {
		List<String> headerValues = headers.get(key);
		if (headerValues != null)
			headerValues.add(value);
		else {
			headerValues = new ArrayList<String>();
			headerValues.add(value);
			headers.put(key, headerValues);
		}
	}

	/**
	 * Each list is copied, so later addHeader calls never show through a map that was already
	 * returned.
	 */
	synchronized public Map<String, List<String>> getHeaders() {
		final Map<String, List<String>> copy = new HashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			final List<String> values = new ArrayList<String>();
			for (String value : entry.getValue())
				values.add(value);
			copy.put(entry.getKey(), Collections.unmodifiableList(values));
		}
		return Collections.unmodifiableMap(copy);
	}

	/**
	 * Writes one line per value, so name Accept with values a and b yields "Accept=a\nAccept=b\n".
	 * Name order follows HashMap and is unspecified.
	 */
	synchronized public String toString() {
		StringBuffer buffer = new StringBuffer();
		Map<String, List<String>> map = this.getHeaders();
		Set<Map.Entry<String, List<String>> > entrySet = map.entrySet();
		Iterator<Map.Entry<String, List<String>> > entrySetIterator = entrySet.iterator();
		while (entrySetIterator.hasNext()) {
			Map.Entry<String, List<String>> entry = entrySetIterator.next();
			String key = entry.getKey();
			List<String> valueList = entry.getValue();
			Iterator<String> valueListIterator =  valueList.iterator();
			while (valueListIterator.hasNext()) {
				String value = valueListIterator.next();
				buffer.append(key + "="+ value + "\n");
			}
		}
		return buffer.toString();
	}
}
