/*
 * Wraps a live request and answers each header aspect query by delegating to it at call time;
 * create wraps the instance in a representation.
 */
package org.teldafen.transport.http.request.representation;

import com.ten60.netkernel.urii.IURMeta;
import com.ten60.netkernel.urii.IURRepresentation;

import java.util.Enumeration;

import org.mortbay.http.HttpRequest;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;

public class RequestHeaderAspect implements IAspectRequestHeader {
	private RequestHeaderAspect(HttpRequest aRequest) {
		mRequest = aRequest;
	}
	public Enumeration getHeaderNames() {
		return mRequest.getFieldNames();
	}
	public Enumeration getValues(String aKey) {
		return mRequest.getFieldValues(aKey);
	}
	public String getRemoteHost() {
		return mRequest.getRemoteHost();
	}
	public String getRemoteAddr() {
		return mRequest.getRemoteAddr();
	}
	public String getRequestURL() {
		// The request URL is converted to a String on each call.
		return mRequest.getRequestURL().toString();
	}
	public String getRequestQuery() {
		return mRequest.getQuery();
	}
	public int getContentLength() {
		return mRequest.getContentLength();
	}

	public static IURRepresentation create(IURMeta aMeta, HttpRequest aRequest) {
		return new MonoRepresentationImpl(aMeta, new RequestHeaderAspect(aRequest));
	}
	/**
	 * Set only by the constructor; instances are built only through create.
	 */
	private HttpRequest mRequest;
}
