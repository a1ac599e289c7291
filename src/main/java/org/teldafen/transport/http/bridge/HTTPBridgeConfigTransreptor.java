/*
 * Lets the scheduler turn any binary-stream representation into one carrying
 * IAspectHTTPBridgeConfig. supports accepts only that target. transrepresent buffers the bytes,
 * parses them namespace-aware and builds the zones.
 */
package org.teldafen.transport.http.bridge;

import com.ten60.netkernel.scheduler.ITransreptor;
import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urii.aspect.IAspectBinaryStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.teldafen.netkernel.layer1.meta.DependencyMeta;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;
import org.teldafen.netkernel.xml.representation.DOMXAspect;
import org.teldafen.transport.http.aspect.IAspectHTTPBridgeConfig;

/** Reads the bridge config XML into IAspectHTTPBridgeConfig */
public class HTTPBridgeConfigTransreptor implements ITransreptor {
	public boolean supports(IURRepresentation aFrom, Class aTo) {
		// aTo is compared by identity, so a request for a supertype such as IURAspect is not
		// served here.
		return aTo == IAspectHTTPBridgeConfig.class && aFrom.hasAspect(IAspectBinaryStream.class);
	}
	public IURRepresentation transrepresent(IURRepresentation aFrom, Class aTo) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		((IAspectBinaryStream) aFrom.getAspect(IAspectBinaryStream.class)).write(baos);
		HTTPBridgeConfig config = new HTTPBridgeConfig(DOMXAspect.parse(new ByteArrayInputStream(baos.toByteArray())));
		// The result takes its mime type and expiry from the source XML, so it goes stale with it,
		// and its cost is 1.
		return new MonoRepresentationImpl(new DependencyMeta(aFrom, 1), config);
	}
}
