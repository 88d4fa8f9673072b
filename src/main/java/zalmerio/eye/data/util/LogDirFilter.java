/*
 * Accepts a path when its depth equals the pattern's depth, where depth is the count of "/" and
 * "\" characters. One trailing separator on the path is not counted.
 */
package zalmerio.eye.data.util;

import org.apache.commons.lang3.StringUtils;

import zalmerio.eye.util.AcceptFilter;

public class LogDirFilter implements AcceptFilter {

	public boolean accept(String path, SubPatternParser subPatternParser) {
		String logDirPath = subPatternParser.getPatternString();
		int logDirPathFolderPos = StringUtils.countMatches(logDirPath, "/") + StringUtils.countMatches(logDirPath, "\\");
		
		int pathFolderPos = StringUtils.countMatches(path, "/") + StringUtils.countMatches(path, "\\");
		// For example, "a/b/" counts 2, less 1 gives 1, the same as "a/b". The pattern string gets
		// no such adjustment.
		if (path.endsWith("/") || path.endsWith("\\")) {
			pathFolderPos = pathFolderPos - 1;
		}
		
		if(logDirPathFolderPos == pathFolderPos) {
			return true;
		}
		
		return false;
	}

}
