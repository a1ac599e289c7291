/*
 * Attaches parts to an existing representation without copying it. create wraps the primary in an
 * anonymous representation that answers for the multipart aspect itself and defers the meta and
 * every other aspect to the primary. The list and map forms both lead into the private collection
 * form.
 */
package org.teldafen.netkernel.layer1.representation;

import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURMeta;
import com.ten60.netkernel.urii.IURRepresentation;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Parts carried beside a primary representation */
public class MultiPartAspect implements IAspectMultipart {
	private IURRepresentation[] mParts;

	private MultiPartAspect(Collection aParts) {
		// The collection is copied into an array here, so later changes to the list or map do not
		// reach the parts; for a map the order follows the map's iteration.
		mParts = (IURRepresentation[]) aParts.toArray(new IURRepresentation[aParts.size()]);
	}
	public IURRepresentation[] getParts() {
		return mParts;
	}

	public static IURRepresentation create(IURRepresentation aPrimary, List aParts) {
		// The cast selects the private Collection overload; without it this call would resolve to
		// this method again.
		return create(aPrimary, (Collection) aParts);
	}
	/** the map's values are the parts */
	public static IURRepresentation create(IURRepresentation aPrimary, Map aParts) {
		return create(aPrimary, aParts.values());
	}
	/** a representation with the primary's meta and aspects, and this aspect */
	private static IURRepresentation create(final IURRepresentation aPrimary, Collection aParts) {
		final MultiPartAspect multipart = new MultiPartAspect(aParts);
		return new IURRepresentation() {
			public IURMeta getMeta() {
				return aPrimary.getMeta();
			}
			public boolean hasAspect(Class aAspectClass) {
				// When both could satisfy the class, for example IAspectMultipart or IURAspect,
				// the multipart aspect wins over the primary.
				return aAspectClass.isInstance(multipart) || aPrimary.hasAspect(aAspectClass);
			}
			public IURAspect getAspect(Class aAspectClass) {
				return aAspectClass.isInstance(multipart) ? multipart : aPrimary.getAspect(aAspectClass);
			}
		};
	}
}
