/*
 * Keeps the container the kernel sets on an accessor and issues requests through the Scheduler
 * component found in it. Subclasses implement requestAsync. getResource builds a source
 * sub-request that carries the caller's session and names this accessor as requestor, and
 * transrepresent passes conversion to the scheduler. setContainer must run before getScheduler,
 * getResource or transrepresent, because each of them reads the container.
 */
package org.teldafen.netkernel.layer1.accessor;

import com.ten60.netkernel.container.Container;
import com.ten60.netkernel.scheduler.Scheduler;
import com.ten60.netkernel.urii.IURAccessor;
import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urii.URIdentifier;
import com.ten60.netkernel.urrequest.URRequest;
import com.ten60.netkernel.urrequest.URResult;
import com.ten60.netkernel.util.NetKernelException;

import org.teldafen.netkernel.layer1.meta.ActiveAccessorMeta;

/** Base of the accessors: the kernel hands it its container, from which it issues requests */
public abstract class AccessorImpl implements IURAccessor {
	private ActiveAccessorMeta mMeta;
	private Container mContainer;

	public AccessorImpl(ActiveAccessorMeta aMeta) {
		mMeta = aMeta;
	}
	public void setContainer(Container aContainer) {
		mContainer = aContainer;
	}
	public Container getContainer() {
		return mContainer;
	}
	public Scheduler getScheduler() {
		// Looked up again on every call rather than cached; with no container set this throws
		// NullPointerException.
		return (Scheduler) mContainer.getComponent(Scheduler.URI);
	}
	/** the module the accessor is mapped in: the container here */
	public Object getModule() {
		return mContainer;
	}

	public abstract void requestAsync(URRequest aRequest);

	/** the result of a request issued with requestAsync; an accessor that issues them overrides this */
	public void receiveAsyncResult(URResult aResult) {
	}
	/** the failure of a request issued with requestAsync; an accessor that issues them overrides this */
	public void receiveAsyncException(URResult aResult) {
	}

	/** sources a resource in a sub-request of the given request, with the given aspect */
	public IURRepresentation getResource(URIdentifier aURI, Class aAspectClass, URRequest aRequest) throws NetKernelException {
		// The caller's request supplies the session and is also passed into the new request, and
		// getModule supplies the container as the module.
		URRequest request = new URRequest(aURI, this, aRequest.getSession(), getModule(), URRequest.RQT_SOURCE, null, aRequest, aAspectClass);
		// Blocks until the scheduler answers, then keeps only the result's representation.
		return getScheduler().requestSynch(request).getResource();
	}
	/** converts a representation into one with the given aspect */
	public IURRepresentation transrepresent(URIdentifier aURI, IURRepresentation aRepresentation, Class aAspectClass, URRequest aRequest) throws NetKernelException {
		return getScheduler().transrepresent(aRepresentation, aAspectClass);
	}
}
