// Stand-in for the host kernel: a failure as a representation, written as XML.
package com.ten60.netkernel.urii.aspect;

import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urii.URMeta;
import com.ten60.netkernel.urii.URRepresentation;
import com.ten60.netkernel.util.IXMLException;
import com.ten60.netkernel.util.NetKernelError;
import com.ten60.netkernel.util.NetKernelException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Aspect holding a kernel exception */
public class NetKernelExceptionAspect implements IAspectBinaryStream {
	private IXMLException mException;

	private NetKernelExceptionAspect(IXMLException aException) {
		mException = aException;
	}
	public static IURRepresentation create(NetKernelException aException) {
		return create((IXMLException) aException);
	}
	public static IURRepresentation create(NetKernelError aError) {
		return create((IXMLException) aError);
	}
	private static IURRepresentation create(IXMLException aException) {
		return new URRepresentation(new URMeta("text/xml", 0, 0, 0), new IURAspect[] { new NetKernelExceptionAspect(aException) });
	}
	public IXMLException getXMLException() {
		return mException;
	}
	public void write(OutputStream aStream) throws IOException {
		aStream.write(mException.toString().getBytes(StandardCharsets.UTF_8));
		aStream.flush();
	}
}
