// Stand-in for the host kernel: converts a representation into one with another aspect.
package com.ten60.netkernel.scheduler;

import com.ten60.netkernel.urii.IURRepresentation;

/** A converter between aspects */
public interface ITransreptor {
	/** true when this transreptor can give the aspect class from the representation */
	public boolean supports(IURRepresentation aFrom, Class aTo);
	public IURRepresentation transrepresent(IURRepresentation aFrom, Class aTo) throws Exception;
}
