/*
 * Turns every Jetty request into one NetKernel source request. The config URI and the full request
 * URL become arguments of an active:http-bridge compound URI, and the live Jetty request and
 * response travel with it as an attached aspect. The handler thread blocks in requestSynch, and
 * the handler itself writes to the response only when the kernel request throws.
 */
package org.teldafen.transport.jetty;

import com.ten60.netkernel.scheduler.Scheduler;
import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.URIdentifier;
import com.ten60.netkernel.urrequest.URRequest;
import com.ten60.netkernel.util.NetKernelException;

import java.io.IOException;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;
import org.teldafen.netkernel.layer1.util.CompoundURIdentifier;
import org.teldafen.transport.http.aspect.HTTPRequestResponseAspect;

/** Jetty 5 handler that hands each request to active:http-bridge and waits for it to finish */
public class HttpHandler extends AbstractHttpHandler {
	/** the argument under which the request/response aspect is attached */
	public static final URIdentifier HTTP_LITERAL_URI = new URIdentifier("literal:httpRequestResponse");

	/**
	 * Shared by all requests this handler serves and set once in the constructor.
	 */
	private Scheduler mScheduler;
	private String mConfigURI;

	public HttpHandler(Scheduler aScheduler, String aConfigURI) {
		mScheduler = aScheduler;
		mConfigURI = aConfigURI;
	}

	public void handle(String aPathInContext, String aPathParams, HttpRequest aRequest, HttpResponse aResponse) throws IOException {
		CompoundURIdentifier uri = new CompoundURIdentifier(new URIdentifier("active:http-bridge"));
		uri.addArg("config", mConfigURI);
		uri.addArg("url", aRequest.getRootURL().toString() + aRequest.getURI());
		URRequest request = new URRequest(uri.toURI(), null, null, null, URRequest.RQT_SOURCE, null, null, IURAspect.class);
		// The Jetty request and response travel with the kernel request as the argument keyed by
		// HTTP_LITERAL_URI.
		request.addArg(HTTP_LITERAL_URI, HTTPRequestResponseAspect.create(aRequest, aResponse));
		try {
			mScheduler.requestSynch(request);
		}
		catch (NetKernelException e) {
			// Any NetKernelException becomes a 500 whose message is the exception's deepest id; an
			// IOException from sendError propagates to Jetty.
			aResponse.sendError(HttpResponse.__500_Internal_Server_Error, e.getDeepestId());
		}
		// Runs after both success and the 500 path, so no later handler in the context takes the
		// request.
		aRequest.setHandled(true);
	}
}
