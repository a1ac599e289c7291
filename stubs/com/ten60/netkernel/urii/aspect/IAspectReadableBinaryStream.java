// Stand-in for the host kernel: a binary stream that can also be read.
package com.ten60.netkernel.urii.aspect;

import java.io.IOException;
import java.io.InputStream;

/** Content that can be read as bytes */
public interface IAspectReadableBinaryStream extends IAspectBinaryStream {
	/** the length in bytes, or -1 when unknown */
	public int getContentLength();
	public InputStream getInputStream() throws IOException;
}
