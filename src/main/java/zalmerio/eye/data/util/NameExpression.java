/*
 * Describes where log files are found as a directory string plus a list of file-name patterns,
 * each paired by index with a zalmerio pattern. Settings come from the constructors or an XML
 * element. setDirectory derives a root path and a per-level directory parser, and setPatternList
 * builds one parser wrapper per name pattern that records whether it yields dates or numbers.
 * accept and acceptDirForDepth match names against those parsers, optionally through a
 * FileSourceFilter. The compare methods order files by extracted date, then number, then remaining
 * text fields. The parsers, dirParser, fileFilter and sourceRegexp fields are transient, so they
 * are not serialized and exist only after the setters that create them have run.
 */
package zalmerio.eye.data.util;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.admin.converters.ConvertersHelper;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParserException;
import zalmerio.eye.data.filters.FileSourceFilter;
import zalmerio.eye.util.AcceptFilter;
import zalmerio.eye.util.ZalmerioUtil;

public class NameExpression implements Serializable  {
	private  static final long serialVersionUID = 1984064343767120998L;
	protected static Logger log = Logger.getLogger(NameExpression.class);
	public static final String DIRECTORY_ATT="dir";
	public static final String PATTERN_TAG="Pattern";
	public static final String DYNAMIC_TYPE_ATT="LogDynamicType";
	public  static final String DO_VERIFY_ATT = "doVerify";
	public static final String DYNAMIC_TYPE_TO_DISPLAY_ATT="LogDynamicTypeToDisplay";
	public static final String ZALMERIO_PATTERN_ATT="ZalmerioPattern";
	public static final String NAME_EXP_TAG="NameExpression";
	/**
	 * Keeps the directory exactly as given, with environment variables unexpanded; only the
	 * parsing in setDirectory sees the expanded form.
	 */
	String dirPath="";
	/**
	 * Leading part of the directory with no pattern fields, each part followed by "/"; the whole
	 * directory when it has no fields or cannot be parsed.
	 */
	String rootPath = "";
	/**
	 * Parallel to zalmerioNamePatterns: entry i of each list describes the same pattern, and
	 * setPatternList reads both at the same index.
	 */
	List namePatterns=null;
	List zalmerioNamePatterns=null;
	/**
	 * Comma-joined zalmerio patterns; the list constructor gives ",a,b" for ["a","b"], while
	 * setConfiguration gives "a,b" and leaves it empty when reusing a request.
	 */
	String zalmerioNamePatternsStr=null;
	/**
	 * sourcePattern and sourceLevel come from the zalmerio patterns parsed in setPatternList, so
	 * the last pattern that parses sets them.
	 */
	protected String sourcePattern=null;
	protected int sourceLevel=0;
	/**
	 * runtime field, compiled lazily from sourcePattern
	 */
	protected transient ZalmerioUtil.RegexpWrapper sourceRegexp=null;
	/**
	 * One wrapper per name pattern, built by setPatternList; accept and both compare methods need
	 * it to be non-null.
	 */
	protected transient  PatternsParserWrapper parsers[]=null;
	protected transient FileSourceFilter fileFilter;
	protected int logDynamicType=0;
	/**
	 * Initialized from logDynamicType, which is still 0 when this field initializer runs.
	 */
	protected int logDynamicTypeToDisplay=logDynamicType;
	/**
	 * True only when the whole directory path parsed with at least one pattern field;
	 * acceptDirForDepth relies on dirParser, which is built only in that case.
	 */
	boolean dirPattern;
	protected transient PatternsParser dirParser=null;
	protected  boolean isIncludeNamePattern=true;
	protected boolean doVerify   = true;
	protected transient  DateNameExpression dateNameExpression;
	/**
	 * Read once when the class loads, defaulting to false; only the static compare method consults
	 * it.
	 */
	protected static boolean sortNumPatternInAscendingOrder = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("nameExpression.sortNumericalNamePatternsInAscendingOrder", false);
	
	public NameExpression() {
		
	}
	
	/**
	 * Copies both lists by reference into the fields; the loop guards against a null zalmerio list
	 * when building the joined string.
	 */
	public NameExpression(String directory, List namePatternList, List zalmerioNamePatternList) {
		setDirectory(directory);
		// The zalmerio list must be set before setPatternList, which reads zalmerioNamePatterns at the
		// same index as each name pattern.
		setZalmerioPatternList(zalmerioNamePatternList);
		zalmerioNamePatternsStr = "";
		for (int i = 0; zalmerioNamePatterns != null && i < zalmerioNamePatterns.size(); i++) {
			zalmerioNamePatternsStr  += "," + (String) zalmerioNamePatterns.get(i);
		}
		setPatternList(namePatternList);
	}

	public NameExpression(String directory,List namePatternList,List zalmerioNamePatternList,int logDynamicState) {
		this(directory, namePatternList, zalmerioNamePatternList);
		setLogDynamicType(logDynamicState);
	}

	public NameExpression(String directory,List namePatternList,List zalmerioNamePatternList,int logDynamicState, int logDynamicStateToDisplay) {
		this(directory, namePatternList, zalmerioNamePatternList,logDynamicState);
		setLogDynamicTypeToDisplay(logDynamicStateToDisplay);
	}
	
	public void setConfiguration(Element elem) {
		setConfiguration(elem, null);
	}

	/**
	 * A missing attribute reads as an empty string, which becomes 0 here; any non-numeric value
	 * makes Integer.parseInt throw NumberFormatException. doVerify turns false only for the exact
	 * text "false". Each Pattern element's first child text, trimmed, is the name pattern. When
	 * the request is a reuse, the joined string stays empty and the pattern list is stored without
	 * running setPatternList, so the parsers stay as they were.
	 */
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		zalmerioNamePatternsStr = "";
		setDirectory(elem.getAttribute(DIRECTORY_ATT));
		String dynamicTypeStr = elem.getAttribute(DYNAMIC_TYPE_ATT);
		int dynamicType = dynamicTypeStr != null && dynamicTypeStr.length() > 0 ? Integer.parseInt(dynamicTypeStr): 0;
			setLogDynamicType(dynamicType);
		String dynamicTypeToDisplayStr = elem.getAttribute(DYNAMIC_TYPE_TO_DISPLAY_ATT);
		int _dynamicTypeToDisplay = dynamicTypeToDisplayStr != null && dynamicTypeToDisplayStr.length() > 0 ? Integer.parseInt(dynamicTypeToDisplayStr): 0;
			setLogDynamicTypeToDisplay(_dynamicTypeToDisplay);
		String doVerifyStr = elem.getAttribute(DO_VERIFY_ATT);
		setDoVerify(doVerifyStr == null || !doVerifyStr.equals("false"));
		NodeList list = elem.getElementsByTagName(PATTERN_TAG);
		int size = list.getLength();
		ArrayList namePatternList = new ArrayList(size);
		ArrayList zalmerioNamePatterns = new ArrayList(size);
		for (int i = 0; i < size; i++) {
			Element  e = (Element )list.item(i);
			String namePattern = e.getFirstChild().getNodeValue().trim();
			namePatternList.add(namePattern);
			String zalmerioPattern = e.getAttribute(ZALMERIO_PATTERN_ATT);
			// With no ZalmerioPattern attribute, the name pattern also serves as the zalmerio pattern,
			// so both lists keep the same length.
			if (zalmerioPattern == null || zalmerioPattern.length() == 0) 	{
				zalmerioPattern = namePattern;
			}
			if (lbmRequest == null || !lbmRequest.isReuse()) {
				zalmerioNamePatternsStr += (i > 0 ? "," + zalmerioPattern : zalmerioPattern);
			}
			zalmerioNamePatterns.add(zalmerioPattern);
		}
		// This must run before setPatternList, which indexes zalmerioNamePatterns in step with the
		// name patterns.
		setZalmerioPatternList(zalmerioNamePatterns);
		if (lbmRequest != null && lbmRequest.isReuse()) {
			this.namePatterns = namePatternList;
		} else {
		setPatternList(namePatternList);
		}
	}
	
	/**
	 * Writes directory, both dynamic types and each pattern pair; doVerify is not written, and
	 * namePatterns must already be set.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(NAME_EXP_TAG);
		elem.setAttribute(DIRECTORY_ATT, getDirectory());
		elem.setAttribute(DYNAMIC_TYPE_ATT, String.valueOf(getLogDynamicType()));
		elem.setAttribute(DYNAMIC_TYPE_TO_DISPLAY_ATT, String.valueOf(getLogDynamicTypeToDisplay()));
		for (int i = 0; i < namePatterns.size(); i++) {
			elem.appendChild(getPatternConfiguration(doc, i));
		}
		return elem;
	}

	protected Element getPatternConfiguration(Document doc, int index) {
		Element elem = doc.createElement(PATTERN_TAG);
		// The zalmerio pattern is always written as an attribute, even when it equals the name
		// pattern it was defaulted from.
		elem.setAttribute(ZALMERIO_PATTERN_ATT, zalmerioNamePatterns.get(index).toString() );
		elem.appendChild(doc.createTextNode(namePatterns.get(index).toString()));
		return elem;
	}
	
	/**
	 * A null or empty directory returns at once, leaving rootPath, dirParser and dirPattern
	 * unchanged.
	 */
	public void setDirectory(String dirPath) {
		if(dirPath==null||dirPath.length()==0){
			return ;
		}
		String path = dirPath;
		if (path != null) {
			path = ZalmerioUtil.replaceWithEnvVariables(path);
		}
		buildPatternSetForDir(path);
		this.dirPath=dirPath;
	}
	
	/**
	 * Works in three steps. First, parse the whole path; if it has no fields or parsing throws,
	 * rootPath is the full directory and no dirParser is built. Second, add path components to
	 * rootPath until one has fields. Third, parse each ancestor path into one sub-pattern per
	 * level for dirParser.
	 */
	protected void buildPatternSetForDir(String dir) {
		File f=new File(dir);
		dirPattern=false;
		if (dir == null) {
			return;
		}
		try {
			DefaultZalmerioParser  parser=new DefaultZalmerioParser(f.getPath());
			parser.parse();
			SubPatternParser sp=new SubPatternParser(parser.getHead().getPatternToEnd());
			PatternsParser tp=new PatternsParser();
			tp.setSubPatterns(new SubPatternParser[]{sp});
			int count=tp.getTotalFieldsCount();
			if(count==0){ // the directory has no pattern fields
				rootPath=dir;
				return;
			}
		}
		catch(Exception e){
			  rootPath=dir;
			  return;
		}
		dirPattern=true;
		// Example: "/logs/app/{string}" splits into logs, app and {string}; the leading separator
		// gives "/", then "/logs/", then "/logs/app/", and the third part has fields, so rootPath
		// is "/logs/app/".
		String[] parts=breakDirIntoSubDirs(dir);
		StringBuffer buffer=new StringBuffer();
		for(int i=0;i<parts.length;i++){
			int index=0;
			try {
			DefaultZalmerioParser  parser=new DefaultZalmerioParser(parts[i]);
			parser.parse();
			SubPatternParser s=new SubPatternParser(parser.getHead().getPatternToEnd());
			PatternsParser p=new PatternsParser();
			p.setSubPatterns(new SubPatternParser[]{s});
			 index=p.getTotalFieldsCount();
			}catch(Exception e){
				
			}
			// A component that throws while parsing keeps index 0 and is treated as plain text.
			if(index>0){
			   rootPath=buffer.toString();
			   break;
			}
			if(i==0&&dir.startsWith(File.separator)){// keep the leading separator(s) of an absolute path
				 if(dir.startsWith(File.separator+File.separator)){
					 buffer.append("/");
				 }
				  buffer.append("/");
			}
			buffer.append(parts[i]);
			buffer.append("/");
		}
		// After a break the buffer holds what rootPath was just set to, so this assignment gives
		// the same value.
		rootPath=buffer.toString();
		File p=f;
		// Builds the list from the top down. For "/logs/app/{string}" it holds "/", "/logs",
		// "/logs/app" and "/logs/app/{string}", so position k in dirParser matches a path with k+1
		// levels.
		LinkedList subdirs=new LinkedList();
		subdirs.addFirst(p.getPath());
		while(p.getParentFile()!=null){
			p=p.getParentFile();
			subdirs.addFirst(p.getPath());
		}
		dirParser=new PatternsParser();
		ArrayList subp=new ArrayList();
		for(int i=0;i<subdirs.size();i++){
			try {
			DefaultZalmerioParser  parser=new DefaultZalmerioParser((String)subdirs.get(i));
			parser.parse();
			SubPatternParser sp=new SubPatternParser(parser.getHead().getPatternToEnd());
			subp.add(sp);
			}catch(ZalmerioParserException e){
				log.error("Failed to parse sub directories", e);
			}
		}
		SubPatternParser[]  pattern= (SubPatternParser[])subp.toArray(new SubPatternParser[subp.size()]);
		dirParser.setSubPatterns(pattern);
	}
	
	/**
	 * Empty tokens are dropped, so doubled separators vanish; a path made only of separators, or
	 * any exception, returns the input as a one-element array.
	 */
	protected String[] breakDirIntoSubDirs(String dir){
		try{
		File f=new File(dir);
		StringTokenizer token=new StringTokenizer(f.getPath(),File.separator);
		int num=token.countTokens();
		if(num==0){
			return new String[]{dir};
		}
		String[] dl=new String[num];
		int i=0;
		while(token.hasMoreTokens()){
			dl[i++]=token.nextToken();
		}
		return dl;
		} catch (Exception e) {
			return new String[]{dir};
		}
	}
	
	/**
	 * For each name pattern, builds a single-sub-pattern parser, sets isIncludeNamePattern if any
	 * pattern has fields, and derives two flags. The date flag is set when any format of the name
	 * pattern is a DateFormat. The number flag is set when the zalmerio pattern at the same index
	 * has a "number" converter. The zalmerio pattern list must already hold at least as many
	 * entries.
	 */
	public void setPatternList(List namePatternList) {
		this.namePatterns=namePatternList;
		List list =new ArrayList(namePatternList.size());
		PatternsParser parser=null;
		DefaultZalmerioParser xplgParser = null;
		boolean useDateFormat = false;
		boolean useNumberFormat = false;
		isIncludeNamePattern=false;
		for(int i=0;i<namePatternList.size();i++){
			if(namePatternList.size()>0){
			  
			   parser=new PatternsParser();
			   SubPatternParser[] patterns= new SubPatternParser[]{new SubPatternParser((String)namePatternList.get(i)) };
			   parser.setSubPatterns(patterns);
			   if(parser.getTotalFieldsCount()>0)
			   {
					isIncludeNamePattern = true;
				}
			   // zalmerioNamePatterns needs at least as many entries as the name list, or this
			   // throws IndexOutOfBoundsException.
			   xplgParser = new DefaultZalmerioParser((String)zalmerioNamePatterns.get(i));
			   try {
				   xplgParser.parse();
				   ZalmerioConverter conv = xplgParser.getHead();
				   useNumberFormat = ConvertersHelper.findConverterByType(conv, "number", -1) != null;
				   this.sourcePattern = ConvertersHelper.getSourcePattern(conv);
				   this.sourceLevel   = ConvertersHelper.getSourceLevel(conv);
			   } catch (Exception e) {
				   log.error("Failed to parse zalmerio pattern", e);
			   }

		   	  // The date flag is reset for each pattern, while the number flag is set by the parse
		   	  // above.
		   	  useDateFormat = false;
		   	  Format[] formats = patterns[0].getPattern().getFormats();
		   	  if (formats != null) {
			   	  for (int j = 0; j < formats.length; j++) {
			   		  if (formats[j] instanceof DateFormat) {
			   			  useDateFormat = true;
			   		  }
			   		  // Stops scanning formats once both flags are known; only the date flag can
			   		  // change inside this loop.
			   		  if (useDateFormat && useNumberFormat) break;
			   	  }
		   	  }
			   
			   list.add(new PatternsParserWrapper(parser, useDateFormat, useNumberFormat));
			}
		}
		parsers =  (PatternsParserWrapper [])list.toArray(new PatternsParserWrapper [list.size()]);
	}
	
	public void setZalmerioPatternList(List zalmerioNamePatternList) {
		this.zalmerioNamePatterns=zalmerioNamePatternList;
	}
	
	public String getDirectory() {
		return dirPath ;
	}
	
	public List getPatternList() {
		return this.namePatterns ;
	}

public List getZalmerioPatternList() {
	return this.zalmerioNamePatterns ;
}
	
	/**
	 * Without a file filter, a name is accepted as soon as any parser matches it. With a filter,
	 * each parser's extracted fields go to the filter, and the first acceptance wins. No parsers
	 * means false.
	 */
	public boolean accept(String  filename){
		boolean result=false;
		if(fileFilter==null){
		  for(int i=0;i<parsers.length;i++){
		    if(parsers[i].parser.acceptForCurrentSubPattern(filename)){
			  result=true;
			  break;
		    }
		  }
		  return result;
		}	
		for(int i=0;i<parsers.length;i++){
			if(fileFilter.isFileAccepted(parsers[i].parser.getCurrentSubPatternParser().parseForPattern(filename))){
				result = true;
				break;
			}
		}
		return result;
	}


	/**
	 * Class to hold a few parts of a file name
	 * Purpose is to improve performance when doing comparision, at
	 * it allows to reduce the number of parsing opearions
	 */
	static class FileNameComparableWrapper {
		int nameIndex;
		long date;
		List list;
		
		public FileNameComparableWrapper(int nameIndex, long date, List list) {
			super();
			this.nameIndex = nameIndex;
			this.date = date;
			this.list = list;
		}
		
	}
	
	/**
	 * To optimize the compare method we may need to get a few components of 
	 * the file name, i.e. date, number etc.
	 * So returning all of them in one go, i.e. by wrapping them into 
	 * a dedicated object
	 * 
	 * @param nexp
	 * @param fileName
	 * @return
	 */
	public static FileNameComparableWrapper getFileNameComparableWrapper(NameExpression nexp, String fileName) {
		long date =-1;
		int index = -1;
		LinkedList l = new LinkedList();
		Pattern p = Pattern.compile("[^\\d]*(\\d+)[^\\d]*"); 
		PatternsParserWrapper[] parsers = nexp.parsers;
		for(int i=0;i<parsers.length;i++){
			PatternsParser pp=parsers[i].parser;
			Object[] data = pp.getCurrentSubPatternParser().parseForPattern(fileName);

			/**
			 * Non-numeric, non-date parts are collected into the list
			 */
			if (!parsers[i].useNumberFormat && !parsers[i].useDateFormat) {
				if (data != null) {
					for (int fi = 0; fi < data.length; fi++) {
						Object o = data[fi];
						if (o instanceof String && ((String) o).length() > 0) {
							l.add(o);
						} 
					}
				}
			}
						
			if(parsers[i].useDateFormat){
				if (data != null) {
					for (int fi = 0; fi < data.length; fi++) {
						Object o = data[fi];
						if (o instanceof Date) {
							date=((Date)o).getTime();
						}
					}
				}
			}
			String s = null;
			if (parsers[i].useNumberFormat) {
				if (data != null) {
					for (int fi = 0; fi < data.length; fi++) {
						Object o = data[fi];
						if (o instanceof String) {
							s = (String )o;
							if (s.length() > 0) {
							try {
								Matcher m = p.matcher(s); 
								if (m.find()) {
									s = m.group(1);
									index = Integer.parseInt(s);
								} else {
									index = -1;
								}
							} catch (Exception ex) {
							}
							}
						}
					
					}
				}
				if (index == -1 && s != null) l.add(s);
			}
			
		}
		
		return new FileNameComparableWrapper(index, date, l);
	}
	
	
	/**
	 * Returns the first wrapper whose name pattern contains a date format, or null when none does.
	 */
	public static PatternsParserWrapper getFirstDatePatternsParser(NameExpression nexp) {
		PatternsParserWrapper[] parsers = nexp.parsers;
		for (int i = 0; i < parsers.length; i++) {
			if (parsers[i].useDateFormat) return parsers[i];
		}
		return null;
	}

	
	/**
	 * Orders two names using this expression's parsers: null sorts first. Names with dates compare
	 * by date, and a name without a date sorts after one with a date. Otherwise, if either name
	 * has a number, higher numbers come first. Otherwise their text fields are compared.
	 */
	public int compareFilesByNameAttributes(String fn1, String fn2){
		if (fn1 == null && fn2 == null) return 0;
		if (fn1 == null) return -1;
		if (fn2 == null) return 1;
		long date1 =-1;
		long date2 =-1;
		int index1 = -1;
		int index2 = -1;
		LinkedList l1 = new LinkedList();
		LinkedList l2 = new LinkedList();
		Pattern p = Pattern.compile("\\d+"); 
		for(int i=0;i<parsers.length;i++){
			PatternsParser pp=parsers[i].parser;
			Object[] data1 = pp.getCurrentSubPatternParser().parseForPattern(fn1);
			Object[] data2 = pp.getCurrentSubPatternParser().parseForPattern(fn2);

			/**
			 * Non-numeric, non-date parts are collected into the lists
			 */
			if (!parsers[i].useNumberFormat && !parsers[i].useDateFormat) {
				if (data1 != null) {
					for (int fi = 0; fi < data1.length; fi++) {
						Object o = data1[fi];
						if (o instanceof String && ((String) o).length() > 0) {
							l1.add(o);
						} 
					}
				}
				if (data2 != null) {
					for (int fi = 0; fi < data2.length; fi++) {
						Object o = data2[fi];
						if (o instanceof String && ((String) o).length() > 0) {
							l2.add(o);
						} 
					}
				}
			}
						
			if(parsers[i].useDateFormat){
				if (data1 != null) {
					for (int fi = 0; fi < data1.length; fi++) {
						Object o = data1[fi];
						if (o instanceof Date) {
							date1=((Date)o).getTime();
						}
					}
				}
				if (data2 != null) {
					for (int fi = 0; fi < data2.length; fi++) {
						Object o = data2[fi];
						if (o instanceof Date) {
							date2=((Date)o).getTime();
						}
					}
				}
			}
			String s1 = null;
			String s2 = null;
			if (parsers[i].useNumberFormat) {
				if (data1 != null) {
					for (int fi = 0; fi < data1.length; fi++) {
						Object o = data1[fi];
						if (o instanceof String) {
							s1= (String )o;
							if (s1.length() > 0) {
							    // Unlike the static path, a number is taken only when the field
							    // starts with a digit: "12abc" gives 12, while "v12" stays -1.
							    char c1 = s1.charAt(0);
							    // We will extract a number only if it is at 
								// the very top
								if (Character.isDigit(c1)) {
									try {
										Matcher m = p.matcher(s1); 
										if (m.find()) {
											s1 = m.group();
											index1 = Integer.parseInt(s1);
										} else {
											index1 = -1;
										}
									} catch (Exception ex) {
									}
								}
							}
						}
					
					}
				}
				if (data2 != null) {
					for (int fi = 0; fi < data2.length; fi++) {
						Object o = data2[fi];
						if (o instanceof String) {
							s2= (String )o;
							if (s2.length() > 0) {
							    char c2 = s2.charAt(0);
								// We will extract a number only if it is at 
								// the very top
								if (Character.isDigit(c2)) {
									try {
										Matcher m = p.matcher(s2); 
										if (m.find()) {
											s2 = m.group();
											index2 = Integer.parseInt(s2);
										} else {
											index2 = -1;
										}
									} catch (Exception ex) {
									}
								}
							}
						}
					
					}
				}
				// Texts from number fields join the lists only when neither name produced a
				// number, so the lists stay paired.
				if (index1 == -1 && index2 == -1 && s1 != null && s2 != null)  {
					l1.add(s1);
					l2.add(s2);				
				}
			}
			
		}
		if(date1==-1&&date2==-1){ // not a date pattern file
			
			if(index1==-1&&index2==-1){ 
				
				if(date1==-1||date1==date2){
				  // If either list is empty the names compare equal, and lists of unequal length
				  // are not compared element by element.
				  if(l1.isEmpty()||l2.isEmpty()){
					   return 0;
				  }else {
						int len1 = l1.size();
						int len2 = l2.size();
						int len = Math.min(len1, len2);
						if (len1 == len2) {
							for (int i = 0; i < len; i++) {
								String s1 = (String )l1.get(i);
								String s2 = (String )l2.get(i);
								int strComp = ZalmerioUtil.compareStringsLexicographicallyAndByNumbers(s1, s2);
								if (strComp != 0) {
									return strComp;
								}
							}

							if (len1 > len2) {
								return 1;
							} else { 
								return 0;
							}

						} else if (len1 == 0) {
								return -1;
							} else return 1;
					  }
				}else{
					 return 0;
				}
			}
			/**
			 * Numbers are compared in reverse order: the higher number comes first
			 */
			return (index1 > index2?-1 : (index1 < index2?1:0));
		}else {
			if(date1==-1){
				return 1;
			}else if( date2==-1){
				return -1;
			}
            // Dates compare ascending, so the older date sorts first.
            return (date1 > date2?1:  (date1 < date2 ? -1:0));
		}
	}
	
	/**
	 * Like the instance method, but each name is parsed with its own expression through
	 * getFileNameComparableWrapper. Any digit run in a number field counts, not only a leading
	 * one. Two empty lists compare equal. A lone empty list sorts after a non-empty one. Number
	 * order is descending unless the configuration flag asks for ascending.
	 */
	public static int compareFilesByNameAttributes(NameExpression nexp1, String fn1, NameExpression nexp2, String fn2) {
		if (fn1 == null && fn2 == null) return 0;
		if (fn1 == null) return -1;
		if (fn2 == null) return 1;
		
		FileNameComparableWrapper fnCompWrapper1 = getFileNameComparableWrapper(nexp1, fn1);
		FileNameComparableWrapper fnCompWrapper2 = getFileNameComparableWrapper(nexp2, fn2);
		
		long date1 = fnCompWrapper1!=null?fnCompWrapper1.date:-1;
		long date2 = fnCompWrapper2!=null?fnCompWrapper2.date:-2;
		int index1 = fnCompWrapper1!=null?fnCompWrapper1.nameIndex:-1;
		int index2 = fnCompWrapper2!=null?fnCompWrapper2.nameIndex:-1;
		List l1 = fnCompWrapper1!=null?fnCompWrapper1.list:new ArrayList();
		List l2 = fnCompWrapper2!=null?fnCompWrapper2.list:new ArrayList();
		if(date1==-1&&date2==-1){ // not a date pattern file
			
			if(index1==-1&&index2==-1){ 
				if(date1==-1||date1==date2){
				  if(l1.isEmpty()&&l2.isEmpty()){
					   return 0;
				  }else {
						int len1 = l1.size();
						int len2 = l2.size();
						int len = Math.min(len1, len2);
						if (len1 == len2) {
							for (int i = 0; i < len; i++) {
								String s1 = (String )l1.get(i);
								String s2 = (String )l2.get(i);
								int strComp = ZalmerioUtil.compareStringsLexicographicallyAndByNumbers(s1, s2);
								if (strComp != 0) {
									return strComp;
								}
							}

							if (len1 > len2) {
								return 1;
							} else { 
								return 0;
							}

						} else if (len1 == 0) {
								return 1;
							} else return -1;
					  }
				}else{
					 return 0;
				}
			}
			/**
			 * Numbers are compared in reverse order unless ascending order is configured
			 */
			if (sortNumPatternInAscendingOrder) {
			   return (index1 > index2?1 : (index1 < index2?-1:0));
			}
			return (index1 > index2?-1 : (index1 < index2?1:0));
		}else {
			if(date1==-1){
				return 1;
			}else if( date2==-1){
				return -1;
			}
            return (date1 > date2?1:  (date1 < date2 ? -1:0));
		}	
	}
	
	/**
	 * Only the last name element is tested; the directory part of the path is ignored.
	 */
	public boolean accept(File file){
		return accept(file.getName());
	}
	
	public boolean acceptDirForDepth(String name){
		return acceptDirForDepth(name,null);
	}
	
	/**
	 * Counts the levels of name, for example 3 for "/logs/app": "/logs", "/" and then null, and
	 * then tests it against the dirParser sub-pattern built for that many levels. Paths deeper
	 * than the pattern are rejected. dirParser must exist, so the directory needs pattern fields.
	 */
	public boolean acceptDirForDepth(String name,AcceptFilter acceptFilter){
		File f=new File(name);
		File p=f;
		int total=dirParser.getSubPatternsCount();
		int c=0;
		 while(f!=null){
			 f=f.getParentFile();
			 c++;
		 }
		if(c>total) {
			return false;
		}
		dirParser.setPosition(c-1);
		boolean status=dirParser.acceptForCurrentSubPattern(p.getPath());
		Object[] data=null;
		    if(status){
		      data=dirParser.getCurrentSubPatternParser().parseForPattern(p.getPath());
		    }
		// With no file filter and any acceptFilter other than LogDirFilter, the plain pattern
		// match decides.
		if(fileFilter==null&&acceptFilter!=null&& !(acceptFilter instanceof LogDirFilter)){
			return status;
		}
		if(status&&data!=null){
			if(acceptFilter==null){
			  if(fileFilter==null){
				return status;  
			  }else{
				return fileFilter.isPathAccepted(data);
			  }
			}
			// A DatePatternFilter gets the file filter, the extracted fields and the current
			// level's parser. A LogDirFilter checks the name against the deepest sub-pattern. Any
			// other filter type is rejected.
			if(acceptFilter instanceof DatePatternFilter){
				DatePatternFilter datePatternFilter = (DatePatternFilter)acceptFilter;
				return datePatternFilter.accept(fileFilter,data,dirParser.getCurrentSubPatternParser());
			}else if(acceptFilter instanceof LogDirFilter){
				LogDirFilter logDirFilter = new LogDirFilter();
				return logDirFilter.accept(name, dirParser.getSubPatternAt(dirParser.getSubPatternsCount()-1));
			}else{
				return false;
			}
		}else{
			return false;
		}
		
	}
	
	
	/**
	 * Lazily compiles sourcePattern and matches it against the file name, or, when sourceLevel is
	 * n, against the name of the nth parent. With level 1, "/logs/hostA/app.log" is matched on
	 * "hostA". It returns the configured group of the first match. It returns null when there is
	 * no pattern, no usable group, too few parents, no match, or an exception, which is logged.
	 */
	public String getFileSourceType(File file) {
		if (sourcePattern != null) {
			if (sourceRegexp == null) {
				sourceRegexp = ZalmerioUtil.getRegexpWrapper(sourcePattern);
			} 
			try {
				if (sourceRegexp == null || sourceRegexp.p == null || sourceRegexp.group < 0) return null;
				Pattern p = sourceRegexp.p;
				int group = sourceRegexp.group;
				String name = null;
				if (sourceLevel > 0) {
					File parent = file;
					for (int i = 0; i < sourceLevel; i++) {
						parent = parent.getParentFile();
						if (parent == null) return null;
					}
					name = parent.getName();
				} else name = file.getName();
				Matcher m = p.matcher(name);
				if (m.find()) {
					return m.group(group);
				} else return null;
			} catch (Exception e) {
				log.error("Failed to fetch source type from file " + file + " and pattern " + sourcePattern + " at level " + sourceLevel, e);
				return null;
			}
		}
		return null;
	}
	
	protected void initSourceRegexp() {
		
	}
	
	
	public boolean isDirPatten() {
		return dirPattern;
	}
	
	public  String getRootPath() {
		return rootPath;
	}
	
	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}
	
	public FileSourceFilter getFileFilter() {
		return fileFilter;
	}
	
	public void setFileFilter(FileSourceFilter fileFilter) {
		this.fileFilter = fileFilter;
	}
	
	/**
	 * Couples a name-pattern parser with the flags setPatternList derived for it; the compare
	 * methods use the flags to pick which fields become dates, numbers or text.
	 */
	public static class PatternsParserWrapper  {
		PatternsParser parser;
		boolean useDateFormat;
		boolean useNumberFormat;
		PatternsParserWrapper(PatternsParser parser, boolean useDateFormat,
							 boolean useNumberFormat) {
			super();
			this.parser = parser;
			this.useDateFormat = useDateFormat;
			this.useNumberFormat = useNumberFormat;
		}
		public PatternsParser getParser() {
			return parser;
		}
		public void setParser(PatternsParser parser) {
			this.parser = parser;
		}
		public boolean isUseDateFormat() {
			return useDateFormat;
		}
		public void setUseDateFormat(boolean useDateFormat) {
			this.useDateFormat = useDateFormat;
		}
		public boolean isUseNumberFormat() {
			return useNumberFormat;
		}
		public void setUseNumberFormat(boolean useNumberFormat) {
			this.useNumberFormat = useNumberFormat;
		}
		
		
	}

	/**
	 * Builds a directory parser for a fixed Windows-style path in the same way as
	 * buildPatternSetForDir. It then walks from the deepest level upward and prints each path, its
	 * sub-pattern and whether they match. Parse exceptions propagate here instead of being logged.
	 */
	public static void main(String[] args) throws Exception {
		File p=new File("C:\\workspace\\logexamp\\{string}\\p{string}\\");
		File f=p;
		LinkedList subdirs=new LinkedList();
		subdirs.addFirst(f.getPath());
		while(f.getParentFile()!=null){
			f=f.getParentFile();
			subdirs.addFirst(f.getPath());
		}
		PatternsParser dirParser=new PatternsParser();
		ArrayList subp=new ArrayList();
		for(int i=0;i<subdirs.size();i++){
			DefaultZalmerioParser  parser=new DefaultZalmerioParser((String)subdirs.get(i));
			parser.parse();
			SubPatternParser sp=new SubPatternParser(parser.getHead().getPatternToEnd());
			subp.add(sp);
		}
		SubPatternParser[]  pattern= (SubPatternParser[])subp.toArray(new SubPatternParser[subp.size()]);
		dirParser.setSubPatterns(pattern);
		f=p;
		int total=dirParser.getSubPatternsCount();
		int c=0;
		 while(f!=null){
			 System.out.println(f.getPath());
			 // total-c-1 maps the deepest path to the last sub-pattern and each parent to the one
			 // before it.
			 dirParser.setPosition(total-c-1);
			 System.out.println(dirParser.getSubPatternAt(total-c-1).getPatternStr());
			 System.out.println(dirParser.acceptForCurrentSubPattern(f.getPath()));
			 f=f.getParentFile();
			 c++;
		 }
	}

	/**
	 * Two expressions are equal when their directory strings and their name patterns match in
	 * order. Zalmerio patterns, dynamic types and doVerify are not compared, and a null directory or
	 * pattern list on either side gives false.
	 */
	public boolean equalsTo(NameExpression ne) {
		if (ne == null) return false;
		String currDir = this.getDirectory();
		String neDir = ne.getDirectory();
		if (currDir != null && neDir != null && currDir.equals(neDir)) {
			List currNamePatterns = this.getPatternList();
			List neNamePatterns = ne.getPatternList();
			if(currNamePatterns != null && neNamePatterns != null) {
				int currLen = currNamePatterns.size();
				int neLen = neNamePatterns.size();
				if (currLen != neLen) {
					return false;
				}
				for (int i = 0; i < currLen; i++) {
					String currNamePattern = (String )currNamePatterns.get(i);
					String neNamePattern = (String )neNamePatterns.get(i);
					if (!currNamePattern.equals(neNamePattern)) {
						return false;
					}
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		
		return true;
	}
	
	public int getLogDynamicType() {
		return logDynamicType;
	}
	
	public void setLogDynamicType(int logDynamicType) {
		// type 1 is stored as type 0
		if (logDynamicType == 1) {
			logDynamicType = 0;
		}
		this.logDynamicType = logDynamicType;
	}

	public String getZalmerioNamePatternsStr() {
		return zalmerioNamePatternsStr;
	}

	public void setZalmerioNamePatternsStr(String zalmerioNamePatternsStr) {
		this.zalmerioNamePatternsStr = zalmerioNamePatternsStr;
	}

	public String getSourcePattern() {
		return sourcePattern;
	}

	public void setSourcePattern(String sourcePattern) {
		this.sourcePattern = sourcePattern;
	}
	
	/**
	 * Returns the field itself; anything changed through it affects accept and the compare
	 * methods.
	 */
	public  PatternsParserWrapper[] getParsers() {
		return parsers;
	}

	public void setParsers(PatternsParserWrapper[] parsers) {
		this.parsers = parsers;
	}

	public boolean isIncludeNamePattern() {
		return isIncludeNamePattern;
	}

	public void setIncludeNamePattern(boolean isIncludeNamePattern) {
		this.isIncludeNamePattern = isIncludeNamePattern;
	}

	public int getLogDynamicTypeToDisplay() {
		return logDynamicTypeToDisplay;
	}

	public void setLogDynamicTypeToDisplay(int logDynamicTypeToDisplay) {
		// type 1 is stored as type 0
		if (logDynamicTypeToDisplay == 1) {
			logDynamicTypeToDisplay = 0;
		}
		this.logDynamicTypeToDisplay = logDynamicTypeToDisplay;
	}

	public boolean isDoVerify() {
		return doVerify;
	}

	public void setDoVerify(boolean doVerify) {
		this.doVerify = doVerify;
	}
	
	public PatternsParser getDirParser() {
		return dirParser;
	}

	public void setDirParser(PatternsParser dirParser) {
		this.dirParser = dirParser;
	}
	
}
