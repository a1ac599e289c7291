// Stand-in for the host kernel: a request's answer.
package com.ten60.netkernel.urrequest;

import com.ten60.netkernel.urii.IURRepresentation;

/** A request and the representation answering it */
public class URResult {
	private URRequest mRequest;
	private IURRepresentation mResource;

	public URResult(URRequest aRequest, IURRepresentation aResource) {
		mRequest = aRequest;
		mResource = aResource;
	}
	public URRequest getRequest() {
		return mRequest;
	}
	public IURRepresentation getResource() {
		return mResource;
	}
}
