/*
 * Parses a multipart/form-data Jetty request once, in the constructor, and keeps each part by its
 * field name. Afterwards getPartNames lists the names, and getFilename and getInputStream look a
 * part up by name. ParameterUploadAspect reads an upload's bytes through getInputStream.
 */
package org.teldafen.transport.http.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.mortbay.http.HttpRequest;

/** The parts of a multipart/form-data request, parsed by commons-fileupload */
public class MultiPartRequest {
	/**
	 * Maps field name to FileItem in the order the parts arrived. A later part with a repeated
	 * name replaces the earlier item but keeps the first position, so only one item per name can
	 * be reached.
	 */
	private LinkedHashMap mParts = new LinkedHashMap();

	public MultiPartRequest(final HttpRequest aRequest) throws FileUploadException {
		// The anonymous RequestContext hands FileUpload the Jetty request's encoding, content
		// type, length and body stream. parseRequest reads that body, so the stream is used up
		// after this, and a malformed body makes the constructor throw FileUploadException.
		Iterator items = new FileUpload(new DiskFileItemFactory()).parseRequest(new RequestContext() {
			public String getCharacterEncoding() {
				return aRequest.getCharacterEncoding();
			}
			public String getContentType() {
				return aRequest.getContentType();
			}
			public int getContentLength() {
				return aRequest.getContentLength();
			}
			public InputStream getInputStream() {
				return aRequest.getInputStream();
			}
		}).iterator();
		while (items.hasNext()) {
			FileItem item = (FileItem) items.next();
			mParts.put(item.getFieldName(), item);
		}
	}
	public String[] getPartNames() {
		// Names come out in arrival order because mParts is a LinkedHashMap.
		return (String[]) mParts.keySet().toArray(new String[mParts.size()]);
	}
	/** the uploaded file's name, or null for a plain field */
	public String getFilename(String aName) {
		FileItem item = (FileItem) mParts.get(aName);
		// aName must be a stored part name; otherwise item is null and this line throws
		// NullPointerException.
		return item.isFormField() ? null : item.getName();
	}
	public InputStream getInputStream(String aName) throws IOException {
		return ((FileItem) mParts.get(aName)).getInputStream();
	}
}
