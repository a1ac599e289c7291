/*
 * Carries a Jetty request and its response as an aspect so the bridge can pass them through the
 * kernel; create is the only way to build one, and it wraps the aspect in an always-expired
 * representation with no mime type and zero cost.
 */
package org.teldafen.transport.http.aspect;

import com.ten60.netkernel.urii.IURRepresentation;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.teldafen.netkernel.layer1.meta.AlwaysExpiredMeta;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;

/**
 * Only references are held; the request and response are neither copied nor checked for null.
 */
public class HTTPRequestResponseAspect implements IAspectHTTPRequestResponse {
	private HttpRequest mRequest;
	private HttpResponse mResponse;

	private HTTPRequestResponseAspect(HttpRequest aRequest, HttpResponse aResponse) {
		mRequest = aRequest;
		mResponse = aResponse;
	}
	public HttpRequest getHttpRequest() {
		return mRequest;
	}
	public HttpResponse getHttpResponse() {
		return mResponse;
	}

	public static IURRepresentation create(HttpRequest aRequest, HttpResponse aResponse) {
		return new MonoRepresentationImpl(new AlwaysExpiredMeta(null, 0), new HTTPRequestResponseAspect(aRequest, aResponse));
	}
}
