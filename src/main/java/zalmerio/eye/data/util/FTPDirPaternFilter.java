/*
 * Applies the directory pattern check to FTP listings, using the entry name in place of a local
 * path.
 */
package zalmerio.eye.data.util;

import org.apache.commons.net.ftp.FTPFile;

public class FTPDirPaternFilter extends DirPaternFilter{

	public FTPDirPaternFilter(NameExpression exp) {
		super(exp);
	}
	
	public FTPDirPaternFilter() {
		
	}

    
    public boolean accept(FTPFile file) {
    	
    	if(file==null)
			return false;
		
		if(!file.isDirectory())
			return false;
	
		if(expCheck==null)
			return true;
		
		
		// Forward slashes become backslashes before matching, so "a/b" is checked as "a\b".
		return expCheck.acceptDirForDepth(file.getName().replaceAll("/", "\\\\"));
    }
}
