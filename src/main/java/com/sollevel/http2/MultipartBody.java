/*
 * Builds a multipart/form-data request body from a parameter map and serves it as one stream. The
 * constructor fixes a random boundary, getContentType reports it, and getContent writes a header
 * for each map entry, followed by the file's bytes for File values or the value's string form
 * otherwise, and ends with the closing boundary. The header and the body must come from the same
 * instance, or their boundaries will not match.
 */
package com.sollevel.http2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A multipart/form-data body: one part per parameter, file values streamed from disk.
 */
public class MultipartBody
{
	private static final Charset charset = Charset.forName("UTF-8");
	private final String boundary;
	/**
	 * Held by reference, so entries added to the map after construction still appear in later
	 * getContent calls.
	 */
	private final Map<String, Object> parts;

	MultipartBody(Map<String, Object> parts)
	{
		// A UUID without its dashes is 32 hex characters, so the boundary is always 36 characters
		// long.
		this.boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		this.parts = parts;
	}

	/**
	 * @return the Content-Type header value, carrying the boundary
	 */
	public String getContentType()
	{
		return "multipart/form-data; boundary=" + boundary;
	}

	/**
	 * @return a stream of the whole body; each call gives a new stream
	 * @throws FileNotFoundException if a file part cannot be opened
	 */
	public InputStream getContent() throws FileNotFoundException
	{
		List<InputStream> streams = new ArrayList<InputStream>();
		for (Map.Entry<String, Object> part : parts.entrySet())
		{
			StringBuilder header = new StringBuilder();
			header.append("--").append(boundary).append("\r\n");
			header.append("Content-Disposition: form-data; name=\"").append(part.getKey()).append('"');
			Object value = part.getValue();
			if (value instanceof File)
			{
				File file = (File) value;
				header.append("; filename=\"").append(file.getName()).append("\"\r\n");
				header.append("Content-Type: application/octet-stream\r\n\r\n");
				streams.add(new ByteArrayInputStream(header.toString().getBytes(charset)));
				// The file is opened here, so it must exist and be readable when getContent is
				// called, not merely when the parameter was added.
				streams.add(new FileInputStream(file));
				streams.add(new ByteArrayInputStream("\r\n".getBytes(charset)));
			}
			else
			{
				header.append("\r\n\r\n").append(String.valueOf(value)).append("\r\n");
				streams.add(new ByteArrayInputStream(header.toString().getBytes(charset)));
			}
		}
		streams.add(new ByteArrayInputStream(("--" + boundary + "--\r\n").getBytes(charset)));
		return new SequenceInputStream(Collections.enumeration(streams));
	}
}
