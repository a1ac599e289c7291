/*
 * Runs each end-to-end HTTP check twice, once with an empty prefix and once under /servlet,
 * against a single server started for the whole class. start builds the kernel with BridgeExample,
 * maps two fixed answers, active:made and active:fixed, picks a free port and starts the server
 * with HTTPBridgeConfig.xml; stop shuts it down after all tests. Each test sends requests through
 * http, which flattens the reply to status, headers and body, and checks substrings with contains.
 * Tests that hold for only one bridge end early with assumeTrue.
 */
package org.teldafen.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ten60.netkernel.scheduler.Scheduler;
import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urrequest.URRequest;
import com.ten60.netkernel.urrequest.URResult;
import com.ten60.netkernel.util.PairList;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.mortbay.http.HttpServer;
import org.teldafen.netkernel.layer1.accessor.AccessorImpl;
import org.teldafen.netkernel.layer1.meta.ActiveAccessorMeta;
import org.teldafen.netkernel.layer1.meta.AlwaysExpiredMeta;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;
import org.teldafen.netkernel.layer1.representation.MultiPartAspect;
import org.teldafen.netkernel.layer1.representation.StringAspect;
import org.teldafen.transport.example.BridgeExample;
import org.teldafen.transport.http.response.representation.IAspectResponseCode;

/** The bridges' jobs over HTTP, from the example start; each test runs against each bridge */
@RunWith(Parameterized.class)
public class BridgeTest {
	private static HttpServer sServer;
	private static int sPort;
	/**
	 * Inserted between host:port and each test path; the empty prefix pairs with the jetty URI
	 * scheme and /servlet with servlet-bridge, as app() shows.
	 */
	private String mPrefix;

	@Parameterized.Parameters
	public static Collection prefixes() {
		// Each row is one constructor argument list, so every @Test runs once with "" and once
		// with "/servlet".
		return Arrays.asList(new Object[][] { { "" }, { "/servlet" } });
	}
	public BridgeTest(String aPrefix) {
		mPrefix = aPrefix;
	}

	@BeforeClass
	public static void start() throws Exception {
		Scheduler scheduler = BridgeExample.createKernel();
		ArrayList answerParts = new ArrayList();
		// First extra part of active:made's answer: a response-code aspect with status 403, reason
		// Refused here and header X-Made: yes, which responseCodePartSetsStatusAndHeaders expects
		// back.
		answerParts.add(new MonoRepresentationImpl(new AlwaysExpiredMeta(null, 0), new IAspectResponseCode() {
			public int getCode() {
				return 403;
			}
			public String getReason() {
				return "Refused here";
			}
			public PairList getHeaders() {
				PairList headers = new PairList(1);
				headers.put("X-Made", "yes");
				return headers;
			}
		}));
		// The main part is the text made, and the list of extra parts rides alongside it in one
		// multipart representation.
		answer(scheduler, "active:made", MultiPartAspect.create(text("made"), answerParts));
		// active:fixed answers the same representation on every call, so two requests for it can
		// be compared by ETag.
		answer(scheduler, "active:fixed", text("fixed"));
		// Binding port 0 lets the OS pick a free port; the socket is closed so the server can bind
		// that port itself.
		ServerSocket free = new ServerSocket(0);
		sPort = free.getLocalPort();
		free.close();
		// The config is found on the test classpath and passed as a URL string.
		sServer = BridgeExample.start(scheduler, sPort, BridgeExample.class.getResource("/HTTPBridgeConfig.xml").toString());
	}
	@AfterClass
	public static void stop() throws Exception {
		sServer.stop();
	}

	/** maps an application that answers the same representation each time, as an application would */
	static void answer(Scheduler aScheduler, String aURI, final IURRepresentation aAnswer) {
		// The pattern aURI + ".*" also matches compound forms such as active:made+x@y, and the
		// reply goes straight back through the scheduler whatever the request asked for.
		aScheduler.map(aURI + ".*", new AccessorImpl(new ActiveAccessorMeta(1, true)) {
			public void requestAsync(URRequest aRequest) {
				getScheduler().receiveAsyncResult(new URResult(aRequest, aAnswer));
			}
		});
	}
	/**
	 * Builds the text/plain representation used for both fixed answers.
	 */
	static IURRepresentation text(String aText) {
		return new MonoRepresentationImpl(new AlwaysExpiredMeta("text/plain", 0), new StringAspect(aText));
	}

	/** status, then each response header as name: value, then the body */
	String http(String aMethod, String aPath, String aType, String aBody, String... aHeaders) throws Exception {
		// mPrefix goes before aPath, so the same path reaches whichever bridge the current run
		// uses.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + sPort + mPrefix + aPath).openConnection();
		c.setRequestMethod(aMethod);
		// A 10-second read timeout makes a hung bridge fail the test instead of blocking it.
		c.setReadTimeout(10000);
		// aHeaders is read as name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < aHeaders.length; i += 2) {
			c.setRequestProperty(aHeaders[i], aHeaders[i + 1]);
		}
		if (aBody != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", aType);
			// A first header named chunked acts as a flag. It switches to chunked streaming in
			// 4-byte chunks, so no Content-Length is sent, and the loop above still sends it as
			// the header chunked: x.
			if (aHeaders.length > 0 && aHeaders[0].equals("chunked")) {
				c.setChunkedStreamingMode(4);
			}
			OutputStream os = c.getOutputStream();
			os.write(aBody.getBytes(StandardCharsets.UTF_8));
			os.close();
		}
		// getResponseCode sends the request and caches the status, so the second call below does
		// not resend it.
		StringBuffer sb = new StringBuffer(c.getResponseCode() + "\n");
		// Header index 0 is the status line, whose key is null, so the loop starts at 1 and stops
		// at the first null key.
		for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
			sb.append(c.getHeaderFieldKey(i) + ": " + c.getHeaderField(i) + "\n");
		}
		// From status 400 up, getInputStream throws, so the body comes from getErrorStream. That
		// stream can be null when there is no body, which gives an empty body string.
		InputStream is = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return sb.append(is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8)).toString();
	}
	/**
	 * Asserts that each part occurs in aText, printing the part and the whole text on failure.
	 */
	static void contains(String aText, String... aParts) {
		for (int i = 0; i < aParts.length; i++) {
			assertTrue(aParts[i] + " in\n" + aText, aText.contains(aParts[i]));
		}
	}
	private String app() {
		return "uri: " + (mPrefix.equals("") ? "jetty" : "servlet-bridge") + "://localhost:" + sPort + mPrefix;
	}

	@Test
	public void getWithQueryPassesWhatTheZoneSays() throws Exception {
		// Query values are expected decoded in the param3 nvp, so b=x%20y shows as <b>x y</b>.
		String r = http("GET", "/x/y?a=1&b=x%20y", null, null, "User-Agent", "tester");
		// The requestURL line keeps the raw query only for the empty prefix; under /servlet it
		// ends at the path.
		contains(r, "200\n", app() + "/x/y\n", "param: literal:param3\n  [text/nvp] <nvp><a>1</a><b>x y</b></nvp>", "method: literal:method\n  [text/plain] GET", "Remote-Host: literal:remoteHost\n  [text/plain] 127.0.0.1", "User-Agent: literal:User-Agent\n  [text/plain] tester", "requestURL: http://localhost:" + sPort + mPrefix + "/x/y" + (mPrefix.equals("") ? "?a=1&b=x%20y\n" : "\n"));
		// The /byuri zone is checked only without a prefix; under /servlet the test stops here as
		// skipped, not failed.
		assumeTrue(mPrefix.equals(""));
		r = http("GET", "/byuri/z?a=1", null, null, "User-Agent", "tester");
		// In this zone arguments are expected as data: URIs carrying the value inline, e.g.
		// data:text/plain,GET, instead of literal: references.
		contains(r, "method: data:text/plain,GET\n  [text/plain] GET", "Remote-Host: data:text/plain,127.0.0.1", "User-Agent: data:text/plain,tester\n  [text/plain] tester");
	}

	@Test
	public void postedBodiesBecomeParams() throws Exception {
		// A urlencoded body is expected merged into the same nvp argument that a query would fill,
		// and the method is expected as POST.
		contains(http("POST", "/form", "application/x-www-form-urlencoded", "x=1&y=2"), "param: literal:param3\n  [text/nvp] <nvp><x>1</x><y>2</y></nvp>", "[text/plain] POST");
		// A text/xml body is expected whole as param1, while its query q=1 goes to param2 as an
		// nvp.
		contains(http("POST", "/xml?q=1", "text/xml", "<a>hi</a>"), "param: literal:param1\n  [text/xml] <a>hi</a>", "param2: literal:param2\n  [text/nvp] <nvp><q>1</q></nvp>");
		// Multipart body with boundary BB: a plain field with a non-ASCII value and a file part
		// named up.txt. The file's bytes are expected as upload0 typed type/unknown, and the field
		// value and filename are expected in the nvp.
		String body = "--BB\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nvål\r\n--BB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\nfile content\r\n--BB--\r\n";
		String r = http("POST", "/upload", "multipart/form-data; boundary=BB", body);
		contains(r, "file: literal:upload0\n  [type/unknown] file content", "<field>vål</field>", "<file>up.txt</file>");
	}

	@Test
	public void cookiesPassAndActiveCookieSetsOne() throws Exception {
		// The request cookie is expected in the listing as literal:cookie with a [null] type and
		// sid=abc.
		contains(http("GET", "/c", null, null, "Cookie", "sid=abc"), "cookie: literal:cookie\n  [null] sid=abc");
		// An active:cookie request that gets sid from literal:cookie, percent-encoded one extra
		// level so it stays a single param value inside the outer URI.
		String get = "active%3Acookie%2Boperator%40data%253Atext%252Fxml%252C%25253Ccookie%25253E%25253Cget%25253Esid%25253C%25252Fget%25253E%25253C%25252Fcookie%25253E%2Boperand%40literal%253Acookie";
		// The outer request sets the cookie that get yields onto the operand hello. Only sid is
		// expected in Set-Cookie, although theme was sent as well.
		String r = http("GET", "/active/cookie+operator@data:text/xml,%3Ccookie%3E%3Cset/%3E%3C/cookie%3E+operand@data:text/plain,hello+param@" + get, null, null, "Cookie", "sid=abc; theme=dark");
		contains(r, "200\n", "Set-Cookie: sid=abc", "hello");
	}

	@Test
	public void redirectAnswersItsTarget() throws Exception {
		// The redirect target /there is expected in a 200 answer typed http/redirect, not as a 3xx
		// status.
		contains(http("GET", "/active/http-redirect+operator@data:text/xml,%3Cr%3E/there%3C/r%3E", null, null), "200\n", "Content-Type: http/redirect", "/there");
	}

	@Test
	public void entitySizeLimits() throws Exception {
		// A 19-byte body gets 413 while the 10-byte body below passes, so the limit set for
		// /limited lies from 10 up to 18 bytes.
		contains(http("POST", "/limited/x", "text/plain", "0123456789012345678"), "413\n");
		// A chunked body sends no Content-Length and is expected to get 411 Length Required.
		contains(http("POST", "/limited/x", "text/plain", "0", "chunked", "x"), "411\n");
		contains(http("POST", "/limited/x", "text/plain", "0123456789"), "200\n", "[text/plain] 0123456789");
		// A GET with no body is not held back by the limit.
		contains(http("GET", "/limited/x", null, null), "200\n", "/limited/x");
	}

	@Test
	public void failuresGiveStatusAndPages() throws Exception {
		// An unmapped active URI is expected to give 404 with the exception name in the page.
		contains(http("GET", "/active/nothing", null, null), "404\n", "NoAccessorFoundException");
		// active:http-redirect without an operator is expected to give 500 with an XML page naming
		// the missing argument.
		contains(http("GET", "/active/http-redirect", null, null), "500\n", "Content-Type: text/xml", "Missing required argument [operator]");
		// With ?handled the zone's exception handler is expected to answer, for both prefixes. Its
		// listing starts with uri: jetty:/exception-handler and receives the exception as XML in
		// param1, while the status stays 500.
		contains(http("GET", "/active/nothing?handled", null, null), "500\n", "uri: jetty:/exception-handler\nparam: literal:param1\n  [text/xml] <ex>", "NoAccessorFoundException");
	}

	@Test
	public void responseCodePartSetsStatusAndHeaders() throws Exception {
		// The 403 and X-Made header come from the response-code part mapped in start, not from the
		// text part.
		contains(http("GET", "/active/made", null, null), "403\n", "X-Made: yes");
	}

	@Test
	public void matchingETagGivesNotModified() throws Exception {
		// ETag handling is checked only without a prefix.
		assumeTrue(mPrefix.equals(""));
		String r = http("GET", "/active/fixed", null, null);
		// Cuts the ETag value from the flattened headers, from just after "ETag: " to the end of
		// that line.
		String etag = r.substring(r.indexOf("ETag: ") + 6, r.indexOf('\n', r.indexOf("ETag: ")));
		// Sending that value back as If-None-Match must give 304; a different value below still
		// gets the full 200 answer.
		assertEquals("304", http("GET", "/active/fixed", null, null, "If-None-Match", etag).substring(0, 3));
		contains(http("GET", "/active/fixed", null, null, "If-None-Match", "other"), "200\n", "fixed");
	}

	/**
	 * SOAP 1.1 envelope template, in which BODY is replaced by each test's body content.
	 */
	static final String ENVELOPE11 = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>BODY</s:Body></s:Envelope>";

	@Test
	public void soapEnvelopesGoToTheSOAPServer() throws Exception {
		String echo = ENVELOPE11.replace("BODY", "<m:echo xmlns:m=\"urn:m\">hi</m:echo>");
		// SOAP 1.1: the action arrives as the quoted SOAPAction header and is expected back
		// unquoted in the response.
		String r = http("POST", "/soap/svc", "text/xml", echo, "SOAPAction", "\"urn:act\"");
		contains(r, "200\n", "Content-Type: text/xml", "<env:Body><m:echoResponse xmlns:m=\"urn:m\"><action>urn:act</action><text>hi</text></m:echoResponse>");
		String envelope12 = "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\"><e:Body><m:echo xmlns:m=\"urn:m\">hi</m:echo></e:Body></e:Envelope>";
		// SOAP 1.2: the action arrives as the action parameter of the application/soap+xml content
		// type, and the reply keeps the 1.2 namespace and type.
		r = http("POST", "/soap/svc", "application/soap+xml;action=\"urn:a12\"", envelope12);
		contains(r, "200\n", "Content-Type: application/soap+xml", "xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"", "<action>urn:a12</action>");
		// A chunked SOAP 1.1 request with SOAPAction after the flag pair must still reach the
		// service.
		contains(http("POST", "/soap/svc", "text/xml", echo, "chunked", "x", "SOAPAction", "\"urn:c\""), "200\n", "<action>urn:c</action><text>hi</text>");
		// An empty SOAPAction header is expected to give an empty <action/> element.
		contains(http("POST", "/soap/svc", "text/xml", echo, "SOAPAction", ""), "200\n", "Content-Type: text/xml", "<action/><text>hi</text>");
	}

	@Test
	public void wsdlAndDocQueries() throws Exception {
		// The endpoint as the client sees it, prefix included, expected both in the WSDL address
		// and in the documentation heading.
		String endpoint = "http://localhost:" + sPort + mPrefix + "/soap/svc";
		contains(http("GET", "/soap/svc?WSDL", null, null), "200\n", "Content-Type: text/xml", "<soap:address location=\"" + endpoint + "\"/>");
		// ?DOC+part is expected to pass part on to the documentation page.
		contains(http("GET", "/soap/svc?DOC+part", null, null), "200\n", "Content-Type: text/html", "<h1>" + endpoint + "</h1><p>part</p>");
		// Any other query gives Query not supported without a prefix and a 500 under /servlet.
		contains(http("GET", "/soap/svc?foo", null, null), mPrefix.equals("") ? "Query not supported" : "500\n");
		assumeTrue(mPrefix.equals(""));
		// Lowercase ?wsdl is accepted too, checked only without a prefix.
		contains(http("GET", "/soap/svc?wsdl", null, null), "200\n", "Content-Type: text/xml", "<soap:address location=\"" + endpoint + "\"/>");
	}

	@Test
	public void soapFaults() throws Exception {
		// A GET carrying SOAPAction is expected to get a Client fault saying GET is not supported.
		contains(http("GET", "/soap/svc", null, null, "SOAPAction", "\"urn:act\""), "<faultcode>env:Client</faultcode>", "does not support HTTP GET");
		// An envelope with an empty Body is expected to give 500 and a SOAP 1.1 Client fault.
		contains(http("POST", "/soap/svc", "text/xml", ENVELOPE11.replace("BODY", ""), "SOAPAction", "\"urn:act\""), "500\n", "<env:Fault><faultcode>env:Client</faultcode>");
		// A body that is not XML is expected to give a Server fault.
		contains(http("POST", "/soap/svc", "text/xml", "not xml", "SOAPAction", "\"urn:act\""), "<faultcode>env:Server</faultcode>");
	}
}
