package org.teldafen.transport.example;

import application.EchoApplication;
import application.SOAPServices;

import com.ten60.netkernel.container.Container;
import com.ten60.netkernel.scheduler.Scheduler;
import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.URIdentifier;
import com.ten60.netkernel.urrequest.URRequest;
import com.ten60.netkernel.util.NetKernelException;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.jetty.servlet.ServletHandler;
import org.teldafen.netkernel.layer1.util.CompoundURIdentifier;
import org.teldafen.transport.http.bridge.HTTPBridgeAccessor;
import org.teldafen.transport.http.bridge.HTTPBridgeConfigTransreptor;
import org.teldafen.transport.http.cookie.accessor.CookieAccessor;
import org.teldafen.transport.http.request.accessor.HTTPRedirectAccessor;
import org.teldafen.transport.jetty.HttpHandler;
import org.teldafen.transport.servlet.HTTPServletBridgeAccessor;
import org.teldafen.transport.servlet.HttpServletRequestResponseAspect;

/**
 * Does the host's part and no more: builds the kernel stand-in, maps the accessors, the
 * application and SOAP service stand-ins and a rewrite that lets a person call active: URIs through the bridges,
 * and starts Jetty 5 on the port of the setting bridge.port (8080 when unset), with the servlet
 * bridge's servlet at /servlet/* and the HTTP bridge's handler for the rest.
 */
public class BridgeExample {
	public static void main(String[] aArgs) throws Exception {
		// The default is computed before the property is read, so /HTTPBridgeConfig.xml must be on
		// the classpath even when bridge.config is set.
		start(createKernel(), Integer.getInteger("bridge.port", 8080).intValue(), System.getProperty("bridge.config", BridgeExample.class.getResource("/HTTPBridgeConfig.xml").toString()));
	}

	/** the kernel stand-in with everything mapped */
	public static Scheduler createKernel() {
		Scheduler scheduler = new Scheduler(new Container());
		scheduler.rewrite("(?:jetty:|servlet-bridge:)//[^/]*(?:/servlet)?/active/(.*)", "active:$1");
		// The bridge patterns require a + argument part, while cookie and http-redirect also match
		// with no arguments; the escaped + is a literal plus in these regular expressions.
		scheduler.map("active:http-bridge\\+.*", new HTTPBridgeAccessor());
		scheduler.map("active:servlet-bridge\\+.*", new HTTPServletBridgeAccessor());
		scheduler.map("active:cookie(\\+.*)?", new CookieAccessor());
		scheduler.map("active:http-redirect(\\+.*)?", new HTTPRedirectAccessor());
		scheduler.map("(?:jetty|servlet-bridge):.*", new EchoApplication());
		scheduler.map("service:wsSOAPServer(\\+.*)?", new SOAPServices.SOAPServer());
		scheduler.map("service:wsdlGenerator(\\+.*)?", new SOAPServices.WSDLGenerator());
		scheduler.map("service:wsDocumentation(\\+.*)?", new SOAPServices.Documentation());
		// Lets the bridges request the config URI as IAspectHTTPBridgeConfig and get the XML
		// parsed into zones.
		scheduler.addTransreptor(new HTTPBridgeConfigTransreptor());
		return scheduler;
	}

	/** starts Jetty with the bridges' servlet and handler and returns it */
	public static HttpServer start(Scheduler aScheduler, int aPort, String aConfigURI) throws Exception {
		HttpServer server = new HttpServer();
		SocketListener listener = new SocketListener();
		listener.setPort(aPort);
		server.addListener(listener);
		HttpContext context = server.addContext("/");
		// Keyed by the Scheduler class name, which BridgeServlet uses to find the scheduler again.
		context.setAttribute(Scheduler.class.getName(), aScheduler);
		context.setAttribute(BridgeServlet.CONFIG, aConfigURI);
		ServletHandler servlets = new ServletHandler();
		// The servlet is registered by class name, so the container creates it, and it reaches the
		// scheduler and config only through the context attributes set above.
		servlets.addServlet("servlet-bridge", "/servlet/*", BridgeServlet.class.getName());
		context.addHandler(servlets);
		context.addHandler(new HttpHandler(aScheduler, aConfigURI));
		server.start();
		return server;
	}

	/** The host's servlet: hands each request to active:servlet-bridge and waits until it is released */
	public static class BridgeServlet extends HttpServlet {
		static final String CONFIG = "bridge.config";
		private static final URIdentifier SERVLET_ARG_URI = new URIdentifier("literal:servletRequestResponse");

		protected void service(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException {
			String query = aRequest.getQueryString();
			// The result is active:servlet-bridge+config@...+url@..., with both values
			// percent-encoded by toURI; the url argument holds the full request URL, including any
			// query string.
			CompoundURIdentifier uri = new CompoundURIdentifier(new URIdentifier("active:servlet-bridge"));
			uri.addArg("config", (String) getServletContext().getAttribute(CONFIG));
			uri.addArg("url", aRequest.getRequestURL() + (query == null ? "" : "?" + query));
			URRequest request = new URRequest(uri.toURI(), null, null, null, URRequest.RQT_SOURCE, null, null, IURAspect.class);
			// The live servlet request and response travel as an attached argument under
			// literal:servletRequestResponse, not in the URI.
			request.addArg(SERVLET_ARG_URI, HttpServletRequestResponseAspect.create(aRequest, aResponse));
			try {
				((Scheduler) getServletContext().getAttribute(Scheduler.class.getName())).requestSynch(request);
			}
			catch (NetKernelException e) {
				// A kernel failure becomes a 500 whose message is the innermost exception's id; an
				// IOException or other exception goes to the container.
				aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getDeepestId());
			}
		}
	}
}
