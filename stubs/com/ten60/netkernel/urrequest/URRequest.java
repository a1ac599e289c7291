// Stand-in for the host kernel: a request for a URI, with the arguments attached to it.
package com.ten60.netkernel.urrequest;

import com.ten60.netkernel.urii.IURAccessor;
import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urii.URIdentifier;

import java.util.HashMap;

/** A kernel request */
public class URRequest {
	/** the type of a request that sources a resource */
	public static final int RQT_SOURCE = 1;

	private URIdentifier mURI;
	private IURAccessor mRequestor;
	private Object mSession;
	private Object mModule;
	private int mType;
	private Object mArgument;
	private URRequest mParent;
	private Class mAspectClass;
	private HashMap mArgs = new HashMap();

	public URRequest(URIdentifier aURI, IURAccessor aRequestor, Object aSession, Object aModule, int aType, Object aArgument, URRequest aParent, Class aAspectClass) {
		mURI = aURI;
		mRequestor = aRequestor;
		mSession = aSession;
		mModule = aModule;
		mType = aType;
		mArgument = aArgument;
		mParent = aParent;
		mAspectClass = aAspectClass;
	}
	public URIdentifier getURI() {
		return mURI;
	}
	public IURAccessor getRequestor() {
		return mRequestor;
	}
	public Object getSession() {
		return mSession;
	}
	public Object getModule() {
		return mModule;
	}
	public int getType() {
		return mType;
	}
	public Object getArgument() {
		return mArgument;
	}
	public URRequest getParent() {
		return mParent;
	}
	public Class getAspectClass() {
		return mAspectClass;
	}
	public void addArg(URIdentifier aURI, IURRepresentation aRepresentation) {
		mArgs.put(aURI, aRepresentation);
	}
	/** an argument attached to this request or, failing that, to one of its parents */
	public IURRepresentation getArg(URIdentifier aURI) {
		IURRepresentation result = (IURRepresentation) mArgs.get(aURI);
		if (result == null && mParent != null) {
			result = mParent.getArg(aURI);
		}
		return result;
	}
}
