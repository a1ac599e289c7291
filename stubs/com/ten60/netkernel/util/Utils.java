// Stand-in for the host kernel: stream helpers.
package com.ten60.netkernel.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Utilities */
public class Utils {
	/** copies the input to its end into the output, then closes the input */
	public static void pipe(InputStream aIn, OutputStream aOut) throws IOException {
		try {
			aIn.transferTo(aOut);
			aOut.flush();
		}
		finally {
			aIn.close();
		}
	}
}
