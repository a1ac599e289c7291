/*
 * Declares the aspect through which a representation exposes an array of part representations.
 */
package org.teldafen.netkernel.layer1.representation;

import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURRepresentation;

/** Aspect holding several part representations */
public interface IAspectMultipart extends IURAspect {
	public IURRepresentation[] getParts();
}
