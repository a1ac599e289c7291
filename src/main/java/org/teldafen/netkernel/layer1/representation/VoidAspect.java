/*
 * Supplies an aspect with no content and a factory for a representation that carries only it,
 * under an always-expired meta with no mime type and zero cost.
 */
package org.teldafen.netkernel.layer1.representation;

import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURRepresentation;

import org.teldafen.netkernel.layer1.meta.AlwaysExpiredMeta;

/** An aspect with no content */
public class VoidAspect implements IURAspect {
	/** an empty representation */
	public static IURRepresentation create() {
		return new MonoRepresentationImpl(new AlwaysExpiredMeta(null, 0), new VoidAspect());
	}
}
