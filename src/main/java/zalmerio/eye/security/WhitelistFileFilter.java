/*
 * Accepts a file only if the optional wrapped filter accepts it, its normalized absolute path
 * matches one of the given lower-case patterns, and, when the user has a whitelist of their own,
 * that whitelist allows the path. ResourcesSecurityManager builds it with its pattern list at that
 * moment.
 */
package zalmerio.eye.security;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.site.UserContext;

public class WhitelistFileFilter implements FileFilter{
	private final FileFilter fileFilter;
	/**
	 * Null or empty means no pattern check is made.
	 */
	private final List<Pattern> filesPatternsWhitelist;
	private final UserContext userContext;

	public WhitelistFileFilter(FileFilter fileFilter, List<Pattern> filesPatternsWhitelist, UserContext userContext) {	
		this.fileFilter = fileFilter;
		this.filesPatternsWhitelist = filesPatternsWhitelist;
		this.userContext = userContext;
	}

	@Override
	public boolean accept(File pathname) {
		boolean result = true;
		
		if(fileFilter != null){
			result = this.fileFilter.accept(pathname);
		}
		
		// Parent-directory segments are resolved, so a path cannot climb out of an allowed one.
		String path = pathname.getAbsoluteFile().toPath().normalize().toString();
		if(result && 
			filesPatternsWhitelist != null && 
			filesPatternsWhitelist.size() > 0){
			boolean r = false;
			for(Pattern pattern : filesPatternsWhitelist){
				// The path is lower-cased so it can match the lower-cased patterns.
				Matcher m = pattern.matcher(path.toLowerCase());
				if(m.matches()){
					r = true;
					break;
				}
			}
			result = r;
		}
		
		// The user's own whitelist, when present, decides alone; the checks above only gate
		// whether it is consulted.
		if(result){
			UserSecurity userSecurity = null;

			if (userContext != null) {
				userSecurity = userContext.getUser();
				if (userSecurity != null) {
					boolean hasFilesPatternsWhitelist = userSecurity.hasFilesPatternsWhitelist();
					if (hasFilesPatternsWhitelist) {
						return userSecurity.isHaveFSPathPermission(path);
					}
				}
			}
		}
		
		return result;
	}
}
