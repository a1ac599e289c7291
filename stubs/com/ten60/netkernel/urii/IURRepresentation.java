// Stand-in for the host kernel: a resource's representation, a meta and a set of aspects.
package com.ten60.netkernel.urii;

/** A representation of a resource */
public interface IURRepresentation {
	public IURMeta getMeta();
	/** true when one of the aspects is an instance of the class */
	public boolean hasAspect(Class aAspectClass);
	/** the first aspect that is an instance of the class, or null */
	public IURAspect getAspect(Class aAspectClass);
}
