/*
 * Runnable that passes path, plus the owner's activity, extra label, extra hint and header mode,
 * to FolderListCommon.start2.
 */
package app.ui;

public final class DeferredActionTask implements Runnable {

	public final FolderListCommon owner;
	public final String path;
	public final int mode;

	public DeferredActionTask(FolderListCommon owner, String path, int aMode) {
		this.mode = aMode;
		this.owner = owner;
		this.path = path;
	}
	
	@Override
	public void run() {
		// Both branches make the same call, so mode does not change the result.
		switch (mode) {
		case 0:
			FolderListCommon owner = this.owner;
			FolderListCommon.start2(owner, owner.activity, path, owner.extraLabel, owner.extraHint, owner.headerMode);
			break;

		default:
			owner = this.owner;
			FolderListCommon.start2(owner, owner.activity, path, owner.extraLabel, owner.extraHint, owner.headerMode);
			break;
		}
	}
}
