/*
 * Decides whether a file or a zip entry is accepted as a log. Nulls and directories are rejected
 * first. Next come the optional configuration checks, in this order: size (only when the number
 * filter's value is above -1), date, the exclusion string filter, then the inclusion filter; each
 * runs only if the previous one accepted. Files are then tested against the ignore patterns.
 * Finally, both files and entries must pass the NameExpression.
 */
package zalmerio.eye.data.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import zalmerio.eye.data.log.external.MediaInnerTarFile;

public class LogFileFilter implements FileFilter {

	NameExpression expCheck;
	/**
	 * Every element must be a java.util.regex.Pattern, or accept(File) fails with a
	 * ClassCastException. The set may be null or empty, in which case no name is ignored.
	 */
	Set ignoreSet;
	/**
	 * When null, every configuration check is skipped and only the ignore set and name expression
	 * decide.
	 */
	FileFilterConfiguration fileFilterConfiguration = null;
	
	public LogFileFilter(NameExpression exp) {
		expCheck = exp;
		ignoreSet  = new HashSet();
	}
	
	public LogFileFilter(NameExpression exp, FileFilterConfiguration fileFilterConfiguration) {
		expCheck = exp;
		this.fileFilterConfiguration = fileFilterConfiguration;
		ignoreSet  = new HashSet();
	}

	
	
	public LogFileFilter(NameExpression exp, Set set) {
		expCheck = exp;
		ignoreSet = set;		
	}
	
	public LogFileFilter(NameExpression exp, Set set, FileFilterConfiguration fileFilterConfiguration) {
		expCheck = exp;
		ignoreSet = set;
		this.fileFilterConfiguration = fileFilterConfiguration;
	}
	
	public boolean accept(File file) {
				
		if(file == null) {
			return false;
		}		  
		if(file.isDirectory()) {
			return false;
		}
		
		// The configuration checks use f.getName(), even for a MediaInnerTarFile whose inner name
		// is used below.
		if(fileFilterConfiguration != null && !this.acceptByConfiguration(file)) {
			return false;
		}
		
		String name = null;
		
		if(file instanceof MediaInnerTarFile) {
			name = ((MediaInnerTarFile)file).getInnerFileName();
		}
		else{
			name = file.getName();
		}
		
		if(ignoreSet!= null && ignoreSet.size() > 0 ) {
			Iterator it = ignoreSet.iterator();
			Pattern p;
			while(it.hasNext()) {
				p = (Pattern)it.next();
				// matches() requires the whole name to match the pattern, not just a part of it.
				if(p.matcher(name).matches()) {
					return false;
				}
			}
		}
		return expCheck.accept(name);
		
	}
	
	
	 /**
	  * Zip entries are never checked against the ignore set.
	  */
	 public boolean accept(ZipEntry entry) {			  
			if(entry == null) {
				return false;
			}		  
			if(entry.isDirectory()) {
				return false;
			}
			
			// The string filters get the entry name through this overload.
			if(fileFilterConfiguration != null && !this.acceptByConfiguration(entry.getSize(), entry.getTime(), entry.getName())) {
				return false;
			}
			
			String name = entry.getName();			
			// Turns "dir\a.log" into "dir/a.log" for the expression only; the string filters above
			// saw the unchanged name.
			name = name.replaceAll("\\\\", "/");			
		return expCheck.accept(name);
	}
	 
	 
	 /**
	  * Passes a null file name, so any configured string filter receives null.
	  */
	 public boolean acceptByConfiguration(long length, long lastModified) {
		 return acceptByConfiguration( length, lastModified, null);
	 }

	 /**
	  * Requires a non-null configuration, since it is read without a check. The checks stop at the
	  * first rejection.
	  */
	 public boolean acceptByConfiguration(long length, long lastModified, String fileName) {
		
		boolean accepted = true;
		
		if (fileFilterConfiguration.getNumberFilter() != null && fileFilterConfiguration.getNumberFilter().getValue() > -1) {						
			accepted = fileFilterConfiguration.getNumberFilter().isNumberAccepted(length);
		}
		if (accepted && fileFilterConfiguration.getDateFilter() != null) {						
			accepted = fileFilterConfiguration.getDateFilter().isDateAccepted(new Date(lastModified));
		}
		if(accepted && fileFilterConfiguration.getStringFilter() != null) {
			accepted = fileFilterConfiguration.getStringFilter().isStringAccepted(fileName);
		}		
		if(accepted && fileFilterConfiguration.getFilesToIncludeFilter() != null) {
			accepted = fileFilterConfiguration.getFilesToIncludeFilter().isStringAccepted(fileName);
		}		
		
		return accepted;
	}
	
	 
	 /**
	  * Runs the same chain as the overload above, taking the size, time and name from the File.
	  */
	 public boolean acceptByConfiguration(File f) {
 		
		boolean accepted = true;
			
		if (fileFilterConfiguration.getNumberFilter() != null && fileFilterConfiguration.getNumberFilter().getValue() > -1) {						
			accepted = fileFilterConfiguration.getNumberFilter().isNumberAccepted(f.length());
		}
		if (accepted && fileFilterConfiguration.getDateFilter() != null) {						
			accepted = fileFilterConfiguration.getDateFilter().isDateAccepted(new Date(f.lastModified()));
		}
		if(accepted && fileFilterConfiguration.getStringFilter() != null) {
			accepted = fileFilterConfiguration.getStringFilter().isStringAccepted(f.getName());
		}		
		if(accepted && fileFilterConfiguration.getFilesToIncludeFilter() != null) {
			accepted = fileFilterConfiguration.getFilesToIncludeFilter().isStringAccepted(f.getName());
		}		
		
		return accepted; 		
 	}
	
	public NameExpression getExpCheck() {
		return expCheck;
	}

	public void setExpCheck(NameExpression expCheck) {
		this.expCheck = expCheck;
	}

	public FileFilterConfiguration getFileFilterConfiguration() {
		return fileFilterConfiguration;
	}

	public void setFileFilterConfiguration(FileFilterConfiguration fileFilterConfiguration) {
		this.fileFilterConfiguration = fileFilterConfiguration;
	}
	
	
	
}
