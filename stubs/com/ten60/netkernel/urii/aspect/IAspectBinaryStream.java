// Stand-in for the host kernel: an aspect that writes its content as bytes.
package com.ten60.netkernel.urii.aspect;

import com.ten60.netkernel.urii.IURAspect;

import java.io.IOException;
import java.io.OutputStream;

/** Content that can be written as bytes */
public interface IAspectBinaryStream extends IURAspect {
	public void write(OutputStream aStream) throws IOException;
}
