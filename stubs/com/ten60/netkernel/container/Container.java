// Stand-in for the host kernel: the container that holds the kernel's components.
package com.ten60.netkernel.container;

import com.ten60.netkernel.urii.URIdentifier;

import java.util.HashMap;

/** Components by URI */
public class Container {
	private HashMap mComponents = new HashMap();

	public void addComponent(URIdentifier aURI, Object aComponent) {
		mComponents.put(aURI, aComponent);
	}
	public Object getComponent(URIdentifier aURI) {
		return mComponents.get(aURI);
	}
}
