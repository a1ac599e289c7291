/*
 * Carries the servlet request and response of one bridged call inside a kernel representation, the
 * servlet counterpart of the aspect HttpHandler attaches for Jetty. The private constructor leaves
 * create as the only way to build one, and create always wraps it in a single-aspect
 * representation.
 */
package org.teldafen.transport.servlet;

import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURRepresentation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.teldafen.netkernel.layer1.meta.AlwaysExpiredMeta;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;

/** Aspect which provides the servlet request being bridged and its response */
public class HttpServletRequestResponseAspect implements IURAspect {
	private HttpServletRequest mRequest;
	private HttpServletResponse mResponse;

	private HttpServletRequestResponseAspect(HttpServletRequest aRequest, HttpServletResponse aResponse) {
		mRequest = aRequest;
		mResponse = aResponse;
	}
	public HttpServletRequest getHttpServletRequest() {
		return mRequest;
	}
	public HttpServletResponse getHttpServletResponse() {
		return mResponse;
	}

	public static IURRepresentation create(HttpServletRequest aRequest, HttpServletResponse aResponse) {
		// The meta has no MIME type. The fields hold the objects exactly as passed, so the getters
		// return the same request and response the container handed over.
		return new MonoRepresentationImpl(new AlwaysExpiredMeta(null, 0), new HttpServletRequestResponseAspect(aRequest, aResponse));
	}
}
