/*
 * Keeps only the given mime type and cost, and passes fixed zeros for the other two URMeta
 * arguments.
 */
package org.teldafen.netkernel.layer1.meta;

import com.ten60.netkernel.urii.URMeta;

/** Meta of a representation that is expired at once */
public class AlwaysExpiredMeta extends URMeta {
	public AlwaysExpiredMeta(String aMimeType, int aCost) {
		super(aMimeType, 0, aCost, 0);
	}
}
