package zalmerio.eye;

import java.io.FileFilter;

/**
 * Accepts files modified after a time (less a grace period) that the wrapped filter, if any, also
 * accepts. The same filter as ModuleMemberManager.NewlyModifiedFileFilter, under the name its
 * other callers use.
 */
public class NewlyModifiedFileFilter extends ModuleMemberManager.NewlyModifiedFileFilter {

	public NewlyModifiedFileFilter(FileFilter fileFilter, long lastModified) {
		super(fileFilter, lastModified);
	}

	public NewlyModifiedFileFilter(FileFilter fileFilter, long lastModified, long graceInMillis) {
		super(fileFilter, lastModified, graceInMillis);
	}
}
