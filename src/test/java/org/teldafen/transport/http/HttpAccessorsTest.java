/*
 * Checks single accessors and helpers with no HTTP bridge in front. Each test gets a fresh
 * Scheduler with active:cookie and active:http-redirect mapped, builds source requests with
 * request, attaches literal arguments with addArg and calls requestSynch. The last two tests cover
 * a CompoundURIdentifier round trip and RequestHeaderAspect reading a real Jetty request on a free
 * port.
 */
package org.teldafen.transport.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ten60.netkernel.container.Container;
import com.ten60.netkernel.scheduler.Scheduler;
import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urii.URIdentifier;
import com.ten60.netkernel.urii.aspect.IAspectReadableBinaryStream;
import com.ten60.netkernel.urrequest.URRequest;
import com.ten60.netkernel.util.NetKernelException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

import javax.servlet.http.Cookie;

import org.junit.Before;
import org.junit.Test;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.http.handler.AbstractHttpHandler;
import org.teldafen.netkernel.layer1.meta.AlwaysExpiredMeta;
import org.teldafen.netkernel.layer1.representation.IAspectMultipart;
import org.teldafen.netkernel.layer1.representation.MultiPartAspect;
import org.teldafen.netkernel.layer1.representation.VoidAspect;
import org.teldafen.netkernel.layer1.util.CompoundURIdentifier;
import org.teldafen.transport.http.cookie.accessor.CookieAccessor;
import org.teldafen.transport.http.cookie.representation.CookieAspect;
import org.teldafen.transport.http.cookie.representation.IAspectCookie;
import org.teldafen.transport.http.request.accessor.HTTPRedirectAccessor;
import org.teldafen.transport.http.request.representation.IAspectRedirectRequest;
import org.teldafen.transport.http.request.representation.IAspectRequestHeader;
import org.teldafen.transport.http.request.representation.RequestHeaderAspect;

public class HttpAccessorsTest {
	private Scheduler mScheduler;

	@Before
	public void setUp() {
		mScheduler = new Scheduler(new Container());
		// The pattern needs a + after active:cookie, so a bare active:cookie is not mapped; the
		// redirect pattern matches with or without arguments.
		mScheduler.map("active:cookie\\+.*", new CookieAccessor());
		mScheduler.map("active:http-redirect.*", new HTTPRedirectAccessor());
	}

	/**
	 * aArgs is read as name, value pairs added in order as compound URI arguments; the request is
	 * built with the same constructor arguments HttpHandler uses.
	 */
	private URRequest request(String aBase, String[] aArgs) {
		CompoundURIdentifier uri = new CompoundURIdentifier(new URIdentifier(aBase));
		for (int i = 0; i < aArgs.length; i += 2) {
			uri.addArg(aArgs[i], aArgs[i + 1]);
		}
		return new URRequest(uri.toURI(), null, null, null, URRequest.RQT_SOURCE, null, null, IURAspect.class);
	}

	/**
	 * Reads the whole representation as UTF-8 through its readable binary stream aspect.
	 */
	static String read(IURRepresentation aRep) throws IOException {
		InputStream is = ((IAspectReadableBinaryStream) aRep.getAspect(IAspectReadableBinaryStream.class)).getInputStream();
		return new String(is.readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void cookieSetAttachesTheParamCookieToTheOperand() throws Exception {
		// The cookie comes in as the param argument literal:c, attached below rather than resolved
		// by the scheduler.
		URRequest req = request("active:cookie", new String[] { "operator", "data:text/xml,<cookie><set/></cookie>", "operand", "data:text/plain,hello", "param", "literal:c" });
		req.addArg(new URIdentifier("literal:c"), CookieAspect.create(new Cookie("session", "42")));
		IURRepresentation result = mScheduler.requestSynch(req).getResource();
		// The result is expected to be multipart, with the cookie in its first part, while reading
		// the result itself gives the operand's bytes.
		IURRepresentation[] parts = ((IAspectMultipart) result.getAspect(IAspectMultipart.class)).getParts();
		assertEquals("42", ((IAspectCookie) parts[0].getAspect(IAspectCookie.class)).getCookie().getValue());
		assertEquals("hello", read(result));
		// The result's type comes from the operand, text/plain.
		assertEquals("text/plain", result.getMeta().getMimeType());
	}

	@Test
	public void cookieGetFindsTheNamedCookieOrNone() throws Exception {
		// The operand is a jar of three parts: two cookies and one void part.
		HashMap parts = new HashMap();
		parts.put("a", CookieAspect.create(new Cookie("a", "1")));
		parts.put("b", CookieAspect.create(new Cookie("b", "2")));
		parts.put("v", VoidAspect.create());
		IURRepresentation jar = MultiPartAspect.create(VoidAspect.create(), parts);
		URRequest req = request("active:cookie", new String[] { "operator", "data:text/xml,<cookie><get>b</get></cookie>", "operand", "literal:jar" });
		req.addArg(new URIdentifier("literal:jar"), jar);
		// Getting b is expected to find the cookie whose value is 2.
		assertEquals("2", ((IAspectCookie) mScheduler.requestSynch(req).getResource().getAspect(IAspectCookie.class)).getCookie().getValue());
		req = request("active:cookie", new String[] { "operator", "data:text/xml,<cookie><get>zz</get></cookie>", "operand", "literal:jar" });
		req.addArg(new URIdentifier("literal:jar"), jar);
		// zz matches no part; the result then lacks the cookie aspect instead of the request
		// failing.
		assertFalse(mScheduler.requestSynch(req).getResource().hasAspect(IAspectCookie.class));
	}

	@Test
	public void redirectAnswersTheOperatorText() throws Exception {
		// The operator text has spaces around it and a non-ASCII é, and the URI is expected
		// trimmed.
		IURRepresentation result = mScheduler.requestSynch(request("active:http-redirect", new String[] { "operator", "data:text/xml,<redirect> /target?a=é </redirect>" })).getResource();
		assertEquals("/target?a=é", ((IAspectRedirectRequest) result.getAspect(IAspectRedirectRequest.class)).getURI());
		assertEquals("/target?a=é", read(result));
		// 12 is the UTF-8 byte length, not the 11-character length of /target?a=é, because é takes
		// two bytes.
		assertEquals(12, ((IAspectReadableBinaryStream) result.getAspect(IAspectReadableBinaryStream.class)).getContentLength());
		assertEquals("http/redirect", result.getMeta().getMimeType());
	}

	@Test
	public void missingRequiredArgumentFailsNamingIt() {
		try {
			// No arguments at all; the exception text must name [operator].
			mScheduler.requestSynch(request("active:http-redirect", new String[0]));
			fail();
		}
		catch (NetKernelException e) {
			assertTrue(e.toString(), e.toString().contains("[operator]"));
		}
	}

	@Test
	public void compoundURIKeepsReservedCharactersInValues() {
		// The base URI already holds a=1 in compound form. b's value mixes +, @, %20 and a space,
		// the characters the compound syntax itself uses, and it must come back unchanged after
		// toURI and reparsing.
		CompoundURIdentifier uri = new CompoundURIdentifier(new URIdentifier("active:x+a@1"));
		uri.addArg("b", "p+q@r%20 s");
		CompoundURIdentifier parsed = new CompoundURIdentifier(uri.toURI());
		assertEquals("1", parsed.get("a"));
		assertEquals("p+q@r%20 s", parsed.get("b"));
		// An argument that was never added gives null.
		assertEquals(null, parsed.get("c"));
	}

	@Test
	public void requestHeaderAspectReadsAJettyRequest() throws Exception {
		// The handler runs on a Jetty thread, so its results are copied out through these final
		// arrays and checked on the test thread after the server stops.
		final IAspectRequestHeader[] seen = new IAspectRequestHeader[1];
		final String[] values = new String[6];
		HttpServer server = new HttpServer();
		SocketListener listener = new SocketListener();
		// Same free-port pick as in BridgeTest.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		listener.setPort(port);
		server.addListener(listener);
		HttpContext context = server.addContext("/");
		context.addHandler(new AbstractHttpHandler() {
			public void handle(String aPath, String aParams, HttpRequest aRequest, HttpResponse aResponse) {
				// The meta given to create is arbitrary here, because only the header aspect is
				// read.
				IAspectRequestHeader h = (IAspectRequestHeader) RequestHeaderAspect.create(new AlwaysExpiredMeta("x", 0), aRequest).getAspect(IAspectRequestHeader.class);
				values[0] = String.join(",", Collections.list(h.getValues("X-Test")));
				values[1] = String.valueOf(Collections.list(h.getHeaderNames()).contains("X-Test"));
				values[2] = h.getRemoteAddr();
				values[3] = h.getRemoteHost();
				values[4] = h.getRequestURL();
				values[5] = h.getRequestQuery();
				// Marks the request handled so no later handler takes it.
				aRequest.setHandled(true);
			}
		});
		server.start();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/p/q?a=1").openConnection();
			c.setRequestProperty("X-Test", "v1");
			// getResponseCode only forces the request to be sent; the status is not checked.
			c.getResponseCode();
		}
		finally {
			// The server stops even if the request throws.
			server.stop();
		}
		assertEquals("v1", values[0]);
		assertEquals("true", values[1]);
		assertEquals("127.0.0.1", values[2]);
		// The remote host is only required to be set.
		assertTrue(values[3] != null);
		// The request URL excludes the query, which getRequestQuery gives separately as a=1.
		assertEquals("http://127.0.0.1:" + port + "/p/q", values[4]);
		assertEquals("a=1", values[5]);
	}
}
