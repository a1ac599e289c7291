// Stand-in for the host kernel: the empty result that releases a request.
package com.ten60.netkernel.urii.aspect;

import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urii.URMeta;
import com.ten60.netkernel.urii.URRepresentation;

/** An aspect with no content */
public class VoidAspect implements IURAspect {
	/** an empty representation that records the cost of the work it ends */
	public static IURRepresentation create(int aCost) {
		return new URRepresentation(new URMeta(null, 0, aCost, 0), new IURAspect[] { new VoidAspect() });
	}
}
