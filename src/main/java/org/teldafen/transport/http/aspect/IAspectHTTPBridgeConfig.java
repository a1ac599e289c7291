/*
 * Declares the aspect through which a representation yields a parsed HTTPBridgeConfig.
 */
package org.teldafen.transport.http.aspect;

import com.ten60.netkernel.urii.IURAspect;

import org.teldafen.transport.http.bridge.HTTPBridgeConfig;

/** Aspect which provides the HTTP bridge's zone config */
public interface IAspectHTTPBridgeConfig extends IURAspect {
	public HTTPBridgeConfig getHTTPBridgeConfig();
}
