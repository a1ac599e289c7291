// Stand-in for the host kernel: a representation holding a meta and its aspects.
package com.ten60.netkernel.urii;

/** Representation over a fixed list of aspects */
public class URRepresentation implements IURRepresentation {
	private IURMeta mMeta;
	private IURAspect[] mAspects;

	public URRepresentation(IURMeta aMeta, IURAspect[] aAspects) {
		mMeta = aMeta;
		mAspects = aAspects;
	}
	public IURMeta getMeta() {
		return mMeta;
	}
	public boolean hasAspect(Class aAspectClass) {
		return getAspect(aAspectClass) != null;
	}
	public IURAspect getAspect(Class aAspectClass) {
		for (int i = 0; i < mAspects.length; i++) {
			if (aAspectClass.isInstance(mAspects[i])) {
				return mAspects[i];
			}
		}
		return null;
	}
}
