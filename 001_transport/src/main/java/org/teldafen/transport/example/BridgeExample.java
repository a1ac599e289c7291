package org.teldafen.transport.example;

import application.EchoApplication;

import com.ten60.netkernel.container.Container;
import com.ten60.netkernel.scheduler.Scheduler;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.teldafen.transport.http.bridge.HTTPBridgeAccessor;
import org.teldafen.transport.http.bridge.HTTPBridgeConfigTransreptor;
import org.teldafen.transport.http.cookie.accessor.CookieAccessor;
import org.teldafen.transport.http.request.accessor.HTTPRedirectAccessor;
import org.teldafen.transport.jetty.HttpHandler;
import org.teldafen.transport.servlet.HTTPServletBridgeAccessor;

/**
 * Does the host's part and no more: builds the kernel stand-in, maps the accessors, the
 * application stand-in and a rewrite that lets a person call active: URIs through the bridges,
 * and starts Jetty 5 on the port of the setting bridge.port (8080 when unset).
 */
public class BridgeExample {
	public static void main(String[] aArgs) throws Exception {
		start(createKernel(), Integer.getInteger("bridge.port", 8080).intValue(), System.getProperty("bridge.config", BridgeExample.class.getResource("/HTTPBridgeConfig.xml").toString()));
	}

	/** the kernel stand-in with everything mapped */
	public static Scheduler createKernel() {
		Scheduler scheduler = new Scheduler(new Container());
		scheduler.rewrite("(?:jetty:|servlet-bridge:)//[^/]*(?:/servlet)?/active/(.*)", "active:$1");
		scheduler.map("active:http-bridge\\+.*", new HTTPBridgeAccessor());
		scheduler.map("active:servlet-bridge\\+.*", new HTTPServletBridgeAccessor());
		scheduler.map("active:cookie(\\+.*)?", new CookieAccessor());
		scheduler.map("active:http-redirect(\\+.*)?", new HTTPRedirectAccessor());
		scheduler.map("(?:jetty|servlet-bridge):.*", new EchoApplication());
		scheduler.addTransreptor(new HTTPBridgeConfigTransreptor());
		return scheduler;
	}

	/** starts Jetty with the bridge's handler at / and returns it */
	public static HttpServer start(Scheduler aScheduler, int aPort, String aConfigURI) throws Exception {
		HttpServer server = new HttpServer();
		SocketListener listener = new SocketListener();
		listener.setPort(aPort);
		server.addListener(listener);
		HttpContext context = server.addContext("/");
		context.addHandler(new HttpHandler(aScheduler, aConfigURI));
		server.start();
		return server;
	}
}
