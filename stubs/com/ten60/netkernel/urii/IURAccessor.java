// Stand-in for the host kernel: what the scheduler calls on an accessor, and on a requestor.
package com.ten60.netkernel.urii;

import com.ten60.netkernel.container.Container;
import com.ten60.netkernel.urrequest.URResult;
import com.ten60.netkernel.urrequest.URRequest;

/** An accessor serving requests, and receiving the results of the requests it issues */
public interface IURAccessor {
	/** called once when the accessor is mapped into a container */
	public void setContainer(Container aContainer);
	public void requestAsync(URRequest aRequest);
	public void receiveAsyncResult(URResult aResult);
	public void receiveAsyncException(URResult aResult);
}
