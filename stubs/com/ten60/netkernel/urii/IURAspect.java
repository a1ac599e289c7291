// Stand-in for the host kernel: the marker of every aspect.
package com.ten60.netkernel.urii;

/** One view of a resource's content */
public interface IURAspect {
}
