/*
 * Runs a subclass's source method for each request. requestAsync parses the request URI, checks
 * the arguments declared as required, passes a new XAHelper to source, and reports the result or
 * the failure to the scheduler.
 */
package org.teldafen.netkernel.xml.xahelper;

import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urii.aspect.NetKernelExceptionAspect;
import com.ten60.netkernel.urrequest.URRequest;
import com.ten60.netkernel.urrequest.URResult;
import com.ten60.netkernel.util.NetKernelException;

import java.util.ArrayList;

import org.teldafen.netkernel.layer1.accessor.AccessorImpl;
import org.teldafen.netkernel.layer1.meta.ActiveAccessorMeta;
import org.teldafen.netkernel.layer1.util.CompoundURIdentifier;

/** Base of accessors that source a result from the arguments they declare */
public abstract class XAccessor extends AccessorImpl {
	private ArrayList mRequired = new ArrayList();
	private boolean mThreadSafe;

	public XAccessor() {
		// Every XAccessor is described with cost 4 and as not thread-safe.
		super(new ActiveAccessorMeta(4, false));
	}
	/**
	 * Declares an argument of the request's compound URI. A required one that the request lacks
	 * fails it. The last flag is kept for the declaration's form and has no effect here.
	 */
	protected void declareArgument(String aName, boolean aRequired, boolean aFlag) {
		if (aRequired) {
			mRequired.add(aName);
		}
	}
	protected void declareThreadSafe() {
		mThreadSafe = true;
	}

	/** the result of the request, computed from its arguments */
	protected abstract IURRepresentation source(XAHelper aHelper) throws Throwable;

	/** runs source and answers the kernel with its result, or with the exception it throws */
	public void requestAsync(URRequest aRequest) {
		try {
			CompoundURIdentifier uri = new CompoundURIdentifier(aRequest.getURI());
			// Only a missing name fails; a name given with an empty value counts as present,
			// because get returns null only when the name is absent.
			for (int i = 0; i < mRequired.size(); i++) {
				if (uri.get((String) mRequired.get(i)) == null) {
					throw new NetKernelException("Missing required argument [" + mRequired.get(i) + "]");
				}
			}
			IURRepresentation result = source(new XAHelper(this, aRequest, uri));
			getScheduler().receiveAsyncResult(new URResult(aRequest, result));
		}
		catch (Throwable e) {
			// The message names the concrete subclass by its fully qualified name.
			NetKernelException nke = new NetKernelException("Error in " + getClass().getName());
			nke.addCause(e);
			getScheduler().receiveAsyncException(new URResult(aRequest, NetKernelExceptionAspect.create(nke)));
		}
	}
}
