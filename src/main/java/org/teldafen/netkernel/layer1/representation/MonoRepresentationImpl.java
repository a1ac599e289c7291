/*
 * Wraps a meta and at most one aspect in a URRepresentation.
 */
package org.teldafen.netkernel.layer1.representation;

import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURMeta;
import com.ten60.netkernel.urii.URRepresentation;

/** A representation with a single aspect; a null aspect gives one with none */
public class MonoRepresentationImpl extends URRepresentation {
	public MonoRepresentationImpl(IURMeta aMeta, IURAspect aAspect) {
		// A null aspect becomes an empty array, not an array holding null.
		super(aMeta, aAspect == null ? new IURAspect[0] : new IURAspect[] { aAspect });
	}
}
