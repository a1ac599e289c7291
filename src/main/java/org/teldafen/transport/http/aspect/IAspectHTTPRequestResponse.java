/*
 * Declares the aspect that carries a Jetty request and the response to write, for the bridge to
 * read.
 */
package org.teldafen.transport.http.aspect;

import com.ten60.netkernel.urii.IURAspect;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/** Aspect which provides the Jetty request being bridged and its response */
public interface IAspectHTTPRequestResponse extends IURAspect {
	public HttpRequest getHttpRequest();
	public HttpResponse getHttpResponse();
}
