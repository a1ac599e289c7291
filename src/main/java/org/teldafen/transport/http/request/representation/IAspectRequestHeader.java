package org.teldafen.transport.http.request.representation;

import com.ten60.netkernel.urii.IURAspect;

import java.util.Enumeration;

/** Aspect which provides network request properties */
public interface IAspectRequestHeader extends IURAspect {
	/** get available header names */
	public Enumeration getHeaderNames();
	/** get multiple values for a header name */
	public Enumeration getValues(String aKey);
	/** get the remote host's name */
	public String getRemoteHost();
	/** get the remote host's IP address */
	public String getRemoteAddr();
	/** get the full request URL */
	public String getRequestURL();
	/** get the query part of the requested URI */
	public String getRequestQuery();
}
