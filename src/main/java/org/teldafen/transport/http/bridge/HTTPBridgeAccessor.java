/*
 * Bridges an HTTP request from the Jetty transport into a NetKernel source request, then writes
 * the result back to the HTTP response. requestAsync accepts only source requests and passes them
 * to source. source reads the bridge config and the zone for the URL, then either goes to SOAPMode
 * or rewrites the URL as a jetty: URI. That URI's arguments carry the body, form or multipart
 * parameters, cookies, method, remote host, chosen headers and request URL. The sub-request runs
 * synchronously: processResult writes the outcome through outputOk or outputSOAP, handleFailure
 * renders errors, and every handled path completes the original request through issueVoidResponse.
 */
package org.teldafen.transport.http.bridge;

import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURMeta;
import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urii.URIdentifier;
import com.ten60.netkernel.urii.aspect.IAspectBinaryStream;
import com.ten60.netkernel.urii.aspect.IAspectReadableBinaryStream;
import com.ten60.netkernel.urii.aspect.NetKernelExceptionAspect;
import com.ten60.netkernel.urrequest.URRequest;
import com.ten60.netkernel.urrequest.URResult;
import com.ten60.netkernel.util.IXMLException;
import com.ten60.netkernel.util.NetKernelError;
import com.ten60.netkernel.util.NetKernelException;
import com.ten60.netkernel.util.PairList;
import com.ten60.netkernel.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.Cookie;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.teldafen.netkernel.layer1.accessor.AccessorImpl;
import org.teldafen.netkernel.layer1.meta.ActiveAccessorMeta;
import org.teldafen.netkernel.layer1.meta.AlwaysExpiredMeta;
import org.teldafen.netkernel.layer1.representation.ByteArrayAspect;
import org.teldafen.netkernel.layer1.representation.IAspectMultipart;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;
import org.teldafen.netkernel.layer1.representation.MultiPartAspect;
import org.teldafen.netkernel.layer1.representation.StringAspect;
import org.teldafen.netkernel.layer1.representation.VoidAspect;
import org.teldafen.netkernel.layer1.util.CompoundURIdentifier;
import org.teldafen.netkernel.xml.representation.IXAspect;
import org.teldafen.netkernel.xml.xda.DOMXDA;
import org.teldafen.transport.http.aspect.IAspectHTTPBridgeConfig;
import org.teldafen.transport.http.aspect.IAspectHTTPRequestResponse;
import org.teldafen.transport.http.cookie.representation.CookieAspect;
import org.teldafen.transport.http.cookie.representation.IAspectCookie;
import org.teldafen.transport.http.parameter.representation.ParameterNVPAspect;
import org.teldafen.transport.http.parameter.representation.ParameterUploadAspect;
import org.teldafen.transport.http.response.representation.IAspectResponseCode;
import org.teldafen.transport.http.util.MultiPartRequest;
import org.teldafen.transport.jetty.HttpHandler;

/**
 * Per-request data lives only in locals and method arguments; the instance and static fields are
 * URI constants, a size setting and one meta shared by literal string representations.
 */
public class HTTPBridgeAccessor extends AccessorImpl
{

	/**
	 * Argument URI for the single value-like input of a sub-request: the raw body in standard
	 * mode, the exception representation sent to a zone's exception handler, and the SOAP message.
	 * Each sub-request has its own argument list, so reusing the URI across them does not collide.
	 */
	private static final URIdentifier URI_PARAM1 = new URIdentifier("literal:param1");

	/**
	 * Argument URI for query or form parameters that arrive alongside a non-form body; bound to
	 * the param2 argument of the rewritten URI.
	 */
	private static final URIdentifier URI_PARAM2 = new URIdentifier("literal:param2");

	/**
	 * Argument URI for form or multipart parameters when no raw body is passed; it is bound to the
	 * same param argument name as URI_PARAM1, but the two branches never run for the same request.
	 */
	private static final URIdentifier URI_PARAM3 = new URIdentifier("literal:param3");

	/**
	 * Argument URI for the multipart representation that holds all incoming cookies.
	 */
	private static final URIdentifier URI_COOKIE = new URIdentifier("literal:cookie");

	/**
	 * Argument URI for the remote host when the zone passes values as literal arguments rather
	 * than in the URI.
	 */
	private static final URIdentifier URI_REMOTE_HOST = new URIdentifier("literal:remoteHost");

	/**
	 * Argument URI for the HTTP method when the zone passes values as literal arguments rather
	 * than in the URI.
	 */
	private static final URIdentifier URI_METHOD = new URIdentifier("literal:method");

	private static final URIdentifier URI_REQUEST_URL = new URIdentifier("literal:requestURL");

	/**
	 * A prefix rather than a full URI: a counter is appended per file part, giving
	 * literal:upload0, literal:upload1 and so on in part order.
	 */
	private static final String URI_UPLOAD = "literal:upload";

	public static int MAX_PARAMETER_SIZE = 50*1000;

	/**
	 * Shared by every representation from createLiteralStringRep: plain text, always expired, zero
	 * creation cost.
	 */
	private IURMeta mLiteralTextMeta = new AlwaysExpiredMeta("text/plain", 0);

	public HTTPBridgeAccessor()
	{
		super(new ActiveAccessorMeta(4, true));
	}

	/**
	 * Entry point from the scheduler; only source requests are served, and the work is delegated
	 * to source.
	 */
	public void requestAsync(URRequest aRequest)
	{
		try
		{
			if (aRequest.getType() != URRequest.RQT_SOURCE)
			{
				throw new NetKernelException("HTTPBridge only supports Source");
			}
			source(aRequest);
		}
		catch (Throwable e)
		{
			// Any failure, including the rejection of a non-source request and any throwable that
			// source lets escape, is wrapped with its cause and reported as an async exception for
			// the original request instead of a void result.
			NetKernelException nke = new NetKernelException("Problem with source in HTTPBridge");
			nke.addCause(e);
			IURRepresentation result = NetKernelExceptionAspect.create(nke);
			URResult res = new URResult(aRequest, result);
			getScheduler().receiveAsyncException(res);
		}
	}

	/**
	 * Only ContentTooBig, ContentSizeRequired, NetKernelException and NetKernelError are handled
	 * here, each ending with a void response; any other throwable propagates to requestAsync.
	 */
	protected void source(URRequest aRequest) throws Throwable
	{
		// The incoming URI is compound: its config argument names the bridge configuration
		// resource and its url argument carries the raw HTTP URL.
		CompoundURIdentifier curi = new CompoundURIdentifier(aRequest.getURI());
		String configURI = curi.get("config");

		IAspectHTTPBridgeConfig config = (IAspectHTTPBridgeConfig) getResource(new URIdentifier(configURI), IAspectHTTPBridgeConfig.class, aRequest).getAspect(IAspectHTTPBridgeConfig.class);

		String rawURL = curi.get("url");
		// The zone chosen for the raw URL decides everything below; its flags are read once, up
		// front.
		HTTPBridgeZone zone = config.getHTTPBridgeConfig().getZone(rawURL);
		boolean passMethod = zone.shouldPassMethod();
		boolean processQueries = zone.shouldProcessQueries();
		boolean passCookies = zone.shouldPassCookies();
		boolean passRequestURL = zone.shouldPassRequestURL();
		boolean passRemoteHost = zone.shouldPassRemoteHost();

		// The live Jetty request and response travel as an argument of the bridge request, keyed
		// by HttpHandler.HTTP_LITERAL_URI.
		IAspectHTTPRequestResponse arr = (IAspectHTTPRequestResponse) aRequest.getArg(HttpHandler.HTTP_LITERAL_URI).getAspect(IAspectHTTPRequestResponse.class);
		HttpRequest httpRequest = arr.getHttpRequest();
		HttpResponse httpResponse = arr.getHttpResponse();

		// Collects URI/representation pairs while requestURI is still being built, because they
		// can only be attached after the final URI exists and the URRequest is constructed.
		PairList requestArguments = new PairList(4);

		try
		{
			// A maximum of zero or less disables both checks. For example, with a maximum of 1000,
			// a declared Content-Length of 1500 raises ContentTooBigException and ends with a 413.
			if (zone.getMaximumEntitySize() > 0)
			{
				// A body sent with Transfer-Encoding but no Content-Length has no declared size to
				// compare, so it is rejected with a 411.
				if (!httpRequest.containsField("Content-Length") && httpRequest.containsField("Transfer-Encoding"))
				{
					throw new ContentSizeRequiredException();
				}
				if (httpRequest.getContentLength() > zone.getMaximumEntitySize())
				{
					throw new ContentTooBigException();
				}
			}

			// In SOAP mode, SOAPMode also produces the output and releases the bridge request
			// itself, so nothing below runs.
			if (zone.isSOAPMode())
			{
				SOAPMode(aRequest, httpRequest, httpResponse, zone);
			}
			else
			{
				//begin standard bridge mode
				CompoundURIdentifier requestURI = null;

				//split querystring from rawURL
				int colonIndex = rawURL.indexOf(':');
				int qmIndex = rawURL.indexOf('?');
				if (qmIndex > 0)
				{
					requestURI = new CompoundURIdentifier(new URIdentifier("jetty:" + rawURL.substring(colonIndex + 1, qmIndex)));
				}
				else
				{
					requestURI = new CompoundURIdentifier(new URIdentifier("jetty:" + rawURL.substring(colonIndex + 1)));
				}

				// The mime type selects the branch below: multipart and form-encoded bodies become
				// parameters, and any other type is passed as a raw body.
				String mimetype = httpRequest.getMimeType();

				HashMap multipartNVP = null;

				//if content-type is multipart/form-data treat as parameters
				if (mimetype != null && mimetype.equals("multipart/form-data"))
				{

					// Builds multipartNVP, mapping each part name to a stream. A file part maps to
					// a stream of its filename, and its content is passed separately as an upload
					// argument; every other part maps to its own content.
					MultiPartRequest mpr = new MultiPartRequest(httpRequest);
					String[] names = mpr.getPartNames();
					multipartNVP = new HashMap(names.length);
					int fileNumber = 0;

					for (int i = 0; i < names.length; i++)
					{
						//if attachment
						String filename = mpr.getFilename(names[i]);
						if (filename != null)
						{
							// Each file part gets the next upload URI and an argument named after
							// the part, so a file field named doc becomes doc=literal:upload0.
							URIdentifier partURI = new URIdentifier(URI_UPLOAD + Integer.toString(fileNumber++));
							requestURI.addArg(names[i], partURI.toString());

							requestArguments.put(partURI, ParameterUploadAspect.create(new AlwaysExpiredMeta("type/unknown", 0), mpr, names[i], filename));
							// Uses the platform default charset for the filename bytes, while the
							// nvp builder below decodes them as UTF-8.
							multipartNVP.put(names[i], new ByteArrayInputStream(filename.getBytes()));
						}
						else
						{
							multipartNVP.put(names[i], mpr.getInputStream(names[i]));
						}

					}

				}

				// Reached for any non-form content type. The body is only copied when it declares
				// a positive length, so a body without Content-Length is not passed.
				if (mimetype != null && (!mimetype.equals("application/x-www-form-urlencoded")) && (!mimetype.equals("multipart/form-data")))
				{
					if (httpRequest.getContentLength() > 0)
					{
						IURMeta meta = new AlwaysExpiredMeta(mimetype, 0);
						// The whole body is buffered in memory before the sub-request, sized by
						// the declared length, and keeps the request's character encoding.
						ByteArrayOutputStream baos = new ByteArrayOutputStream(httpRequest.getContentLength());
						Utils.pipe(httpRequest.getInputStream(), baos);
						IURAspect aspect = new ByteArrayAspect(baos, httpRequest.getCharacterEncoding());
						IURRepresentation param = new MonoRepresentationImpl(meta, aspect);
						URIdentifier paramURI = URI_PARAM1;
						requestURI.addArg("param", paramURI.toString());
						requestArguments.put(paramURI, param);
					}

					//additionally deal with mixture of parameters and content
					if (httpRequest.getParameterNames().size() > 0)
					{
						// Query parameters may accompany a raw body, and they are passed as param2
						// so they do not clash with the body under param.
						IURRepresentation temp = ParameterNVPAspect.create(new AlwaysExpiredMeta("text/nvp", 0), httpRequest);
						URIdentifier paramURI = URI_PARAM2;
						requestURI.addArg("param2", paramURI.toString());
						requestArguments.put(paramURI, temp);
					}
				}
				else if ((httpRequest.getMethod().equals("POST")) || (httpRequest.getMethod().equals("GET") && processQueries) || httpRequest.getMethod().equals("PUT") || httpRequest.getMethod().equals("DELETE"))
				{
					// Reached for form-encoded, multipart or absent content types, and only for
					// POST, PUT, DELETE, or GET when the zone processes queries.
					IURRepresentation param = null;
					//deal with parameters

					if (httpRequest.getParameterNames().size() > 0)
					{
						// Ordinary request parameters take precedence; multipart parts are turned
						// into an nvp document only when there are none.
						param = ParameterNVPAspect.create(new AlwaysExpiredMeta("text/nvp", 0), httpRequest);
					}
					else if (multipartNVP != null)
					{
						// Produces one element per part, in HashMap order, for example
						// <nvp><name>a &amp; b</name></nvp>. The value is each stream's bytes
						// decoded as UTF-8 and escaped.
						Set keys = multipartNVP.keySet();
						Iterator it = keys.iterator();
						StringBuffer sb = new StringBuffer(2048);

						sb.append("<nvp>");
						while (it.hasNext())
						{
							String key = (String) it.next();
							// Part names become element names directly, so a name such as 1st or
							// one with a space aborts the request with a NetKernelException.
							if (!isXMLName(key))
							{
								throw new NetKernelException("Multipart part name is not a valid XML name");
							}
							InputStream is = (InputStream) multipartNVP.get(key);
							ByteArrayOutputStream value = new ByteArrayOutputStream();
							Utils.pipe(is, value);
							sb.append("<" + key + ">");
							sb.append(escapeXML(value.toString("UTF-8")));
							sb.append("</" + key + ">");

						}
						sb.append("</nvp>");
						IURAspect aspect = new StringAspect(sb.toString());
						param = new MonoRepresentationImpl(new AlwaysExpiredMeta("text/xml", 0), aspect);

					}

					// When there are no parameters at all, no param argument is added.
					if (param != null)
					{
						URIdentifier paramURI = URI_PARAM3;
						requestURI.addArg("param", paramURI.toString());
						requestArguments.put(paramURI, param);
					}
				}

				if (passCookies)
				{
					IURRepresentation cjp = null;
					URIdentifier cookieURI = null;
					// Each cookie becomes a part named cookie0, cookie1 and so on of a multipart
					// representation with a void primary; with no cookies, no cookie argument is
					// added.
					Cookie[] cookies = httpRequest.getCookies();

					//each cookie becomes a part of a multipart representation

					if (cookies.length > 0)
					{
						HashMap proxies = new HashMap(cookies.length);
						for (int i = 0; i < cookies.length; i++)
						{
							proxies.put("cookie" + i, CookieAspect.create(cookies[i]));
						}
						IURRepresentation vp = VoidAspect.create();
						cjp = MultiPartAspect.create(vp, proxies);
					}
					if (cjp != null)
					{
						cookieURI = URI_COOKIE;
						requestURI.addArg("cookie", cookieURI.toString());

						requestArguments.put(cookieURI, cjp);
					}
				}

				// With pass-by-URI, values are inlined as data:text/plain URIs in the request URI;
				// otherwise they become literal: arguments backed by text representations.
				if (passMethod)
				{
					if (zone.shouldPassByURI())
					{
						requestURI.addArg("method", "data:text/plain," + httpRequest.getMethod());
					}
					else
					{
						URIdentifier paramURI = URI_METHOD;
						requestURI.addArg("method", paramURI.toString());
						requestArguments.put(paramURI, createLiteralStringRep(httpRequest.getMethod()));
					}
				}

				if (passRemoteHost)
				{
					if (zone.shouldPassByURI())
					{
						// The remote host is URI-encoded before it is inlined, because it becomes
						// part of the compound URI.
						requestURI.addArg("Remote-Host", "data:text/plain," + CompoundURIdentifier.encode(httpRequest.getRemoteHost()));
					}
					else
					{
						URIdentifier paramURI = URI_REMOTE_HOST;
						requestURI.addArg("Remote-Host", paramURI.toString());
						requestArguments.put(paramURI, createLiteralStringRep(httpRequest.getRemoteHost()));
					}
				}

				// Each header name listed for the zone is forwarded as an argument of the same
				// name. In literal mode, its argument URI is literal: followed by the header name.
				Iterator i = zone.getHeaders().iterator();
				while (i.hasNext())
				{
					String h = (String) i.next();

					try
					{
						// Any exception while reading or passing a single header only skips that
						// header; the rest are still forwarded.
						String value = httpRequest.getField(h);
						if (zone.shouldPassByURI())
						{
							requestURI.addArg(h, "data:text/plain," + CompoundURIdentifier.encode(value));
						}
						else
						{
							URIdentifier paramURI = new URIdentifier("literal:" + h);
							requestURI.addArg(h, paramURI.toString());
							requestArguments.put(paramURI, createLiteralStringRep(value));
						}
					}

					catch (Exception e)
					{
						//a header that cannot be passed is skipped
					}
				}

				if (passRequestURL)
				{
					// The full request URL is the root URL joined with the request path, added as
					// a plain argument value.
					requestURI.addArg("requestURL", httpRequest.getRootURL().toString() + httpRequest.getURI());
				}

				// The sub-request asks for a binary stream aspect and is parented to the bridge
				// request, sharing its session.
				URRequest request = new URRequest(requestURI.toURI(), this, aRequest.getSession(), getModule(), URRequest.RQT_SOURCE, null, aRequest, IAspectBinaryStream.class);

				// Attaches the collected pairs in insertion order, matching the argument URIs
				// already written into requestURI.
				for (int argIndex = 0; argIndex < requestArguments.size(); argIndex++)
				{
					URIdentifier uri = (URIdentifier) requestArguments.getValue1(argIndex);
					IURRepresentation rep = (IURRepresentation) requestArguments.getValue2(argIndex);
					request.addArg(uri, rep);
				}

				// Blocks until the target resource is sourced; processResult writes the HTTP
				// response and releases the bridge request.
				URResult result = getScheduler().requestSynch(request);
				processResult(aRequest, result, zone);
			}

		}
		catch (ContentTooBigException e)
		{
			// Size rejections write only a status and reason; the void response with zero cost
			// still completes the bridge request.
			httpResponse.setStatus(HttpResponse.__413_Request_Entity_Too_Large);
			httpResponse.setReason("Request Entity length exceeds application maximum");

			issueVoidResponse(aRequest, 0);
		}
		catch (ContentSizeRequiredException e)
		{
			httpResponse.setStatus(HttpResponse.__411_Length_Required);
			httpResponse.setReason("Application requires Content-Length");

			issueVoidResponse(aRequest, 0);
		}
		catch (NetKernelException e)
		{
			// Kernel exceptions and errors are rendered through the zone's failure handling before
			// the bridge request is released with zero cost.
			IURRepresentation response = NetKernelExceptionAspect.create(e);
			handleFailure(response, httpResponse, httpRequest, aRequest, zone);
			issueVoidResponse(aRequest, 0);
		}
		catch (NetKernelError e)
		{
			IURRepresentation response = NetKernelExceptionAspect.create(e);
			handleFailure(response, httpResponse, httpRequest, aRequest, zone);
			issueVoidResponse(aRequest, 0);
		}

	}

	//escapes character data placed into the generated nvp document
	private static String escapeXML(String aValue)
	{
		// Escapes only the characters that matter in element text, for example a<b&c becomes
		// a&lt;b&amp;c; quotes are left as they are.
		StringBuffer sb = new StringBuffer(aValue.length());
		for (int i = 0; i < aValue.length(); i++)
		{
			char c = aValue.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

	//tests that a part name can be used as an element name in the generated nvp document
	private static boolean isXMLName(String aName)
	{
		// Accepts a letter, underscore or colon first, then letters, digits, underscore, colon,
		// dot or hyphen. For example, _a.b-1 passes, while 2x or a b fails; null or empty names
		// also fail.
		if (aName == null || aName.length() == 0)
		{
			return false;
		}
		char first = aName.charAt(0);
		if (!(Character.isLetter(first) || first == '_' || first == ':'))
		{
			return false;
		}
		for (int i = 1; i < aName.length(); i++)
		{
			char c = aName.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '.' || c == '-'))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Wraps a string as a text/plain representation, used for the method, remote host and header
	 * values in literal mode.
	 */
	private IURRepresentation createLiteralStringRep(String aValue)
	{
		IURAspect aspect = new StringAspect(aValue);
		return new MonoRepresentationImpl(mLiteralTextMeta, aspect);
	}

	/**
	 * Completes the original bridge request with a void representation carrying a cost; the
	 * handled paths end with exactly one such call.
	 */
	private void issueVoidResponse(URRequest aRequest, int aCost)
	{
		//release bridge request
		URResult res = new URResult(aRequest, com.ten60.netkernel.urii.aspect.VoidAspect.create(aCost));
		getScheduler().receiveAsyncResult(res);
	}

	/**
	 * Writes the sub-request result to the HTTP response, then always releases the bridge request
	 * from the finally block. The cost is the result's creation plus usage cost, or 0 if output
	 * failed.
	 */
	public void processResult(URRequest originalRequest, URResult aResult, HTTPBridgeZone zone)
	{
		int cost = 0;
		IAspectHTTPRequestResponse arr = (IAspectHTTPRequestResponse) originalRequest.getArg(HttpHandler.HTTP_LITERAL_URI).getAspect(IAspectHTTPRequestResponse.class);
		HttpRequest httpRequest = arr.getHttpRequest();
		HttpResponse httpResponse = arr.getHttpResponse();

		IURRepresentation response = aResult.getResource();

		try
		{
			if (zone.isSOAPMode())
			{
				outputSOAP(aResult.getRequest(), response, httpRequest, httpResponse);
			}
			else
			{
				outputOk(aResult.getRequest(), response, httpRequest, httpResponse, true);
			}
			// Computed only after a successful write, so any failure leaves the reported cost at
			// 0.
			cost = response.getMeta().getCreationCost() + response.getMeta().getUsageCost();
		}
		catch (NetKernelException e)
		{
			IURRepresentation error = NetKernelExceptionAspect.create(e);
			handleFailure(error, httpResponse, httpRequest, originalRequest, zone);
			// Returning inside catch still runs the finally block, so the bridge request is
			// released even after a failure.
			return;
		}
		catch (Throwable e)
		{
			NetKernelException nke = new NetKernelException("Unhandled Exception in HTTPBridge");
			nke.addCause(e);
			IURRepresentation error = NetKernelExceptionAspect.create(nke);
			handleFailure(error, httpResponse, httpRequest, originalRequest, zone);
			return;
		}
		finally
		{
			issueVoidResponse(originalRequest, cost);
		}
	}

	/**
	 * Renders a failure representation: a SOAP fault in SOAP mode; otherwise the zone's exception
	 * handler if one is configured, else a status mapped from the exception. Whenever another path
	 * cannot produce output, the raw exception XML is written.
	 */
	private void handleFailure(IURRepresentation response, HttpResponse httpResponse, HttpRequest httpRequest, URRequest aRequest, HTTPBridgeZone zone)
	{
		NetKernelExceptionAspect nkep = null;
		// The failure representation is expected to carry a NetKernelExceptionAspect; its XML form
		// drives the SOAP fault text and the status mapping.
		IXMLException e = ((NetKernelExceptionAspect) response.getAspect(NetKernelExceptionAspect.class)).getXMLException();
		boolean rawOutputNeeded = false;
		try
		{
			if (zone.isSOAPMode())
			{
				// A SOAPAction header marks the request as SOAP 1.1, which selects the fault
				// envelope format.
				boolean SOAP11 = httpRequest.getField("SOAPAction") != null;
				issueSOAPServerFault(httpResponse, SOAP11, e.toString());
			}
			else
			{
				if (zone.getExceptionURI() != null && zone.getExceptionURI().length() > 0)
				{
					httpResponse.setStatus(HttpResponse.__500_Internal_Server_Error);
					String requestURI = zone.getExceptionURI();
					URIdentifier paramURI = null;

					//pass the exception representation to the zone's exception handler;
					//if that fails the raw exception representation is written instead

					if (response != null)
					{
						paramURI = URI_PARAM1;
						// The exception is attached as param. For example, an exception URI
						// active:error becomes active:error+param@literal:param1.
						requestURI = requestURI + "+param@" + paramURI.toString();
					}

					URRequest request = new URRequest(new URIdentifier(requestURI), this, aRequest.getSession(), getModule(), URRequest.RQT_SOURCE, null, aRequest, IAspectBinaryStream.class);
					if (response != null)
					{
						request.addArg(paramURI, response);
					}

					IURRepresentation result = getScheduler().requestSynch(request).getResource();
					// A successful handler result is written with the ETag test off, so an error
					// page is never answered with 304.
					if (!result.hasAspect(NetKernelExceptionAspect.class))
					{
						outputOk(aRequest, result, httpRequest, httpResponse, false);
						rawOutputNeeded = false;
					}
					else
					{
						System.out.println("hhtp-bridge: " + ((NetKernelExceptionAspect) result.getAspect(NetKernelExceptionAspect.class)).getXMLException().toString());
						rawOutputNeeded = true;
					}
				}
				else
				{
					// Only the deepest exception id is examined: a missing accessor or the id
					// Error sourcing resource gives 404, and anything else gives 500.
					String id = e.getDeepestId();
					int code;
					if (id.equals("com.ten60.netkernel.scheduler.NoAccessorFoundException"))
					{
						code = HttpResponse.__404_Not_Found;
					}
					else if (id.equals("Error sourcing resource"))
					{
						code = HttpResponse.__404_Not_Found;
					}
					else 
					{
						code = HttpResponse.__500_Internal_Server_Error;
					}
					httpResponse.setStatus(code);
					rawOutputNeeded = true;
				}
			}
		}
		catch (IOException e1)
		{
			//outputting an error failed
		}
		catch (Throwable e2)
		{
			System.out.println("http:bridge: "+e2.toString());
			e2.printStackTrace();
			rawOutputNeeded = true;
		}

		// Also reached after a throwable other than IOException. An IOException while outputting
		// leaves this false, so nothing more is written.
		if (rawOutputNeeded)
		{
			try
			{
				nkep = (NetKernelExceptionAspect) response.getAspect(NetKernelExceptionAspect.class);
				httpResponse.setContentType("text/xml");
				// An Expires date of 0 marks the error body as already expired.
				httpResponse.setDateField("Expires", 0L);
				OutputStream os = httpResponse.getOutputStream();
				nkep.write(os);
				os.flush();
			}
			catch (Throwable e3)
			{
				//we come here if we fail to send an exception representation
			}
		}
	}

	private void processResponseCode(IAspectResponseCode aResponseCode, HttpResponse httpResponse)
	{
		// The reason is only replaced when one is given; otherwise the response keeps its current
		// reason.
		httpResponse.setStatus(aResponseCode.getCode());
		if (aResponseCode.getReason() != null)
		{
			httpResponse.setReason(aResponseCode.getReason());
		}

		PairList headers = aResponseCode.getHeaders();
		// Headers are applied from the last pair to the first, using setField for each.
		for (int j = headers.size() - 1; j >= 0; j--)
		{
			String name = (String) headers.getValue1(j);
			String value = (String) headers.getValue2(j);
			httpResponse.setField(name, value);
		}
	}

	/**
	 * Writes a successful representation. Special multipart parts set cookies and status first,
	 * then an optional ETag test may answer 304, and otherwise the headers and body are written.
	 */
	private void outputOk(URRequest aRequest, IURRepresentation response, HttpRequest httpRequest, HttpResponse httpResponse, boolean ifmodifiedtest) throws IOException, NetKernelException
	{

		OutputStream os = null;
		boolean writeStream = true;

		// Multipart parts carrying cookie or response-code aspects are applied to the response;
		// any such part disables the ETag test, because the response then depends on more than the
		// body.
		if (response.hasAspect(IAspectMultipart.class))
		{
			IAspectMultipart mp = (IAspectMultipart) response.getAspect(IAspectMultipart.class);
			IURRepresentation[] parts = mp.getParts();
			for (int i = 0; i < parts.length; i++)
			{
				//here we select those MultiPartAspect parts that have specific semantics for the HTTPBridge
				if (parts[i].hasAspect(IAspectCookie.class))
				{
					IAspectCookie cp = (IAspectCookie) parts[i].getAspect(IAspectCookie.class);
					httpResponse.addSetCookie(cp.getCookie());
					ifmodifiedtest = false;
				}
				else if (parts[i].hasAspect(IAspectResponseCode.class))
				{
					processResponseCode((IAspectResponseCode) parts[i].getAspect(IAspectResponseCode.class), httpResponse);
					ifmodifiedtest = false;
				}
			}
		}

		//if the result was produced by a GET or HEAD request test the eTag/hashcode
		//if it matches then deliver a NOT_MODIFIED response code
		//and cease operations

		if (ifmodifiedtest)
		{
			if (httpRequest.getMethod().equals("GET") || httpRequest.getMethod().equals("HEAD"))
			{
				String etag = httpRequest.getField("If-None-Match");
				// The ETag is the response's hashCode in hex, for example 255 becomes ff, and it
				// must match If-None-Match exactly, with no quotes, to give 304 with no body.
				String tagString = Integer.toHexString(response.hashCode());
				if (tagString.equals(etag))
				{
					writeStream = false;
					httpResponse.setStatus(HttpResponse.__304_Not_Modified);
				}
				httpResponse.setField("ETag", tagString);
			}
		}

		if (writeStream)
		{
			// Expires is the representation's pessimistic expiry time, so caches hold it no longer
			// than its earliest possible expiry.
			long expires = response.getMeta().getPessimisticExpiryTime();
			httpResponse.setDateField("Expires", expires);

			String mimeType = response.getMeta().getMimeType();
			if (mimeType != null)
			{
				// Only text/html gets an explicit charset; other mime types are sent unchanged.
				if (mimeType.equals("text/html"))
				{
					//declare the charset for html content
					mimeType += ";charset=UTF-8";
				}
				httpResponse.setContentType(mimeType);
			}

			// if we have a content length we set it

			if (response.hasAspect(IAspectReadableBinaryStream.class))
			{
				IAspectReadableBinaryStream rbs = (IAspectReadableBinaryStream) response.getAspect(IAspectReadableBinaryStream.class);
				int length = rbs.getContentLength();
				// A negative length means unknown, so Content-Length is left unset and the stream
				// is piped as is.
				if (length >= 0) httpResponse.setIntField("Content-Length", length);
				InputStream is = rbs.getInputStream();
				Utils.pipe(is, httpResponse.getOutputStream());
			}
			else
			{
				// Without a readable stream, the binary stream aspect is written fully into memory
				// and then copied to the response in one write.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
				IAspectBinaryStream pbs = (IAspectBinaryStream) response.getAspect(IAspectBinaryStream.class);
				pbs.write(baos);
				baos.flush();
				os = httpResponse.getOutputStream();
				os.write(baos.toByteArray());
				os.flush();
			}
		}
	}

	/**
	 * Handles SOAP-mode requests: WSDL and documentation queries, or SOAP messages posted or
	 * fetched by GET. Client errors become Sender/Client faults, and server errors or any other
	 * throwable become Receiver/Server faults. The finally block always completes the bridge
	 * request.
	 */
	private void SOAPMode(URRequest aRequest, HttpRequest aHttpRequest, HttpResponse aHttpResponse, HTTPBridgeZone zone) throws Throwable
	{
		URResult result = null;
		// The presence of a SOAPAction header selects SOAP 1.1; without it, SOAP 1.2 envelopes and
		// media types are used.
		boolean SOAP11 = (aHttpRequest.getField("SOAPAction") != null);

		try
		{
			try
			{
				String endpoint = aHttpRequest.getRequestURL().toString();
				String query = aHttpRequest.getQuery();
				URRequest request = null;

				if (query != null)
				{
					// Matching ignores case: WSDL exactly selects the WSDL generator, and any
					// query starting with DOC selects documentation. Other queries throw a plain
					// Exception, which the outer catch turns into a server fault.
					boolean iswsdl = query.toUpperCase().equals("WSDL");
					boolean isdoc = query.toUpperCase().startsWith("DOC");
					if (!iswsdl && !isdoc) throw new Exception("Query not supported");

					String service;
					if (iswsdl)
					{
						service = "service:wsdlGenerator";
					}
					else
					{
						service = "service:wsDocumentation";
						int idx = query.indexOf('+');
						if (idx > 0)
						{
							// Everything from the first plus sign onward is appended to the
							// service URI, so doc+op@x becomes service:wsDocumentation+op@x.
							service += query.substring(idx);
						}
					}

					CompoundURIdentifier curi = new CompoundURIdentifier(new URIdentifier(service));
					curi.addArg("endpoint", endpoint);
					// WSDL and documentation requests accept any aspect, unlike SOAP calls, which
					// require an XML aspect.
					request = new URRequest(curi.toURI(), this, aRequest.getSession(), getModule(), URRequest.RQT_SOURCE, null, aRequest, IURAspect.class);
				}
				else
				{
					String action = aHttpRequest.getField("SOAPAction");
					// The quotes around the SOAPAction value are removed before it is used as the
					// action argument.
					if (action != null) action = action.replace("\"", "");
					String method = aHttpRequest.getMethod();

					boolean methodGET = method.equals("GET");
					// A GET request with a SOAPAction header is a client error, since SOAP 1.1 has
					// no GET binding.
					if (methodGET && action != null)
					{
						throw new SOAPModeClientException("SOAP 1.1 does not support HTTP GET verb");
					}

					String contentType = aHttpRequest.getField("Content-Type");

					if (action == null && contentType != null)
					{
						// Reads the SOAP 1.2 action parameter from Content-Type. For example, in
						// application/soap+xml; action="urn:x"; charset=utf-8, the text after
						// action= starts with a quote, the closing quote is at index 6, and the
						// action becomes urn:x; without quotes, it stops at the next semicolon.
						int j = contentType.indexOf("action=");
						if (j > 0)
						{
							action = contentType.substring(j + 7);
							boolean quoted = action.startsWith("\"");
							j = quoted ? action.indexOf("\"", 1) : action.indexOf(";");
							action = action.substring(quoted ? 1 : 0, j < 0 ? action.length() : j);
						}
					}

					CompoundURIdentifier curi = new CompoundURIdentifier(new URIdentifier("service:wsSOAPServer"));
					curi.addArg("endpoint", endpoint);
					if (action != null) curi.addArg("action", action);

					// The message argument exists only for non-GET requests; a GET carries no body
					// to pass.
					URIdentifier messageURI = URI_PARAM1;
					if (!methodGET)
					{
						curi.addArg("message", messageURI.toString());
					}

					if (zone.getSOAPConfig() != null)
					{
						curi.addArg("config", zone.getSOAPConfig());
					}

					// The SOAP server must return an XML aspect, because outputSOAP inspects it
					// for a Fault element.
					request = new URRequest(curi.toURI(), this, aRequest.getSession(), getModule(), URRequest.RQT_SOURCE, null, aRequest, IXAspect.class);

					if (!methodGET)
					{
						IURMeta meta = new AlwaysExpiredMeta(contentType, 0);
						// getContentLength gives -1 when the length is unknown, and
						// ByteArrayOutputStream rejects a negative capacity, so the size is
						// floored at 0.
						ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(aHttpRequest.getContentLength(), 0));
						Utils.pipe(aHttpRequest.getInputStream(), baos);
						IURAspect aspect = new ByteArrayAspect(baos);

						IURRepresentation message = new MonoRepresentationImpl(meta, aspect);
						request.addArg(messageURI, message);
					}
				}

				result = getScheduler().requestSynch(request);
			}
			catch (NetKernelException nke)
			{
				// Kernel and IO failures are turned into server faults, carrying only their
				// message.
				nke.printStackTrace();
				throw new SOAPModeServerException(nke.getMessage());
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw new SOAPModeServerException(e.getMessage());
			}
		}
		catch (SOAPModeClientException e)
		{
			// Client faults are written directly as a SOAP 1.1 Client or SOAP 1.2 Sender fault,
			// with the exception message as the fault text.
			e.printStackTrace();
			try
			{
				StringBuffer sb = new StringBuffer(1024);
				if (SOAP11)
				{
					sb.append("<env:Envelope   xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">  <env:Body> <env:Fault>");
					sb.append("<faultcode>env:Client</faultcode>");
					sb.append("<faultstring>" + e.getMessage() + "</faultstring>");
					sb.append("</env:Fault></env:Body></env:Envelope>");
					aHttpResponse.setContentType("text/xml");
				}
				else
				{
					sb.append("<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" ");
					sb.append("xmlns:xml=\"http://www.w3.org/XML/1998/namespace\">");
					sb.append("<env:Body>");
					sb.append("<env:Fault>");
					sb.append("<env:Code>");
					sb.append("<env:Value>env:Sender</env:Value>");
					sb.append("</env:Code>");
					sb.append("<env:Reason>");
					sb.append("<env:Text>" + e.getMessage() + "</env:Text>");
					sb.append("</env:Reason>");
					sb.append("</env:Fault>");
					sb.append("</env:Body>");
					sb.append("</env:Envelope>");
					aHttpResponse.setContentType("application/soap+xml");
				}
				aHttpResponse.setContentLength(sb.length());
				OutputStream os = aHttpResponse.getOutputStream();
				os.write(sb.toString().getBytes());
				os.flush();
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		catch (SOAPModeServerException e)
		{
			e.printStackTrace();
			issueSOAPServerFault(aHttpResponse, SOAP11, e.getMessage());
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			issueSOAPServerFault(aHttpResponse, SOAP11, e.toString());
		}
		finally
		{
			// A result is present only if the sub-request completed, and then processResult writes
			// it and releases the request. Otherwise a fault was already written, and the request
			// is released with a cost of 8.
			if (result != null)
				processResult(aRequest, result, zone);
			else
				issueVoidResponse(aRequest, 8); // some fault cost
		}

	}

	/**
	 * Writes a SOAP-mode result. The content type depends on the version and query: SOAP 1.1 or
	 * WSDL use text/xml, documentation uses text/html, and SOAP 1.2 uses application/soap+xml. A
	 * Fault inside the envelope Body sets status 500.
	 */
	private void outputSOAP(URRequest aRequest, IURRepresentation aResponse, HttpRequest aHttpRequest, HttpResponse aHttpResponse)
	{
		boolean SOAP11 = (aHttpRequest.getField("SOAPAction") != null);
		String query = aHttpRequest.getQuery();
		boolean wsdlflag = (query != null && aHttpRequest.getQuery().toUpperCase().equals("WSDL"));
		boolean docflag = (query != null && aHttpRequest.getQuery().toUpperCase().startsWith("DOC"));

		if (!(SOAP11 || wsdlflag))
		{
			if (docflag)
				aHttpResponse.setContentType("text/html");
			else
				aHttpResponse.setContentType("application/soap+xml");
		}
		else
		{
			aHttpResponse.setContentType("text/xml");
		}

		try
		{
			// Only real SOAP responses are parsed as XML; WSDL and documentation output is written
			// without inspection.
			if (!wsdlflag && !docflag)
			{
				IXAspect xa = (IXAspect) aResponse.getAspect(IXAspect.class);
				DOMXDA dx = new DOMXDA(xa.getReadOnlyDocument(), false);
				String envPrefix = null;

				if (SOAP11)
				{
					envPrefix = dx.getPrefix("http://schemas.xmlsoap.org/soap/envelope/");
				}
				else
				{
					envPrefix = dx.getPrefix("http://www.w3.org/2003/05/soap-envelope");
				}

				// The prefix returned for the envelope namespace is joined directly to the element
				// names in the XPath. A null prefix means the namespace is absent, and then the
				// status is left unchanged.
				if (envPrefix != null && dx.isTrue("/" + envPrefix + "Envelope/" + envPrefix + "Body/" + envPrefix + "Fault"))
				{
					aHttpResponse.setStatus(HttpResponse.__500_Internal_Server_Error);
				}
			}

			IAspectBinaryStream bsaspect = null;

			OutputStream os = aHttpResponse.getOutputStream();

			if (aResponse.hasAspect(IAspectReadableBinaryStream.class))
			{
				IAspectReadableBinaryStream rbsaspect = (IAspectReadableBinaryStream) aResponse.getAspect(IAspectReadableBinaryStream.class);
				aHttpResponse.setContentLength(rbsaspect.getContentLength());
				rbsaspect.write(os);
			}
			else
			{
				// Without a binary stream aspect, the response is transrepresented into one using
				// the sub-request's URI.
				if (!aResponse.hasAspect(IAspectBinaryStream.class))
				{
					bsaspect = (IAspectBinaryStream) transrepresent(aRequest.getURI(), aResponse, IAspectBinaryStream.class, aRequest).getAspect(IAspectBinaryStream.class);
				}
				else
				{
					bsaspect = (IAspectBinaryStream) aResponse.getAspect(IAspectBinaryStream.class);
				}
				bsaspect.write(os);
			}

			os.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			issueSOAPServerFault(aHttpResponse, SOAP11, e.toString());
		}
	}

	/**
	 * Writes a SOAP 1.1 Server or SOAP 1.2 Receiver fault with the message inside the detail or
	 * reason text. The content length is the UTF-8 byte count, and an IOException is only printed.
	 */
	private void issueSOAPServerFault(HttpResponse aHttpResponse, boolean SOAP11, String message)
	{
		try
		{
			StringBuffer sb = new StringBuffer(1024);
			if (SOAP11)
			{
				sb.append("<env:Envelope   xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">  <env:Body> <env:Fault>");
				sb.append("<faultcode>env:Server</faultcode>");
				sb.append("<faultstring>NetKernelException</faultstring>");
				sb.append("<detail>" + message + "</detail>");
				sb.append("</env:Fault></env:Body></env:Envelope>");
				aHttpResponse.setContentType("text/xml");
			}
			else
			{
				sb.append("<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" ");
				sb.append("xmlns:xml=\"http://www.w3.org/XML/1998/namespace\">");
				sb.append("<env:Body>");
				sb.append("<env:Fault>");
				sb.append("<env:Code>");
				sb.append("<env:Value>env:Receiver</env:Value>");
				sb.append("</env:Code>");
				sb.append("<env:Reason>");
				sb.append("<env:Text>" + message + "</env:Text>");
				sb.append("</env:Reason>");
				sb.append("</env:Fault>");
				sb.append("</env:Body>");
				sb.append("</env:Envelope>");
				aHttpResponse.setContentType("application/soap+xml");
			}
			byte[] bytes = sb.toString().getBytes("UTF-8");
			aHttpResponse.setContentLength(bytes.length);
			OutputStream os = aHttpResponse.getOutputStream();
			os.write(bytes);
			os.flush();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}

	/**
	 * Raised when a request declares a Content-Length above the zone's maximum entity size;
	 * answered with 413.
	 */
	class ContentTooBigException extends Exception
	{

	}

	/**
	 * Raised when a size limit applies but the request uses Transfer-Encoding without
	 * Content-Length; answered with 411.
	 */
	class ContentSizeRequiredException extends Exception
	{

	}

	/**
	 * Marks a faulty SOAP request from the caller; SOAPMode answers it with a Client or Sender
	 * fault.
	 */
	class SOAPModeClientException extends Exception
	{

		public SOAPModeClientException(String aMessage)
		{
			super(aMessage);
		}
	}

	/**
	 * Marks a failure while serving a SOAP request; SOAPMode answers it with a Server or Receiver
	 * fault.
	 */
	class SOAPModeServerException extends Exception
	{

		public SOAPModeServerException(String aMessage)
		{
			super(aMessage);
		}
	}
}
