/*
 * Turns a servlet HTTP request, handed in as an argument of a NetKernel source request, into a
 * NetKernel sub-request, then writes that sub-request's result back to the servlet response.
 * requestAsync checks the request type and calls source. source looks up the bridge zone from the
 * config and url parts of the incoming URI. It then builds either a servlet-bridge: sub-request
 * carrying the body, parameters, uploads, cookies, method, remote host and chosen headers as
 * literal: arguments, or, in SOAP mode, a request to a SOAP, WSDL or documentation service. The
 * scheduler answers through receiveAsyncResult or receiveAsyncException, which find the servlet
 * objects through the sub-request's parent, write the body or an error, and always finish the
 * original request with a void result.
 */
package org.teldafen.transport.servlet;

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
import com.ten60.netkernel.util.NetKernelException;
import com.ten60.netkernel.util.PairList;
import com.ten60.netkernel.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.teldafen.netkernel.layer1.accessor.AccessorImpl;
import org.teldafen.netkernel.layer1.meta.ActiveAccessorMeta;
import org.teldafen.netkernel.layer1.meta.AlwaysExpiredMeta;
import org.teldafen.netkernel.layer1.representation.ByteArrayAspect;
import org.teldafen.netkernel.layer1.representation.IAspectMultipart;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;
import org.teldafen.netkernel.layer1.representation.MultiPartAspect;
import org.teldafen.netkernel.layer1.representation.NVPAspect;
import org.teldafen.netkernel.layer1.representation.NVPImpl;
import org.teldafen.netkernel.layer1.representation.StringAspect;
import org.teldafen.netkernel.layer1.representation.VoidAspect;
import org.teldafen.netkernel.layer1.util.CompoundURIdentifier;
import org.teldafen.netkernel.xml.representation.IXAspect;
import org.teldafen.netkernel.xml.xda.DOMXDA;
import org.teldafen.transport.http.aspect.IAspectHTTPBridgeConfig;
import org.teldafen.transport.http.bridge.HTTPBridgeZone;
import org.teldafen.transport.http.cookie.representation.CookieAspect;
import org.teldafen.transport.http.cookie.representation.IAspectCookie;
import org.teldafen.transport.http.response.representation.IAspectResponseCode;

/**
* Bridges servlet HTTP requests into NetKernel source requests
*
*/
public class HTTPServletBridgeAccessor extends AccessorImpl
	{
	/**
	 * Fixed argument identifiers. Each one is written into the sub-request's compound URI as an
	 * argument value and is also the key under which the matching representation is attached. That
	 * lets the target resolve the name. Because they are constants, every request reuses the same
	 * identifiers, while the attached representations belong to one request only.
	 */
	private static final URIdentifier URI_PARAM1 = new URIdentifier("literal:param1");
	private static final URIdentifier URI_PARAM2 = new URIdentifier("literal:param2");
    private static final URIdentifier URI_PARAM3 = new URIdentifier("literal:param3");
	private static final URIdentifier URI_COOKIE = new URIdentifier("literal:cookie");
	private static final URIdentifier URI_REMOTE_HOST = new URIdentifier("literal:remoteHost");     
	private static final URIdentifier URI_METHOD = new URIdentifier("literal:method");    
	private static final URIdentifier URI_REQUEST_URL = new URIdentifier("literal:requestURL");
    
    /**
     * Kept as a String rather than a URIdentifier because a per-request counter is appended to it,
     * giving literal:upload0, literal:upload1 and so on for successive uploaded files.
     */
    private static final String URI_UPLOAD = "literal:upload";
    
    /**
     * Argument of the incoming request that holds the servlet request/response pair. The callbacks
     * reach it again through the sub-request's parent, so the incoming request must always carry
     * it.
     */
    private static final URIdentifier SERVLET_ARG_URI = new URIdentifier("literal:servletRequestResponse");
    
    //maximum request parameter size
    public static int MAX_PARAMETER_SIZE = 50000;
    
    /**
     * One metadata instance shared by every literal string representation built in
     * createLiteralStringRep, so all of them report text/plain and are always expired.
     */
    private IURMeta mLiteralTextMeta = new AlwaysExpiredMeta("text/plain",0);

    public HTTPServletBridgeAccessor()
        {
        super(new ActiveAccessorMeta(4, true));
        }
    
    /**
     * Entry point called by the scheduler. source only dispatches work and returns, and the HTTP
     * reply is written later from receiveAsyncResult or receiveAsyncException. Any throwable from
     * source, including the type check below, is wrapped in a NetKernelException and reported back
     * as an asynchronous exception on the incoming request, so the caller is always answered.
     */
    public void requestAsync(URRequest aRequest)
        {
        try
            {
            //only source requests are supported
            if (aRequest.getType() != URRequest.RQT_SOURCE)
                {
                // Thrown inside the try, so it is reported through receiveAsyncException on the
                // scheduler like any other failure rather than escaping to the caller.
                throw new NetKernelException("HTTPBridge only supports Source");
                }
                
          //do all the work
            source(aRequest);
            }
        catch (Throwable e)
            {
            NetKernelException nke = new NetKernelException("Problem with source in HTTPBridge");
            nke.addCause(e);
            IURRepresentation result = NetKernelExceptionAspect.create(nke);
            URResult res = new URResult(aRequest, result);
            getScheduler().receiveAsyncException(res);
            }
        }
 
    /**
     * Repeats the config lookup from source for callers that only have the original request, such
     * as the result and failure callbacks and SOAPMode. It re-parses the config and url arguments
     * of that request's URI, so it must be given the incoming bridge request, not a sub-request.
     */
    private HTTPBridgeZone getZone(URRequest aRequest) throws NetKernelException 
        {
      //get the base URI
        CompoundURIdentifier curi = new CompoundURIdentifier(aRequest.getURI());
        
      //get the config resource
        String configURI = curi.get("config");

      //get the bridge config Aspect
        IAspectHTTPBridgeConfig config =
        	(IAspectHTTPBridgeConfig)getResource(new URIdentifier(configURI),
        													 IAspectHTTPBridgeConfig.class, aRequest)
        													 .getAspect(IAspectHTTPBridgeConfig.class);

      // get actual request URI
        String requestURI = curi.get("url");
        // The zone is chosen from the raw url value; its settings decide SOAP mode, which request
        // parts are passed on, size limits and error handling.
        HTTPBridgeZone z = config.getHTTPBridgeConfig().getZone(requestURI);
        
        return z;         
        }
    
    /**
    * Source implementation
    */
    protected void source(URRequest aRequest) throws Throwable
        {
      //construct the base URI
        CompoundURIdentifier curi = new CompoundURIdentifier(aRequest.getURI());
        
      //get the config resource
        String configURI = curi.get("config");

      //get the bridge config Aspect
        IAspectHTTPBridgeConfig config =
        	(IAspectHTTPBridgeConfig)getResource(new URIdentifier(configURI),
        													 IAspectHTTPBridgeConfig.class, aRequest)
        													 .getAspect(IAspectHTTPBridgeConfig.class);

      // get actual request URI
        String rawURL = curi.get("url");

        // The zone flags are read once here and drive which optional arguments are added further
        // down.
        HTTPBridgeZone z = config.getHTTPBridgeConfig().getZone(rawURL);
        
        boolean passMethod = z.shouldPassMethod();
        boolean processQueries = z.shouldProcessQueries();
        boolean passCookies = z.shouldPassCookies();
        boolean passRequestURL = z.shouldPassRequestURL();
        boolean passRemoteHost = z.shouldPassRemoteHost();
               
      // retrieve the HttpServletRequestResponseAspect
        HttpServletRequestResponseAspect arr =  (HttpServletRequestResponseAspect)aRequest.getArg(SERVLET_ARG_URI).getAspect(HttpServletRequestResponseAspect.class);
       
      // retrieve the HTTPServletRequest
        HttpServletRequest httpRequest = arr.getHttpServletRequest();
        
     // retrieve the HTTPServletResponse
        HttpServletResponse httpResponse = arr.getHttpServletResponse();

      //container for request arguments
        PairList requestArguments = new PairList(4);
        
        // Only the two size exceptions are caught here. Anything else propagates to requestAsync
        // and is reported as an asynchronous exception.
        try
        {       
            //validate maximum size
            if (z.getMaximumEntitySize() > 0)
            {  
                // The servlet API's getIntHeader returns -1 when the header is absent. A body sent
                // with Transfer-Encoding and no length is rejected with 411, because its size
                // cannot be checked in advance. A request with neither header passes.
                int contentLength = httpRequest.getIntHeader("Content-Length");
                if (contentLength == -1 && httpRequest.getHeader("Transfer-Encoding") != null)
                    throw new ContentSizeRequiredException();
                
                // Example: with a zone maximum of 1000, a Content-Length of 2000 throws and
                // produces a 413, while 1000 or less is accepted.
                if (contentLength > z.getMaximumEntitySize())
                    throw new ContentTooBigException();
            }
        
        if (z.isSOAPMode())
            {
            // SOAP mode builds and dispatches its own sub-request, so none of the argument
            // collection below runs for it.
            SOAPMode(aRequest, httpRequest, httpResponse);
            }
        else
            {
          //claim identifier 
            CompoundURIdentifier requestURI = null;
            
            // Drops everything up to the first colon and any query string before prefixing
            // servlet-bridge:. For a url value x:/app/page?a=1, colonIndex is 1 and qmIndex is 9,
            // giving servlet-bridge:/app/page.
            int colonIndex = rawURL.indexOf(':');
            int qmIndex = rawURL.indexOf('?');
            
            // With no question mark, indexOf gives -1 and the rest of the string after the colon
            // is kept whole.
            if (qmIndex > 0)
                {
                requestURI = new CompoundURIdentifier(new URIdentifier("servlet-bridge:"+rawURL.substring(colonIndex+1,qmIndex)));
                }
            else
                {
                requestURI = new CompoundURIdentifier(new URIdentifier("servlet-bridge:"+rawURL.substring(colonIndex+1)));
                }
            
      // Get the parameters
          
            String mimetype = httpRequest.getContentType();
            
            // Stays null unless a multipart body was parsed. The POST branch below falls back to
            // it when the servlet reports no parameters.
            NVPImpl multipartParam = null;
            
          //parse multipart form data into fields and uploaded files
            if (mimetype != null && mimetype.startsWith("multipart/form-data"))
                {
                // Apache Commons FileUpload reads and splits the whole multipart body here. After
                // this the servlet input stream has been consumed, so nothing later re-reads the
                // body for this content type.
                DiskFileUpload up = new DiskFileUpload();
                List l = up.parseRequest(httpRequest);

                Iterator items = l.iterator();
                multipartParam = new NVPImpl();
                
                // Starts at zero for every request, so argument names only need to be unique
                // within one sub-request.
                int fileNumber = 0;//will increase for each file to make the arg URI unique to request
                
                while (items.hasNext())
                    {
                    FileItem item = (FileItem) items.next();

                    if (item.isFormField())
                        {
                        String name  = item.getFieldName();
                        // Form field values are decoded as UTF-8 and kept as name/value pairs.
                        String value = item.getString("UTF-8");
                        multipartParam.addNVP(name,value);
                        }
                    else
                        {
                        //get all the file details.
                        String name = item.getFieldName();
                        // For an uploaded file, the form field's pair records the client-side file
                        // name, while the content travels separately as a byte argument under the
                        // same field name.
                        String file = item.getName();

                        multipartParam.addNVP(name,file);
                        
                        //make a new arg uri
                        URIdentifier partURI = new URIdentifier(URI_UPLOAD + Integer.toString(fileNumber++));
                        // The compound URI gets field name = literal:uploadN, and the bytes are
                        // attached under that identifier with the fixed mime type type/unknown.
                        requestURI.addArg(name, partURI.toString());
                        IURAspect aspect = new ByteArrayAspect(item.get());
                        requestArguments.put(partURI,new MonoRepresentationImpl(new AlwaysExpiredMeta("type/unknown",0),aspect));
                        }
                    }
                }

      // Handle the remaining part
            
            //if more than plain URL encoded post or something other than post \get then take whole POST
            if (mimetype != null && 
            		(
            				(!mimetype.equals("application/x-www-form-urlencoded"))
            				&& (!(mimetype.startsWith("multipart/form-data")))
            		)
               )
                {
                //send across the whole body as a single parameter

                if (httpRequest.getContentLength() > 0)
                    {
                    // The raw body keeps the client's content type as its mime type, so the target
                    // can interpret it.
                    IURMeta meta = new AlwaysExpiredMeta(mimetype,0);
                    // The buffer's initial capacity comes from the declared length but is bounded
                    // by MAX_PARAMETER_SIZE. The length is known to be positive here because of
                    // the check above.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(httpRequest.getContentLength(), MAX_PARAMETER_SIZE));
                    Utils.pipe(httpRequest.getInputStream(),baos);
                    IURAspect aspect = new ByteArrayAspect(baos);
                    IURRepresentation param = new MonoRepresentationImpl(meta,aspect);
                    
                    // Uses literal:param1 for the body; the query parameters below use
                    // literal:param2, so both can travel together.
                    URIdentifier paramURI = URI_PARAM1;
                    requestURI.addArg("param",paramURI.toString());
                    requestArguments.put(paramURI,param);
                    }

                //Send across all the normal (query string) parameters as well (if passed)
                if (httpRequest.getParameterNames().hasMoreElements())
                    {
                    // Wraps the servlet's parameters as a text/nvp representation, built from the
                    // live servlet request.
                    IURRepresentation temp = ServletParameterNVPAspect.create(new AlwaysExpiredMeta("text/nvp",0),
                                                          httpRequest);
                    
                    URIdentifier paramURI = URI_PARAM2;
                    requestURI.addArg("param2",paramURI.toString());
                    requestArguments.put(paramURI,temp);
                    }
                }
            else if (
                    ( httpRequest.getMethod().equals("POST") ) 
                    ||
                    ( httpRequest.getMethod().equals("GET") && processQueries)
                    ||
                    ( httpRequest.getMethod().equals("PUT"))
                   )
                {
                //handle regular post or url encoded post and query parameters together
                
                IURRepresentation param = null;

                // Servlet parameters take priority. Multipart fields are used only when the
                // servlet reports none, and if neither exists no param argument is added.
                if (httpRequest.getParameterNames().hasMoreElements())
                    {
                    param = ServletParameterNVPAspect.create(
                                   new AlwaysExpiredMeta("text/nvp",0),
                                   httpRequest
                                   );
                    }
                else if (multipartParam != null)
                    {
                    param = NVPAspect.create(
                            new AlwaysExpiredMeta("text/nvp",0),
                            multipartParam
                            );
                    }

                if (param != null)
                    {
                    // Uses literal:param3, distinct from the raw-body branch, although both are
                    // exposed to the target under the argument name param.
                    URIdentifier paramURI = URI_PARAM3;
                    requestURI.addArg("param",paramURI.toString());
                    requestArguments.put(paramURI,param);
                    }
                }
    
        // Pass in cookies
        
            if (passCookies)
                {
                // Remains null when the request has no cookies, in which case no cookie argument
                // is added.
                IURRepresentation cjp = null;
                
                URIdentifier cookieURI = null;
                    
                // The servlet API may return null when no cookies were sent, which is why null and
                // empty arrays are both handled.
                Cookie[] cookies = httpRequest.getCookies();
                
                if (cookies != null)
                {
                    
                    // Cookies supplied in header
                    if (cookies.length > 0)
                        {
                        // Each cookie becomes a named part cookie0, cookie1 and so on, following
                        // header order. The parts are wrapped in a multipart representation whose
                        // primary part is void.
                        HashMap proxies = new HashMap(cookies.length);
                        
                        for (int i = 0 ; i < cookies.length ; i++)
                            {
                            proxies.put("cookie"+i,CookieAspect.create(cookies[i]));
                            }
                        
                        IURRepresentation vp = VoidAspect.create();
                        cjp = MultiPartAspect.create(vp,proxies);
                        }
                }                                                     
                    
                if (cjp != null)
                    {
                    cookieURI = URI_COOKIE;    
                    requestURI.addArg("cookie",cookieURI.toString());
                    requestArguments.put(cookieURI, cjp);
                    }
                }

        // Pass in HTTP method if requested
             
            if (passMethod)
                {
                URIdentifier paramURI = URI_METHOD;
                requestURI.addArg("method", paramURI.toString());
                // The method travels as a literal text/plain string, for example GET or POST.
                requestArguments.put(paramURI,createLiteralStringRep(httpRequest.getMethod()));
                }

        // Pass in Remote-Host if requested
             
            if (passRemoteHost)
                {
                URIdentifier paramURI = URI_REMOTE_HOST;
                requestURI.addArg("Remote-Host", paramURI.toString());
                // Passed under the argument name Remote-Host as a literal string from the
                // servlet's getRemoteHost.
                requestArguments.put(paramURI,createLiteralStringRep(httpRequest.getRemoteHost()));                
                }


            // Each header named in the zone is passed under its own name as literal:<header>. A
            // failure on one header is swallowed, so the remaining headers are still added.
            Iterator i = z.getHeaders().iterator();
            while (i.hasNext())
                {
                String h = (String)i.next();
                try
                    {
                    String value = httpRequest.getHeader(h);
                    URIdentifier paramURI = new URIdentifier("literal:"+h);
                    requestURI.addArg(h,paramURI.toString());
                    requestArguments.put(paramURI,createLiteralStringRep(value));
                    }
                catch (Exception e)
                    {
                    }
                }
        
        //Pass in whole request URL

            if (passRequestURL)
                {
                // Unlike the other parts, the full request URL is placed directly in the compound
                // URI as an argument value, with no attached representation.
                StringBuffer sb = httpRequest.getRequestURL();
                requestURI.addArg("requestURL", sb.toString());
                }
    
            // The sub-request names this accessor as requestor and the incoming request as parent.
            // That parent link is how receiveAsyncResult and receiveAsyncException later find the
            // servlet objects and the request to complete. The binary stream aspect is requested
            // so the result can be written to the HTTP output.
            URRequest request = new URRequest(requestURI.toURI(),
                                                this,
                                                aRequest.getSession(),
                                                getModule(),
                                                URRequest.RQT_SOURCE,
                                                null,
                                                aRequest,
                                                IAspectBinaryStream.class);
        
            // Attaches every collected representation under the same URI that was written into the
            // compound URI, so each argument reference resolves within this sub-request.
            for (int ii = 0; ii < requestArguments.size(); ii++)
                {
                URIdentifier uri = (URIdentifier)requestArguments.getValue1(ii);
                IURRepresentation rep = (IURRepresentation)requestArguments.getValue2(ii);
                request.addArg(uri, rep);
                }
    
            // Dispatch is asynchronous. The reply arrives through receiveAsyncResult or
            // receiveAsyncException, which also finish the original request.
            getScheduler().requestAsync(request);
        // return immediately
            }
        }
        catch (ContentTooBigException e)
            {
             // sendError replies to the client at once, and the void result below completes the
             // original request, because no sub-request was issued.
             httpResponse.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
                                    "Request Entity length exceeds application maximum");  
             issueVoidResponse(aRequest, 0);
            }
        catch (ContentSizeRequiredException e)
        {
            httpResponse.sendError(HttpServletResponse.SC_LENGTH_REQUIRED,
                                    "Application requires Content-Length");  
             issueVoidResponse(aRequest, 0);
        }
        
        }
    
    /**
     * Private markers used only to leave source early with a specific HTTP error, 413 or 411.
     */
    class ContentTooBigException extends Exception{};
    class ContentSizeRequiredException extends Exception{};
    
	/**
	 * Wraps a plain string as an always-expired text/plain representation using the shared
	 * metadata.
	 */
	private IURRepresentation createLiteralStringRep(String aValue)
		{
		IURAspect aspect = new StringAspect(aValue);
		return new MonoRepresentationImpl(mLiteralTextMeta,aspect);
		}

	/**
	 * Completes the given request with a void result carrying the given cost. This is the only way
	 * the incoming bridge request is finished, on success and on every failure path.
	 */
	private void issueVoidResponse(URRequest aRequest, int aCost)
		{
    	URResult res = new URResult(aRequest, com.ten60.netkernel.urii.aspect.VoidAspect.create(aCost));
		getScheduler().receiveAsyncResult(res);
		}
	
    /**
     * Called by the scheduler with the result of a sub-request built in source or SOAPMode. The
     * parent is the incoming bridge request, which gives access to the servlet pair and the zone.
     * The body is written in SOAP or plain form, and failures are turned into an error response.
     * The finally block then completes the original request, carrying the cost only when output
     * succeeded.
     */
    public void receiveAsyncResult(URResult aResult)
        {
        URRequest originalRequest = aResult.getRequest().getParent();
        int cost = 0;
        
      // retrieve the HttpServletRequestResponseAspect
        HttpServletRequestResponseAspect arr =  (HttpServletRequestResponseAspect)originalRequest.getArg(SERVLET_ARG_URI).getAspect(HttpServletRequestResponseAspect.class);
        
        // retrieve the HTTPServletRequest
         HttpServletRequest httpRequest = arr.getHttpServletRequest();
        
         // retrieve the HTTPServletResponse
          HttpServletResponse httpResponse = arr.getHttpServletResponse();

     IURRepresentation response = aResult.getResource();
        
 try
     {
     // The zone is looked up again from the parent because the sub-request's own URI has none of
     // the bridge's config or url parts.
     HTTPBridgeZone zone = getZone(aResult.getRequest().getParent());
 
     if (zone.isSOAPMode())
         {
         outputSOAP(aResult.getRequest(),response, httpRequest, httpResponse);
         }
     else
         {
         outputOk(aResult.getRequest(),response, httpResponse);
         }
     
     // Reached only after a successful write. It adds the result's creation and usage costs so
     // they are reported on the original request; any exception leaves the cost at 0.
     cost = response.getMeta().getCreationCost() + response.getMeta().getUsageCost();
     }
 catch (NetKernelException e)
     {
     // Expected NetKernel failures are passed on unchanged, while any other throwable is first
     // wrapped so handleFailure always receives an exception representation.
     IURRepresentation error = NetKernelExceptionAspect.create(e);
     handleFailure(error, httpResponse, httpRequest, originalRequest);
     }
 catch (Throwable e)
     {
     NetKernelException nke = new NetKernelException("Unhandled Exception in HTTPBridge");
     nke.addCause(e);
     IURRepresentation error = NetKernelExceptionAspect.create(nke);
     handleFailure(error, httpResponse, httpRequest, originalRequest);
     }
 finally
     {
    //always complete the original request
     issueVoidResponse(originalRequest, cost); 
     }
       }

    /**
     * Called when a sub-request fails. The failure representation goes straight to handleFailure,
     * and the original request is then completed with zero cost.
     */
    public void receiveAsyncException(URResult aResult)
        {
        URRequest originalRequest = aResult.getRequest().getParent();
        
      // retrieve the HttpServletRequestResponseAspect
        HttpServletRequestResponseAspect arr =  (HttpServletRequestResponseAspect)originalRequest.getArg(SERVLET_ARG_URI).getAspect(HttpServletRequestResponseAspect.class);
        
      // retrieve the HTTPServletRequest
        HttpServletRequest httpRequest = arr.getHttpServletRequest();
        
     // retrieve the HTTPServletResponse
        HttpServletResponse httpResponse = arr.getHttpServletResponse();
        
            // Assumed to carry a NetKernelExceptionAspect, which handleFailure reads without
            // checking.
            IURRepresentation response = aResult.getResource();
            handleFailure(response, httpResponse, httpRequest, originalRequest);
            issueVoidResponse(originalRequest, 0);
        }

    /**
     * Writes an error reply for a failed request without throwing. There are three paths: SOAP
     * mode sends a SOAP server fault; a zone exception URI is sourced synchronously and its result
     * written as the page; otherwise an HTTP status is chosen from the deepest exception id.
     * rawOutputNeeded decides whether the finally block writes the exception itself as XML. It is
     * set when no handler page was produced, or when anything here throws.
     */
    private void handleFailure(IURRepresentation response,
                               HttpServletResponse httpResponse,
                               HttpServletRequest httpRequest,
                               URRequest aRequest)
        {
        //don't throw exception here...
        //if facility specified for handling exceptions then use it
        NetKernelExceptionAspect nkea = (NetKernelExceptionAspect)response.getAspect(NetKernelExceptionAspect.class);
        // The exception is taken from the response up front because every path below uses it: as
        // fault text, for the id lookup, or for raw output.
        IXMLException e = nkea.getXMLException();
        boolean rawOutputNeeded = false;//will get turned on if there's problems

        try
            {
            HTTPBridgeZone zone = getZone(aRequest);

            if (zone.isSOAPMode())
                {
                // SOAP version is inferred throughout from the SOAPAction header: present means
                // SOAP 1.1, absent means SOAP 1.2.
                boolean SOAP11 = httpRequest.getHeader("SOAPAction") != null;
                
                issueSOAPServerFault(httpResponse, SOAP11, e.toString());
                }
            else if (zone.getExceptionURI()!= null && zone.getExceptionURI().length() > 0)
                {
            //use the specified exception handling URI
                //NOTE: we know the request is not SOAP mode here...
                
                httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                // The failure is attached as param. For an exception URI active:handler the
                // request becomes active:handler+param@literal:param1, with the failure
                // representation bound to literal:param1.
                String requestURI = zone.getExceptionURI();

                URIdentifier paramURI = null;
                
                if (response != null)
                    {
                    paramURI = URI_PARAM1;
                    requestURI += "+param@" + paramURI.toString();
                    }
                
                // Also built with the incoming request as parent, but sourced with requestSynch,
                // so its result is handled right here and not in receiveAsyncResult.
                URRequest request = new URRequest(new URIdentifier(requestURI),
                                                  this,
                                                  aRequest.getSession(),  
                                                  getModule(),
                                                  URRequest.RQT_SOURCE,
                                                  null,
                                                  aRequest,
                                                  IAspectBinaryStream.class);
                
                if (response != null)
                    {
                    request.addArg(paramURI,response);
                    }
                
                // Status 500 was already set before this call; outputOk can still change it if the
                // handler result includes a response-code part.
                IURRepresentation result = getScheduler().requestSynch(request).getResource();

                // A handler that itself fails is logged, and the original exception is written raw
                // instead.
                if (result.hasAspect(NetKernelExceptionAspect.class) == false)
                    {
                    outputOk(aRequest,result, httpResponse);
                    rawOutputNeeded = false;
                    }
                else
                    {
                    System.out.println("hhtp-bridge: "+
                           ((NetKernelExceptionAspect)result.getAspect(NetKernelExceptionAspect.class)).getXMLException().toString());
                    rawOutputNeeded = true;
                    }
                }
            else
                {
            //output a thin exception page with a http error code - for production
            //switch that depends on the underlying structure of the error ... nice.

                String id = e.getDeepestId();
                
                int code;
                
                // Missing accessors and failed sourcing map to 404 and everything else to 500. The
                // exception XML is then written as the body by the finally block.
                if (id.equals("com.ten60.netkernel.scheduler.NoAccessorFoundException"))
                    {
                    code = HttpServletResponse.SC_NOT_FOUND;
                    }
                else if (id.equals("Error sourcing resource"))
                    {
                    code = HttpServletResponse.SC_NOT_FOUND;
                    }
                else
                    {
                //internal server error
                    code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                    }

                httpResponse.setStatus(code);
                rawOutputNeeded = true; 
                }
            }
        catch (Throwable ex)
            {
            // Any failure while handling the error, such as a missing zone or a failing handler,
            // falls back to raw output.
            System.out.println("servlet:bridge: "+ex.toString());
            ex.printStackTrace();                
            rawOutputNeeded = true;                
            }
        finally
            {
            if (rawOutputNeeded)
                {
                // Writes the original exception's XML as text/xml with an Expires of 0. Errors
                // here are swallowed, since this is the last fallback and the response may already
                // be committed.
                try
                    {
                    NetKernelExceptionAspect nkep = (NetKernelExceptionAspect)response.getAspect(NetKernelExceptionAspect.class);
                    httpResponse.setContentType("text/xml");
                    httpResponse.setDateHeader("Expires", 0);
                    OutputStream os = httpResponse.getOutputStream();
                    nkep.write(os);
                    os.flush();
                    }
                catch (Throwable ex)
                    {
                    }
                }
            }
        }
    
    /*
    * Process the non cookie parts of the aggregate
    */
    private void processResponseCode(IAspectResponseCode aResponseCode, HttpServletResponse httpResponse) throws IOException
        {
        // Headers are applied from last to first. Because setHeader replaces any earlier value,
        // the first entry for a repeated name is the one that stays. For example, X=a followed by
        // X=b leaves X=a.
        PairList headers = aResponseCode.getHeaders();
        for (int j = headers.size() - 1; j >= 0; j--)
            {
            String name = (String)headers.getValue1(j);
            String value = (String)headers.getValue2(j);                    
            httpResponse.setHeader(name, value);
            }
            
      //DO THE CODE LAST
        if (aResponseCode.getReason() != null)
            {
            // The status is applied after the headers because the servlet API's sendError commits
            // the response, and headers set after that are ignored. A reason selects sendError;
            // without one, only the status is set and the body is still written.
            httpResponse.sendError(aResponseCode.getCode(), aResponseCode.getReason());
            }
        else
            {
            httpResponse.setStatus(aResponseCode.getCode());
            }
        }
    
    /**
     * Writes a successful result to the servlet response. If the result is multipart, cookie parts
     * are added to the reply and response-code parts set headers and status; other parts are
     * ignored. The primary representation's body, expiry and mime type are then written.
     */
    private void outputOk(URRequest aRequest, IURRepresentation response, HttpServletResponse httpResponse) throws IOException, NetKernelException
        {
        boolean writeStream = true;
          
        if (response.hasAspect(IAspectMultipart.class))
            {
            IAspectMultipart mp = (IAspectMultipart)response.getAspect(IAspectMultipart.class);
            IURRepresentation[] parts = mp.getParts();
               
            for (int i = 0; i < parts.length; i++)
                {
                if (parts[i].hasAspect(IAspectCookie.class))
                    {
                    IAspectCookie cp = (IAspectCookie)parts[i].getAspect(IAspectCookie.class);
                    httpResponse.addCookie(cp.getCookie());
                    }
                else if (parts[i].hasAspect(IAspectResponseCode.class))
                    {
                    processResponseCode((IAspectResponseCode)parts[i].getAspect(IAspectResponseCode.class), httpResponse);
                    }
                }
            }
        
        if (writeStream)
            {
            // The Expires header uses the result's pessimistic expiry time, so caching follows the
            // NetKernel metadata.
            long expires = response.getMeta().getPessimisticExpiryTime();
            httpResponse.setDateHeader("Expires", expires);
            
            String mimeType = response.getMeta().getMimeType();
            if (mimeType != null)
                {
                // Only text/html gets an explicit UTF-8 charset; other mime types are passed
                // through as they are.
                if (mimeType.equals("text/html")) //TODO: review this back to servlet container
                    mimeType += ";charset=UTF-8";
                
                httpResponse.setContentType(mimeType);
                }
            
            if (response.hasAspect(IAspectReadableBinaryStream.class))
                {
                //get a stream
                IAspectReadableBinaryStream rbs = (IAspectReadableBinaryStream)response.getAspect(IAspectReadableBinaryStream.class);
                // A negative length means unknown, and no Content-Length is set in that case.
                int length = rbs.getContentLength();
                if (length >= 0)
                    {
                    httpResponse.setIntHeader("Content-Length", length);
                    }
                InputStream is = rbs.getInputStream();
                Utils.pipe(is,httpResponse.getOutputStream());
                }
            else
                {
                // Without a readable stream, the whole body is written into memory first and then
                // copied to the servlet output in one write.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
                IAspectBinaryStream pbs = (IAspectBinaryStream)response.getAspect(IAspectBinaryStream.class);
                pbs.write(baos);
                baos.flush();
                OutputStream os = httpResponse.getOutputStream();
                os.write(baos.toByteArray());
                os.flush();
                }
            
            }
        }

    /**
     * Handles a request in a SOAP-mode zone. A WSDL or DOC query string is routed to the WSDL or
     * documentation service. Otherwise the message is sent to service:wsSOAPServer with endpoint,
     * action, message and config arguments. Client errors produce a SOAP Client or Sender fault,
     * and NetKernel or IO errors a SOAP server fault; both paths complete the original request
     * directly. Any other exception escapes to requestAsync.
     */
    private void SOAPMode(URRequest aRequest, HttpServletRequest aHttpRequest, HttpServletResponse aHttpResponse) throws Throwable
        {
        //TODO WSDL parts
                
        boolean SOAP11 = aHttpRequest.getHeader("SOAPAction") != null;

        try
            {
            try
                {
                // The full request URL is passed on as the endpoint, with no parsing, so generated
                // WSDL and WS-A addressing see the address the client used.
                String endpoint = aHttpRequest.getRequestURL().toString();
                String query = aHttpRequest.getQueryString();
                
                URRequest request = null;
                
                //WSDL/docs pass through
                if (query != null)
                    {
                    // WSDL must be the whole query string, while documentation only needs a DOC
                    // prefix.
                    boolean iswsdl = query.equals("WSDL");
                    boolean isdoc = query.startsWith("DOC");
                        
                    if (iswsdl || isdoc)
                        {
                        String service;
                        
                        if (iswsdl)
                            {
                            service = "service:wsdlGenerator";
                            }
                        else
                            {
                            service = "service:wsDocumentation";
                            // Anything from the first + in the query is appended to the
                            // documentation service URI. For DOC+op=x the service becomes
                            // service:wsDocumentation+op=x.
                            int idx = query.indexOf('+');
                            if (idx > 0)
                                service += query.substring(idx);
                            }
                        
                        CompoundURIdentifier curi = new CompoundURIdentifier(new URIdentifier(service));
                        curi.addArg("endpoint",endpoint);
                        request = new URRequest(curi.toURI(),
                                                this,
                                                aRequest.getSession(),
                                                getModule(),
                                                URRequest.RQT_SOURCE,
                                                null,
                                                aRequest,
                                                IURAspect.class);
                        }
                    else
                        {
                        // A plain Exception is caught neither by the inner nor by the outer
                        // handlers here, so it leaves this method and reaches requestAsync, which
                        // reports it as an asynchronous exception.
                        throw new Exception("Query not supported");
                        }
                    }
                else
                    {            
                    // soap server mode
                
                    /*
                     * SOAP v1.1 defined the action in an HTTP header, called SOAPAction. The action applies only to HTTP traffic and 
                     * is not duplicated in the SOAP message itself. If the action is empty, it should be specified as: SOAPAction: 
                     */
                    String action = aHttpRequest.getHeader("SOAPAction");
                    // A SOAP 1.1 action value may arrive wrapped in quotes, for example "doIt",
                    // and is passed on as doIt.
                    if (action != null)
                        //quotes in action value must be removed
                        action = action.replace("\"", "");
        
                    String method = aHttpRequest.getMethod();
        
                    boolean methodGET = false;
                    
                    if (method.equals("GET"))
                        methodGET = true;
                    
                    //Extract action from payload - special SOAP 1.2.
                    // For soap v1.2:=> application/soap+xml;action="anaction"


                    //SOAP 1.1 only supports POST - use that as the litmus test here
                    if (methodGET && action != null)
                        throw new SOAPModeClientException("SOAP 1.1 does not support HTTP GET verb");
        
                    // Used both to find a SOAP 1.2 action and later as the mime type of the
                    // message argument.
                    String contentType = aHttpRequest.getHeader("Content-Type");
                    
                    if (action == null && contentType != null)
                        {
                        // Reads the action parameter from the content type. For
                        // application/soap+xml;action="doIt";charset=utf-8, the quoted value ends
                        // at the next quote, giving doIt. For an unquoted
                        // action=doIt;charset=utf-8 it ends at the next semicolon; with no
                        // semicolon it runs to the end of the string.
                        int j = contentType.indexOf("action=");
                        if (j > 0)
                            {
                            action = contentType.substring(j+7);
                            boolean quoted = action.startsWith("\"");
                            j = quoted ? action.indexOf("\"", 1) : action.indexOf(";");
                            action = action.substring(quoted ? 1 : 0, j < 0 ? action.length() : j);
                            }
                        }
                    
                    HTTPBridgeZone zone = getZone(aRequest);
                    
                    CompoundURIdentifier curi = new CompoundURIdentifier(new URIdentifier("service:wsSOAPServer"));
                    
                    //echo the full endpoint because it is required for WS-A.
                    curi.addArg("endpoint",endpoint);
                    
                    if (action != null)    
                        curi.addArg("action",action);
        
                    // GET requests carry no message argument; any other method sends the body
                    // under literal:param1.
                    URIdentifier messageURI = URI_PARAM1;
                    
                    if (!methodGET)
                        curi.addArg("message",messageURI.toString());
                    
                    if (zone.getSOAPConfig() != null)
                        curi.addArg("config",zone.getSOAPConfig());
        
                    // The SOAP server is asked for an XML aspect, because outputSOAP parses the
                    // result's envelope to detect faults.
                    request = new URRequest(curi.toURI(),
                                             this,
                                             aRequest.getSession(),
                                             getModule(),
                                             URRequest.RQT_SOURCE,
                                             null,
                                             aRequest,
                                             IXAspect.class);
                    
                    
                    if (!methodGET)
                        {
                        IURMeta meta = new AlwaysExpiredMeta(contentType,0);
                        // The servlet API reports -1 for an unknown length; Math.max keeps the
                        // capacity at zero or more, because ByteArrayOutputStream rejects a
                        // negative capacity.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(Math.min(aHttpRequest.getContentLength(), MAX_PARAMETER_SIZE), 0));
                        Utils.pipe(aHttpRequest.getInputStream(),baos);
                        IURAspect aspect = new ByteArrayAspect(baos);
                        IURRepresentation message = new MonoRepresentationImpl(meta,aspect);
                        request.addArg(messageURI,message);
                        }
                    }    
                getScheduler().requestAsync(request);
                }
            catch (NetKernelException nke)
                {
                // NetKernel and IO failures while building or dispatching become server faults,
                // keeping only their message.
                throw new SOAPModeServerException(nke.getMessage());
                }
            catch (IOException e)
                {
                throw new SOAPModeServerException(e.getMessage());
                }
            }
        catch (SOAPModeClientException e)
            {
            try
                {
                // The client fault is built as SOAP 1.1 with a Client code or SOAP 1.2 with a
                // Sender code, depending on the SOAPAction header, with the exception message as
                // its text.
                StringBuffer sb = new StringBuffer(1024);
                if (SOAP11)
                    {
                    sb.append("<env:Envelope   xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">");
                    sb.append("  <env:Body> <env:Fault>");
                    sb.append("<faultcode>env:Client</faultcode>");
                    sb.append("<faultstring>"+e.getMessage()+"</faultstring>");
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
                    sb.append("<env:Text>"+e.getMessage()+"</env:Text>");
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
            // No sub-request was dispatched, so the original request is completed here, with a
            // fixed cost of 8.
            issueVoidResponse(aRequest, 8);
            }
        catch (SOAPModeServerException e)
            {
            issueSOAPServerFault(aHttpResponse, SOAP11, e.getMessage());
            issueVoidResponse(aRequest, 8);
            }
        }
    
   /**
    * Writes a SOAP-mode result. The content type is chosen first: text/xml for SOAP 1.1 or WSDL,
    * text/html for documentation, and application/soap+xml otherwise. For real SOAP messages the
    * envelope is parsed, and status 500 is set when its Body contains a Fault. The result bytes
    * are then streamed, converted to a binary stream first if needed. Any exception becomes a SOAP
    * server fault.
    */
   private void outputSOAP(URRequest aRequest, IURRepresentation aResponse, HttpServletRequest aHttpRequest, HttpServletResponse aHttpResponse)
       {
       boolean SOAP11 = aHttpRequest.getHeader("SOAPAction") != null;
       
       String query = aHttpRequest.getQueryString();       
       boolean wsdlflag = query != null && aHttpRequest.getQueryString().equals("WSDL");
       boolean docflag  = query != null && aHttpRequest.getQueryString().startsWith("DOC");
       
       //wsdl sets content type
       if (SOAP11 || wsdlflag)
           aHttpResponse.setContentType("text/xml");
       else if (docflag)
           aHttpResponse.setContentType("text/html");
       else
           aHttpResponse.setContentType("application/soap+xml");
       
       try
           {
           if (!wsdlflag && !docflag)
               {
               //if fault in mid-flow then set Fault status in HTTP header
               //NOTE: this would be better done by hooking send of message
               //for now this approach will do.
 
               IXAspect xa = (IXAspect)aResponse.getAspect(IXAspect.class);
               DOMXDA dx = new DOMXDA(xa.getReadOnlyDocument(),false);
               
               String envPrefix = null;
               if (SOAP11)
                   envPrefix = dx.getPrefix("http://schemas.xmlsoap.org/soap/envelope/");
               else
                   envPrefix = dx.getPrefix("http://www.w3.org/2003/05/soap-envelope");

               // The detected envelope prefix is placed directly before each element name to build
               // the Envelope/Body/Fault path. No prefix found means no fault check, and the
               // status stays unchanged.
               if (envPrefix != null && dx.isTrue("/"+envPrefix+"Envelope/"+envPrefix+"Body/"+envPrefix+"Fault"))
                   {
                   aHttpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                   }
               }
           
           //Don't use send_error here as the content of the stream is what we're after
           //no secret HTML pages please
           OutputStream os = aHttpResponse.getOutputStream();
           
           if (aResponse.hasAspect(IAspectReadableBinaryStream.class))
            {
            IAspectReadableBinaryStream bsaspect = (IAspectReadableBinaryStream)aResponse.getAspect(IAspectReadableBinaryStream.class);
            
            // The length comes from the stream aspect and is set before writing, since the body is
            // written straight to the output.
            aHttpResponse.setContentLength(bsaspect.getContentLength());
            
            bsaspect.write(os);
            }
           else
            {
            IAspectBinaryStream bsaspect = null;
            if (!aResponse.hasAspect(IAspectBinaryStream.class))
                {
                // Results without a binary stream aspect are converted through transrepresent so
                // they can be written as bytes.
                bsaspect = (IAspectBinaryStream)transrepresent(aRequest.getURI(), aResponse,
                        IAspectBinaryStream.class, aRequest).getAspect(IAspectBinaryStream.class);
                }
            else
                {
                bsaspect = (IAspectBinaryStream)aResponse.getAspect(IAspectBinaryStream.class);
                }
              
            //Should add check on outlying stream I guess...
            //Need also to check what brims out, because
            //if we're talking SOAPv1.1 then it should be
            //    <soap:Fault>
            //       <faultcode>soap:Client</faultcode>
            //       <faultstring>An error occured</faultstring> 
            //       <detail>
            //          <errorData xmlns="http://tempuri.org/">myexception.jsp
            //          </errorData>
            //       </detail> 
            // </soap:Fault>
            //and if it's SOAPv1.2 then it should be
            //<env:Fault>   <env:Code><env:Value>env:Sender</env:Value> 
            //              <env:Subcode><env:Value>rpc:BadArguments</env:Value>
            //              </env:Subcode>
            //     </env:Code>
            //    <env:Reason><env:Text xml:lang="en">Processing error</env:Text></env:Reason>
            //    <env:Detail><m:MaxTime m:op="add">P5M</m:MaxTime>
            //               </env:Detail>
            // </env:Fault>
            // 
            
            bsaspect.write(os);
            }
           
           os.flush();
           }
       catch (Exception e)
           {
           e.printStackTrace();
           //legacy error handling is not valid in SOAP
           issueSOAPServerFault(aHttpResponse, SOAP11, e.toString());
           }
       }
   
   /**
    * Writes a SOAP server fault: SOAP 1.1 with a Server code and the message in detail, or SOAP
    * 1.2 with a Receiver code and the message as reason text. The text is encoded as UTF-8, and
    * Content-Length is taken from the byte count, not the character count. IO errors are printed
    * and not rethrown.
    */
   private void issueSOAPServerFault(HttpServletResponse aHttpResponse, boolean SOAP11, String message)
       {
       try
           {
           StringBuffer sb = new StringBuffer(1024);
           if (SOAP11)
               {
               sb.append("<env:Envelope   xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">");
               sb.append("  <env:Body> <env:Fault>");
               sb.append("<faultcode>env:Server</faultcode>");
               sb.append("<faultstring>NetKernelException</faultstring>");
               sb.append("<detail>"+message+"</detail>");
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
               sb.append("<env:Text>"+message+"</env:Text>");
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
    * Raised in SOAPMode for errors the client caused; caught there and answered with a Client or
    * Sender fault.
    */
   class SOAPModeClientException extends Exception
       {
       public SOAPModeClientException(String aMessage)
           {
           super(aMessage);
           }
       };
   
   /**
    * Wraps NetKernel and IO failures in SOAPMode; caught there and answered with a server fault.
    */
   class SOAPModeServerException extends Exception
       {
       public SOAPModeServerException(String aMessage)
           {
           super(aMessage);
           }
       };
   
	}
