package org.teldafen.transport.http.request.representation;

import com.ten60.netkernel.urii.IURAspect;

/** Aspect which provides a redirect request's target */
public interface IAspectRedirectRequest extends IURAspect {
	/** get the request uri */
	public String getURI();
}
