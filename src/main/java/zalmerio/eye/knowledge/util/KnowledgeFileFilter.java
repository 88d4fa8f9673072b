/*
 * Decides which files and directories a tree scan keeps. It matches lower-cased names, and for
 * directories also normalized paths, against regular-expression include and ignore lists, with an
 * optional modification-time threshold and a minimum file size on top. accept() first asks an
 * optional whitelist filter from the security manager, then uses a cached directory check to send
 * each item to acceptDirectory or acceptFile. Both paths update counters of items checked and
 * accepted; reset() zeroes them, and clone() returns a shallow copy with zeroed counters. Every
 * constructor seeds the file and directory ignore lists with "cvs" before adding the caller's
 * patterns.
 */
package zalmerio.eye.knowledge.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;

public class KnowledgeFileFilter implements FileFilter, Cloneable {
	/**
	 * Shared instance holding only the "cvs" defaults; accept() updates its counters and directory
	 * set for every caller that uses it.
	 */
	public static final KnowledgeFileFilter DEFAULT_FILTER  = new KnowledgeFileFilter();
	
	/**
	 * Values for minTimeFilterType: 0 turns the time test off even when minTime is set, 1 applies
	 * it to files only, and 2 applies it to files and directories.
	 */
	public static final int MIN_TIME_FILTER_TYPE_IGNORE = 0;
	public static final int MIN_TIME_FILTER_TYPE_FILES_ONLY = 1;
	public static final int MIN_TIME_FILTER_TYPE_ALL = 2;
	
	/**
	 * Specifies files that should not be scanned.
	 */
	protected Pattern[] ignorePatterns = new Pattern[0];
	/**
	 * Include patterns for file names; when empty, every file not ignored passes the name test.
	 * Matching uses matches() on the lower-cased name, so a pattern must cover the whole name and
	 * be written in lower case to hit.
	 */
	protected Pattern[] includePatterns = new Pattern[0];
	
	/**
	 * Ignore patterns tested against the directory name only; the String add/set methods put
	 * patterns without "/" here.
	 */
	protected Pattern[] ignoreDirPatterns = new Pattern[0];
	/**
	 * Ignore patterns tested against the normalized directory path; the String add/set methods put
	 * patterns containing "/" here.
	 */
	protected Pattern[] ignorePathPatterns = new Pattern[0];
	
	protected Pattern[] includeDirPatterns = new Pattern[0];
	protected Pattern[] includePathPatterns = new Pattern[0];
	
	/**
	 * When true, directories that pass the patterns also go through acceptByMinTimeDir; when
	 * false, a directory's modification time is never checked.
	 */
	protected boolean includDirFlag = false;
	
	/**
	 * if not -1 then files should have lastMidified&gt;=minTime
	 */
	protected long minTime = -1;
	
	/**
	 * Time filter is applied only by assigning {@link #setMinTime(long)} to a value other than -1
	 * 
	 * MIN_TIME_FILTER_TYPE_FILES_ONLY - time filter is considered only for files
	 * MIN_TIME_FILTER_TYPE_ALL - time filter is considered for all items - files & directories
	 *  
	 */
	protected int minTimeFilterType = 0;
	
	/**
	 * These counters are raised by acceptFile and acceptDirectory and cleared by reset(). The
	 * "checked" totals include items rejected later by patterns, time or size, but not items the
	 * whitelist filter rejects, because those never reach the two methods.
	 */
	protected int totalNumberOfFilesChecked = 0;
	protected int numberOfAcceptedFiles = 0;
	protected int numOfAcceptedDirectories = 0;
	protected int totalNumberOfDirectoriesChecked = 0;
	
	
	/**
	 * acceptFile sets this before any test, so it reports that a non-directory was examined, not
	 * that one was accepted.
	 */
	protected boolean hasFiles = false;
	/**
	 * Read from configuration for each new instance, default 0. A negative value disables the size
	 * check; with 0 every file passes it, since a length is never negative.
	 */
	protected long minFileSize = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("knowledgeFieFilter.minFileSize", 0);
	
	/**
	 * true to use only files
	 */
	protected boolean filesOnly = false;
	
	/**
	 * true to use only directories
	 */
	protected boolean dirsOnly = false;
	
	/**
	 * To reduce number of accept() calls to {@link File#isDirectory()}.
	 * see {@link #useDirectoriesMap}
	 */
	protected HashSet directories = new HashSet();
	
	/**
	 * if true in {@link #accept(File)} checks first if dir has been already checked performing {@link #directories} and updates directories set.
	 * this was introduced to reduce number of {@link java.io.File#isDirectory()} invocations on large number of files/dirs</br>
	 * <b>NOTE!!!</b> changing 'userDirectoriesMap' in runtime, may cause inconsistency.
	 */
	protected boolean useDirectoriesMap = true;
	
	/**
	 * if true and includeDirs patterns defined, then every dir not matching the ignore patterns is accepted,
	 * whether or not it matches the include dir patterns.
	 */
	protected boolean acceptAllByIncludeDirPatterns = false;
	
	/**
	 * Prefix cut from the directory path before path patterns are matched. The path it is compared
	 * with is lower-cased and uses "/" separators, so the root must be given in that form to be
	 * stripped.
	 */
	protected String rootDirectory = null;
	
	/**
	 * holds the security context used by the whitelist filter
	 */
	protected UserContext userContext = null;
	
	/**
	 * Null until initFilesWhiltelistFilter runs; when set, it is consulted before every other test
	 * in accept().
	 */
	protected FileFilter filesWhitelistFilter = null;

	
	public KnowledgeFileFilter() {
		// Seeds "cvs" into both the file and directory ignore lists.
		initDefault();
	}

	/**
	 * 
	 * @param includes only those files would be included
	 * @param ignores
	 */
	public KnowledgeFileFilter(String[] includes, String[] ignores) {
		this(includes, ignores, null, null);
		
	}
	
	public KnowledgeFileFilter(String[] includes, String[] ignores, String[] includeDirs, String[] ignoreDirs) {
		// initDefault runs first, so the caller's ignore patterns are appended after the "cvs"
		// defaults instead of being replaced by them.
		initDefault();
		addIncludePatterns(includes);
		addIgnorePatterns(ignores);
		addIncludeDirPatterns(includeDirs);
		addIgnoreDirPatterns(ignoreDirs);
	}
	
	
	public KnowledgeFileFilter(final String[] includes, final String[] ignores, final boolean includDirFlag) {
		this(includes, ignores, null, null, includDirFlag);
	}
	
	public KnowledgeFileFilter(final String[] includes, final String[] ignores, final String[] includeDirs, final String[] ignoreDirs, final boolean includDirFlag) {
		this(includes, ignores, includeDirs, ignoreDirs);
		this.includDirFlag = includDirFlag;
	}
	
	/**
	 * 
	 * @param includes
	 * @param ignores
	 * @param minTime ignored in runtime if -1
	 */
	public KnowledgeFileFilter(final String[] includes, final String[] ignores, final boolean includDirFlag, final long minTime, final int minTimeFilterType) {
		this(includes, ignores, includDirFlag, minTime, minTimeFilterType, null, null);
	}
	
	/**
	 * 
	 * @param includes
	 * @param ignores
	 * @param minTime ignored in runtime if -1
	 */
	public KnowledgeFileFilter(final String[] includes, final String[] ignores, final boolean includDirFlag, final long minTime, final int minTimeFilterType, final String[] includeDirs, final String[] ignoreDirs) {
		this(includes, ignores, includeDirs, ignoreDirs, includDirFlag);
		// A minTime of -1 keeps the time test off whatever the type; a type of 0 also keeps it
		// off.
		this.minTime = minTime;
		this.minTimeFilterType = minTimeFilterType;
		
	}
	
	public void initFilesWhiltelistFilter() {
		// The user context is read at call time, so setUserContext must be called first; a later
		// context change has no effect until this method is called again.
		this.filesWhitelistFilter = ResourcesSecurityManager.getInstance().createFilefilter(null, this.getUserContext());
	}

	
	@Override
	public boolean accept(File pathname) {
		// Starts true so that, without a whitelist filter, every item goes on to the pattern
		// tests; a whitelist rejection returns false with no counter changed.
		boolean result = true;
		
	
		if (filesWhitelistFilter != null) {
			result = filesWhitelistFilter.accept(pathname);
		}
		
		if (result) {
			// acceptDirectory and acceptFile are public, so calling them directly skips the
			// whitelist filter and this cached directory check.
			if (isDirectory(pathname)) {
				return acceptDirectory(pathname);
			}
			else return acceptFile(pathname);
		}
		
		return result;
	}
	
	/**
	 * Only positive answers are cached, so a file costs a filesystem call on every check while a
	 * directory already in the set costs none. The set relies on File equality, which compares the
	 * abstract path, so the same directory reached through a different path string is checked
	 * again. reset() does not clear the set.
	 */
	protected boolean isDirectory(File pathname) {
		boolean isDirectory = false;
		
		if (useDirectoriesMap) {
			isDirectory = directories.contains(pathname);
		}
		
		if (!isDirectory) {
			isDirectory = pathname.isDirectory();
			if (isDirectory && useDirectoriesMap) {
				directories.add(pathname);
			}
		}
		
		return isDirectory;
	}
	
	/**
	 * Ignore path patterns are matched against the lower-cased path ending with "/", relative to the root directory if set.
	 * 
	 * @param pathname
	 * @return
	 */
	public boolean acceptDirectory(File pathname) {
		// Lower-casing the name makes lower-case patterns case-insensitive; for example, the
		// default "cvs" also rejects a directory named "CVS".
		String fName = pathname.getName().toLowerCase();
		
		int includeDirCount = includeDirPatterns != null ? includeDirPatterns.length : 0;
		int includePathCount = includePathPatterns != null ? includePathPatterns.length : 0;
		
		String filePath = null;
		// The path is only built when some path pattern exists; otherwise filePath stays null and
		// the path loops below are skipped.
		if ((ignorePathPatterns != null && ignorePathPatterns.length > 0) || includePathCount > 0) {
			// Example: path "C:\Data\Docs" with rootDirectory "c:/data/" becomes "c:\data\docs/",
			// then "c:/data/docs/", then "docs/", which a path pattern "docs/.*" matches.
			filePath=   pathname.getPath().toLowerCase() + "/";
			filePath = ZalmerioUtil.replaceAll(filePath, "\\", "/");
			if (rootDirectory != null && filePath.startsWith(rootDirectory)) {
				filePath = filePath.substring(rootDirectory.length());
			}
		}
		
		// The count goes up before the filesOnly check, so directories rejected by filesOnly still
		// appear in the checked total.
		totalNumberOfDirectoriesChecked++;
		
		if (isFilesOnly()) return false; 
		
		
		// With include dir patterns, a directory must match one of them, or
		// acceptAllByIncludeDirPatterns must be true, and it must also pass every ignore rule.
		// includePathPatterns are matched against the path and count as include dir patterns.
		if (includeDirCount + includePathCount > 0) {
		
			// The loop returns on the first include that passes, so later include patterns are
			// never tried. The ignore rules then have the final say, so a directory that matches
			// both an include and an ignore pattern is rejected.
			for (int i = 0; i < includeDirCount + includePathCount; i++) {
				if (isAcceptAllByIncludeDirPatterns() || (i < includeDirCount
						? includeDirPatterns[i].matcher(fName).matches()
						: includePathPatterns[i - includeDirCount].matcher(filePath).matches())) {
					for (int j = 0; j < ignoreDirPatterns.length; j++) {
						if (ignoreDirPatterns[j].matcher(fName).matches()){
							return false;
						} 
					} 
					
					if (filePath != null) {
						for (int j = 0; j < ignorePathPatterns.length; j++) {
							if (ignorePathPatterns[j].matcher(filePath).matches()) {
								return false;
							}
						}
					}
					
					// Example: minTime 1000 and type ALL reject a directory last modified at 900,
					// and it is not counted as accepted; with type FILES_ONLY the same directory
					// is accepted.
					if (includDirFlag) {
						boolean acceptd =  acceptByMinTimeDir(pathname);
						if (acceptd) numOfAcceptedDirectories++;
						return acceptd;
					} else { 
						numOfAcceptedDirectories++;
						return true;
					}
				}
			}
			
			// Reached only when no include pattern matched and acceptAllByIncludeDirPatterns is
			// false.
			return false;
		} else {
			
			 
			
			// Without include directory patterns, every directory that no name or path ignore
			// pattern matches is accepted, subject to the time test when includDirFlag is set.
			for (int i = 0; i < ignoreDirPatterns.length; i++) {
				if (ignoreDirPatterns[i].matcher(fName).matches()){
					return false;
				}	
			}
			
			if (filePath != null) {
				for (int i = 0; i < ignorePathPatterns.length; i++) {
					if (ignorePathPatterns[i].matcher(filePath).matches()) {
						return false;
					}
				}
			}
			
			
			if (includDirFlag) {
				boolean acceptd = acceptByMinTimeDir(pathname);
				if (acceptd) numOfAcceptedDirectories++;
				return acceptd;
			} else {
				numOfAcceptedDirectories++;
				return true;
			}
		}
		
	}
	
	public boolean acceptFile(File pathname) {
		
		String fName = pathname.getName().toLowerCase();
		
		// hasFiles and the checked count are set before the dirsOnly check, so files rejected by
		// dirsOnly still count as checked.
		setHasFiles(true);
		totalNumberOfFilesChecked++;
		
		if (isDirsOnly()) return false; 
		
		// The extra isDirectory() call sends a directory passed straight to acceptFile into the
		// ignore-only branch below, so it needs no include match.
		if (includePatterns.length > 0  && !pathname.isDirectory()) {
			boolean accepted = false;
			 
			
			for (int i = 0; i < includePatterns.length; i++) {
				if (includePatterns[i].matcher(fName).matches()) {
					// Ignore patterns override an include match, so a name matching both is
					// rejected.
					for (int j = 0; j < ignorePatterns.length; j++) {
						if (ignorePatterns[j].matcher(fName).matches()){
							return false;
						}	
					}
					
					// The time test runs before the size test. Example: minFileSize 100 rejects a
					// 50-byte file whose name matches an include pattern. The size test appears
					// only in this branch, so without include patterns files of any size pass.
					accepted = acceptByMinTimeFile(pathname);
					if (accepted && getMinFileSize() >= 0l) {
						accepted = pathname.length() >= getMinFileSize();
					}
					if (accepted) numberOfAcceptedFiles++;
					
					return accepted;
				}
			}
			
			return false;
		} else {
			
			 
			
			// Without include patterns, only the ignore patterns and the time test decide.
			for (int i = 0; i < ignorePatterns.length; i++) {
				if (ignorePatterns[i].matcher(fName).matches()){
					return false;
				}	
			}
			
			boolean  accepted = acceptByMinTimeFile(pathname);
			
			if (accepted) numberOfAcceptedFiles++;
			
			return accepted;
		}
	}
	
	
	/**
	 * Chooses between the directory and file time tests with a direct isDirectory() call instead
	 * of the cache, and returns true when the time test is off.
	 */
	protected boolean acceptByMinTime(File pathName) {
		if (minTime != -1 && minTimeFilterType != MIN_TIME_FILTER_TYPE_IGNORE) {
			if (pathName.isDirectory()) return acceptByMinTimeDir(pathName);
			else return acceptByMinTimeFile(pathName);
		} 
		
		return true;
		
	}
	
	/**
	 * Only MIN_TIME_FILTER_TYPE_ALL can reject a directory; FILES_ONLY, or any other non-zero
	 * type, lets every directory through.
	 */
	protected boolean acceptByMinTimeDir(File pathName) {
		if (minTime != -1 && minTimeFilterType != MIN_TIME_FILTER_TYPE_IGNORE) {
			
			if (minTimeFilterType == MIN_TIME_FILTER_TYPE_ALL) {
				return pathName.lastModified() >= minTime;
			} else return true;
		} 
		
		return true;
	}
	
	/**
	 * Every non-zero type applies the test to files. The comparison is inclusive, so a file
	 * modified exactly at minTime is accepted; File.lastModified returns 0 for a missing file,
	 * which fails any positive minTime.
	 */
	protected boolean acceptByMinTimeFile(File pathName) {
		if (minTime != -1 && minTimeFilterType != MIN_TIME_FILTER_TYPE_IGNORE) {
			return pathName.lastModified() >= minTime;
		}
		return true;
	}
	
	public void initDefault() {
		
		/*
		 * cvs is added by default to ignore & ignoreDir patterns 
		 */
		String[] ignores = new String[] {"cvs"};
		// The same array is passed to both lists, so "cvs" ends up in the file ignore list and the
		// directory-name ignore list.
		addIgnorePatterns(ignores);
		addIgnoreDirPatterns(ignores);
	}
	
	public void setIgnorePatterns(String[] patterns) {
		// A null array keeps the current list, while an empty array replaces it with an empty one,
		// which also drops the "cvs" default. Compiling happens before anything is stored, so an
		// invalid regex throws PatternSyntaxException and leaves the list unchanged.
		if (patterns == null) return;
		Pattern[] patArr = new Pattern[patterns.length];
		for (int i = 0; i < patArr.length; i++) {
			patArr[i] = Pattern.compile(patterns[i]);
		}
		
		setIgnorePatterns(patArr);
	}
	
	/**
	 * Appends after the existing include patterns; as in the other String methods, an invalid
	 * regex throws before the list changes.
	 */
	public void addIncludePatterns(String[] patterns) {
		if (patterns == null) return;
		Pattern[] patArr = new Pattern[patterns.length];
		for (int i = 0; i < patArr.length; i++) {
			patArr[i] = Pattern.compile(patterns[i]);
		}
		
		addIncludePatterns(patArr);
	}
	
	public void addIgnorePatterns(String[] patterns) {
		if (patterns == null) return;
		Pattern[] patArr = new Pattern[patterns.length];
		for (int i = 0; i < patArr.length; i++) {
			patArr[i] = Pattern.compile(patterns[i]);
		}
		
		addIgnorePatterns(patArr);
	}
	
	/**
	 * Replaces the whole include list, unlike addIncludePatterns, which appends.
	 */
	public void setIncludePatterns(String[] patterns) {
		if (patterns == null) return;
		Pattern[] patArr = new Pattern[patterns.length];
		for (int i = 0; i < patArr.length; i++) {
			patArr[i] = Pattern.compile(patterns[i]);
		}
		
		setIncludePatterns(patArr);
	}
	
	public Pattern[] getIgnorePatterns() {
		return ignorePatterns;
	}
	
	/**
	 * Always builds a new array with the existing patterns first and the new ones after them.
	 */
	public void addIgnorePatterns(Pattern[] patterns) {
		if (patterns == null) return;
		
		Pattern[] result = new Pattern[ignorePatterns.length + patterns.length];
		System.arraycopy(ignorePatterns, 0, result, 0, ignorePatterns.length);
		System.arraycopy(patterns, 0, result, ignorePatterns.length, patterns.length);
		setIgnorePatterns(result);
	}
	
	public void addIncludePatterns(Pattern[] patterns) {
		if (patterns == null) return;
		
		Pattern[] result = new Pattern[includePatterns.length + patterns.length];
		System.arraycopy(includePatterns, 0, result, 0, includePatterns.length);
		System.arraycopy(patterns, 0, result, includePatterns.length, patterns.length);
		setIncludePatterns(result);
	}
	
	public void setIgnorePatterns(Pattern[] ignorePatterns) {
		this.ignorePatterns = ignorePatterns;
	}
	
	public Pattern[] getIncludePatterns() {
		return includePatterns;
	}
	public void setIncludePatterns(Pattern[] includePatterns) {
		this.includePatterns = includePatterns;
	}
	
	////============  IGNORE DIRS
	
	
	/**
	 * Patterns containing "/" are matched against the directory path, the others against the directory name.
	 * @param patterns
	 */
	public void setIgnoreDirPatterns(String[] patterns) {
		// Replaces only the lists that receive entries. Example: passing {"tmp"} replaces the name
		// list, dropping "cvs", but keeps the existing path patterns; an empty array changes
		// nothing.
		if (patterns == null) return;
		List<Pattern> dirPatterns = new ArrayList<Pattern>();
		List<Pattern> pathPatterns = new ArrayList<Pattern>();
		for (int i = 0; i < patterns.length; i++) {
			String pattern = patterns[i];
			Pattern p  = Pattern.compile(pattern);
			// A "/" anywhere in the string is the only marker, so a regex meant for names must not
			// contain one or it will be matched against paths.
			if (pattern.indexOf("/") == -1) {
				dirPatterns.add(p);
			} else {
				pathPatterns.add(p);
			}
			
		}
		
		if (dirPatterns.size() > 0) setIgnoreDirPatterns(dirPatterns.toArray(new Pattern[dirPatterns.size()]));
		if (pathPatterns.size() > 0) setIgnorePathPatterns(pathPatterns.toArray(new Pattern[pathPatterns.size()]));
	}
	
	/**
	 * Patterns containing "/" are matched against the directory path, the others against the directory name.
	 * @param patterns
	 */
	public void addIncludeDirPatterns(String[] patterns) {
		// Appends after the existing include name and path patterns instead of replacing them.
		if (patterns == null) return;
		List<Pattern> dirPatterns = new ArrayList<Pattern>();
		List<Pattern> pathPatterns = new ArrayList<Pattern>();
		for (int i = 0; i < patterns.length; i++) {
			String pattern = patterns[i];
			Pattern p  = Pattern.compile(pattern);
			if (pattern.indexOf("/") == -1) {
				dirPatterns.add(p);
			} else {
				pathPatterns.add(p);
			}
			
		}
		
		if (dirPatterns.size() > 0) addIncludeDirPatterns(dirPatterns.toArray(new Pattern[dirPatterns.size()]));
		if (pathPatterns.size() > 0) addIncludePathPatterns(pathPatterns.toArray(new Pattern[pathPatterns.size()]));
	}
	
	/**
	 * Patterns containing "/" are matched against the directory path, the others against the directory name.
	 * @param patterns
	 */
	public void addIgnoreDirPatterns(String[] patterns) {
		if (patterns == null) return;
		List<Pattern> dirPatterns = new ArrayList<Pattern>();
		List<Pattern> pathPatterns = new ArrayList<Pattern>();
		for (int i = 0; i < patterns.length; i++) {
			String pattern = patterns[i];
			Pattern p  = Pattern.compile(pattern);
			if (pattern.indexOf("/") == -1) {
				dirPatterns.add(p);
			} else {
				pathPatterns.add(p);
			}
			
		}
		
		if (dirPatterns.size() > 0) addIgnoreDirPatterns(dirPatterns.toArray(new Pattern[dirPatterns.size()]));
		if (pathPatterns.size() > 0) addIgnorePathPatterns(pathPatterns.toArray(new Pattern[pathPatterns.size()]));
	}

	/**
	 * Patterns containing "/" are matched against the directory path, the others against the directory name.
	 * @param patterns
	 */
	public void setIncludeDirPatterns(String[] patterns) {
		// As in setIgnoreDirPatterns, only the name or path list that receives entries is
		// replaced.
		if (patterns == null) return;
		List<Pattern> dirPatterns = new ArrayList<Pattern>();
		List<Pattern> pathPatterns = new ArrayList<Pattern>();
		for (int i = 0; i < patterns.length; i++) {
			String pattern = patterns[i];
			Pattern p  = Pattern.compile(pattern);
			if (pattern.indexOf("/") == -1) {
				dirPatterns.add(p);
			} else {
				pathPatterns.add(p);
			}
			
		}
		
		if (dirPatterns.size() > 0) setIncludeDirPatterns(dirPatterns.toArray(new Pattern[dirPatterns.size()]));
		if (pathPatterns.size() > 0) setIncludePathPatterns(pathPatterns.toArray(new Pattern[pathPatterns.size()]));
	}

	public Pattern[] getIgnoreDirPatterns() {
		return ignoreDirPatterns;
	}
	
	public void addIgnoreDirPatterns(Pattern[] patterns) {
		if (patterns == null) return;
		// When the list is empty, the caller's array is stored itself; otherwise a new merged
		// array is built.
		if (ignoreDirPatterns == null || ignoreDirPatterns.length == 0) setIgnoreDirPatterns(patterns);
		else {
			Pattern[] result = new Pattern[ignoreDirPatterns.length + patterns.length];
			System.arraycopy(ignoreDirPatterns, 0, result, 0, ignoreDirPatterns.length);
			System.arraycopy(patterns, 0, result, ignoreDirPatterns.length, patterns.length);
			setIgnoreDirPatterns(result);
		}
	}
	
	public void addIgnorePathPatterns(Pattern[] patterns) {
		if (patterns == null) return;
		if (ignorePathPatterns == null || ignorePathPatterns.length == 0) setIgnorePathPatterns(patterns);
		else {
			Pattern[] result = new Pattern[ignorePathPatterns.length + patterns.length];
			System.arraycopy(ignorePathPatterns, 0, result, 0, ignorePathPatterns.length);
			System.arraycopy(patterns, 0, result, ignorePathPatterns.length, patterns.length);
			setIgnorePathPatterns(result);
		}
	}
	
	
	public void addIncludeDirPatterns(Pattern[] patterns) {
		if (patterns == null) return;
		if (includeDirPatterns == null || includeDirPatterns.length == 0) setIncludeDirPatterns(patterns);
		else {
			Pattern[] result = new Pattern[includeDirPatterns.length + patterns.length];
			System.arraycopy(includeDirPatterns, 0, result, 0, includeDirPatterns.length);
			System.arraycopy(patterns, 0, result, includeDirPatterns.length, patterns.length);
			setIncludeDirPatterns(result);
		}
	}
	
	public void addIncludePathPatterns(Pattern[] patterns) {
		if (patterns == null) return;
		if (includePathPatterns == null || includePathPatterns.length == 0) setIncludePathPatterns(patterns);
		else {
			Pattern[] result = new Pattern[includePathPatterns.length + patterns.length];
			System.arraycopy(includePathPatterns, 0, result, 0, includePathPatterns.length);
			System.arraycopy(patterns, 0, result, includePathPatterns.length, patterns.length);
			setIncludePathPatterns(result);
		}
	}
	
	public void setIgnoreDirPatterns(Pattern[] ignoreDirPatterns) {
		this.ignoreDirPatterns = ignoreDirPatterns;
	}
	
	
	public Pattern[] getIgnorePathPatterns() {
		return ignorePathPatterns;
	}

	public void setIgnorePathPatterns(Pattern[] ignorePathPatterns) {
		this.ignorePathPatterns = ignorePathPatterns;
	}

	public Pattern[] getIncludeDirPatterns() {
		return includeDirPatterns;
	}

	public void setIncludeDirPatterns(Pattern[] includeDirPatterns) {
		this.includeDirPatterns = includeDirPatterns;
	}
	
	public Pattern[] getIncludePathPatterns() {
		return includePathPatterns;
	}

	public void setIncludePathPatterns(Pattern[] includePathPatterns) {
		this.includePathPatterns = includePathPatterns;
	}
	////============  /IGNORE DIRS
	
	public int getTotalNumberOfFilesChecked() {
		return totalNumberOfFilesChecked;
	}

	public void setTotalNumberOfFilesChecked(int totalNumberOfFilesChecked) {
		this.totalNumberOfFilesChecked = totalNumberOfFilesChecked;
	}

	public int getNumberOfAcceptedFiles() {
		return numberOfAcceptedFiles;
	}

	public void setNumberOfAcceptedFiles(int numberOfAcceptedFiles) {
		this.numberOfAcceptedFiles = numberOfAcceptedFiles;
	}

	public boolean isHasFiles() {
		return hasFiles;
	}

	public void setHasFiles(boolean hasFiles) {
		this.hasFiles = hasFiles;
	}

	public long getMinFileSize() {
		return minFileSize;
	}

	public void setMinFileSize(long minFileSize) {
		this.minFileSize = minFileSize;
	}

	public int getNumOfAcceptedDirectories() {
		return numOfAcceptedDirectories;
	}

	public void setNumOfAcceptedDirectories(int numOfAcceptedDirectories) {
		this.numOfAcceptedDirectories = numOfAcceptedDirectories;
	}

	public int getTotalNumberOfDirectoriesChecked() {
		return totalNumberOfDirectoriesChecked;
	}

	public void setTotalNumberOfDirectoriesChecked(
			int totalNumberOfDirectoriesChecked) {
		this.totalNumberOfDirectoriesChecked = totalNumberOfDirectoriesChecked;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so the copy shares the pattern arrays, the directory set, the
		// whitelist filter and the user context. Only its counters are zeroed. The add/set methods
		// assign new arrays, so later pattern changes on one instance do not reach the other, but
		// the directory set stays shared.
		KnowledgeFileFilter filter =  (KnowledgeFileFilter) super.clone();
		
		filter.reset();
		return filter;
	}
	
	/**
	 * resets all internal parameters that might be set after getting a tree  file structure
	 *
	 */
	public void reset() {
		// Leaves the patterns, time settings and directory set untouched; only the per-scan
		// counters and hasFiles are cleared.
		this.numOfAcceptedDirectories = 0;
		this.numberOfAcceptedFiles = 0;
		this.totalNumberOfFilesChecked = 0;
		this.totalNumberOfDirectoriesChecked = 0;
		this.hasFiles = false;
	}
	
	
	public boolean isFilesOnly() {
		return filesOnly;
	}

	public void setFilesOnly(boolean filesOnly) {
		this.filesOnly = filesOnly;
	}

	/**
	 * To reduce number of accept() calls to {@link File#isDirectory()}.
	 * see {@link #useDirectoriesMap}
	 * 
	 * @return
	 */
	public boolean isUseDirectoriesMap() {
		return useDirectoriesMap;
	}

	/**
	 * To reduce number of accept() calls to {@link File#isDirectory()}.
	 * see {@link #useDirectoriesMap}
	 */
	public void setUseDirectoriesMap(boolean useDirectoriesMap) {
		this.useDirectoriesMap = useDirectoriesMap;
	}

	public HashSet getDirectories() {
		return directories;
	}

	/**
	 * isDirectory reads and adds to this set whenever useDirectoriesMap is true, so a null set
	 * then makes accept() throw NullPointerException.
	 */
	public void setDirectories(HashSet directories) {
		this.directories = directories;
	}


	public boolean isDirsOnly() {
		return dirsOnly;
	}

	public void setDirsOnly(boolean dirsOnly) {
		this.dirsOnly = dirsOnly;
	}

	public boolean isIncludDirFlag() {
		return includDirFlag;
	}

	public void setIncludDirFlag(boolean includDirFlag) {
		this.includDirFlag = includDirFlag;
	}

	public long getMinTime() {
		return minTime;
	}

	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	public int getMinTimeFilterType() {
		return minTimeFilterType;
	}

	public void setMinTimeFilterType(int minTimeFilterType) {
		this.minTimeFilterType = minTimeFilterType;
	}

	/**
	 * if true and includeDirs patterns defined, then every dir not matching the ignore patterns is accepted,
	 * whether or not it matches the include dir patterns.
	 * 
	 * @return
	 */
	public boolean isAcceptAllByIncludeDirPatterns() {
		return acceptAllByIncludeDirPatterns;
	}

	/**
	 * if true and includeDirs patterns defined, then every dir not matching the ignore patterns is accepted,
	 * whether or not it matches the include dir patterns.
	 */
	public void setAcceptAllByIncludeDirPatterns(
			boolean acceptAllByIncludeDirPatterns) {
		this.acceptAllByIncludeDirPatterns = acceptAllByIncludeDirPatterns;
	}

	public String getRootDirectory() {
		return rootDirectory;
	}

	public void setRootDirectory(String rootDirectory) {
		this.rootDirectory = rootDirectory;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	
	

}
