package zalmerio.eye.util;

public class FileSystemUtils {
	/**
	 * Normalize path
	 * If is remote path
	 * - remove last "/" if length > 1 For example: "path/"-->"path"
	 * If is local path
	 * - add last "/" if length == 2 For example: "C:"-->"C:/"
	 *
	 * @param filePath
	 * @param isLocal  boolean
	 * @return normalized path
	 */
	public static String normalizePath(String filePath, boolean isLocal) {
		// Null passes through unchanged.
		if (filePath != null) {
			int length = filePath.length();
			// length > 1 keeps a lone "/" root intact.
			if (!isLocal && length > 1 && filePath.endsWith("/")) {
				filePath = filePath.substring(0, length - 1);
			} else if (isLocal && length == 2 && filePath.endsWith(":")) {
				filePath += "/";
			}
		}

		return filePath;
	}
}
