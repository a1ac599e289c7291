/*
 * Builds a meta from a mime type, an expiry and a cost, given directly or taken from a source
 * representation's meta, so a derived result goes stale with its source.
 */
package org.teldafen.netkernel.layer1.meta;

import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urii.URMeta;

/** Meta of a representation derived from others: it expires when they do */
public class DependencyMeta extends URMeta {
	/** takes its mime type and expiry from the representation it depends on */
	public DependencyMeta(IURRepresentation aRepresentation, int aCost) {
		this(aRepresentation.getMeta().getMimeType(), aRepresentation.getMeta().getPessimisticExpiryTime(), aCost);
	}
	public DependencyMeta(String aMimeType, long aExpiry, int aCost) {
		super(aMimeType, aExpiry, aCost, 0);
	}
}
