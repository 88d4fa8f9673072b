package zalmerio.eye.util;

import java.util.Vector;

/**
 * 
 * This class is an utility class for find a directory path.
 * 
 */
public class ResourceFinder {
	// For saving dirs' paths
	private Vector paths = new Vector(20);

	// The root dir name
	private String rootDirName = null;

	// The full root path of the root dir
	private String fullRootDir = null;

	/**
	 * You can get the root dir's full name from this method
	 * 
	 * @return the root dir full path dir name
	 */
	public String getRootPath() {
		return fullRootDir;
	}

	/**
	 * For testing the class
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		ResourceFinder r = new ResourceFinder(null);
		System.out.println(r.getRootPath());
	}

	/**
	 * This method sets the full path of the root dir in the field fullRootDir
	 */
	private void setRootPath() {
		// Walks dir looking for rootDirName as a whole path component. A match counts only at the
		// start or right after a separator, and only if followed by a separator or the end of dir.
		// For dir "/home/app/bin" and root "app" the result is "/home/app/" plus the separator.
		int index = 0;
		int iter = 0;
		String t = "";
		String dir = System.getProperty("user.dir");
		if (rootDirName == null || rootDirName.trim().equals("")) {
			rootDirName = "";
			fullRootDir = dir + System.getProperty("file.separator");
			return;
		}
		do {
			index = dir.indexOf(rootDirName, iter);
			iter = index + 1;
			// No further occurrence, so the working directory itself becomes the root. A root name
			// that does not appear in user.dir silently yields user.dir.
			if (index < 0) {
				fullRootDir = dir + System.getProperty("file.separator");
				return;
			} else if (index >= 0) {
				t = "";
				if (index > 0) {
					t = dir.substring(index - 1, index);
				}
				if ((index == 0)
						|| (t.equals(System.getProperty("file.separator"))
								|| t.equals("\\") || t.equals("/"))) {
					index += rootDirName.length();
					t = dir.substring(0, index);
					// A match that is only a prefix of a longer component, like "app" inside
					// "apps", returns user.dir at once. Later occurrences are never tried.
					if (dir.length() > t.length()) {
						String s = dir.substring(t.length(), t.length() + 1);
						if (!s.equals(System.getProperty("file.separator"))
								&& !s.equals("\\") && !s.equals("/")) {
							fullRootDir = dir
									+ System.getProperty("file.separator");
							return;
						} else {
							fullRootDir = t
									+ System.getProperty("file.separator");
							return;
						}
					} else {
						fullRootDir = dir + System.getProperty("file.separator");
						return;
					}
				}
			}
		} while (true);
	}

	/**
	 * The constructor
	 * 
	 * @param _rootDirName
	 *            the name of the root dir
	 */
	public ResourceFinder(String _rootDirName) {
		// Null becomes empty, which later makes setRootPath return user.dir plus a separator.
		if (_rootDirName == null) {
			rootDirName = "";
		} else {
			rootDirName = _rootDirName;
		}
		// Strips one leading and one trailing slash so the name matches a path component. A lone
		// "/" is kept because of the length check.
		if ((rootDirName.startsWith("\\") || rootDirName.startsWith("/") || rootDirName
				.startsWith(System.getProperty("file.separator")))
				&& rootDirName.length() > 1) {
			rootDirName = rootDirName.substring(1, rootDirName.length());
		}
		if ((rootDirName.endsWith("\\") || rootDirName.endsWith("/") || rootDirName
				.endsWith(System.getProperty("file.separator")))
				&& rootDirName.length() > 1) {
			rootDirName = rootDirName.substring(0, rootDirName.length() - 1);
		}
		setRootPath();
	}
}
