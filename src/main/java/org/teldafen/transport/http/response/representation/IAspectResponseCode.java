/*
 * Carries a status code, reason and headers as one aspect; BridgeTest answers with one as an extra
 * part and expects 403 and X-Made back.
 */
package org.teldafen.transport.http.response.representation;

import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.util.PairList;

/** Aspect an application hands in to set the response's status, reason and headers */
public interface IAspectResponseCode extends IURAspect {
	public int getCode();
	/** the reason phrase, or null */
	public String getReason();
	/** header names and values */
	public PairList getHeaders();
}
