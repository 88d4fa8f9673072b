/*
 * Rewrites the incoming text with one regex or literal replacement, then passes the result through
 * a chain of further replacements loaded from an optional rule file. init() compiles the regex
 * and, when filePath is set, builds and initialises one nested instance per rule. A rule file is
 * read either as properties or as separated lines. The getters for the pattern and the nested
 * rules run init() lazily while not yet initialised, and clone() gives the copy its own nested
 * rules.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerRecordHandlerInfoInitRequest;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Replace
 */
public class GeneralListenerRecordHandlerExtractionReplace extends GeneralListenerRecordHandlerExtractionInfo {

	
	protected String regex;
	
	/**
	 * Literal text to replace, used only when no regex pattern compiled.
	 */
	protected String text;

	/**
	 * Replacement string; on the regex path a null value acts as an empty string.
	 */
	protected String replace;
	
	protected Pattern regexPattern;

	protected String filePath;
	
	/**
	 * Column separator for line-based rule files: null means ";", and an empty string keeps the
	 * whole line as the pattern.
	 */
	protected String filePathSep;

	// Extractions from the external file
	protected GeneralListenerRecordHandlerExtractionInfo[] externalReplaceExtractions = null;
	
	
	
	@Override
	public void init() {
		super.init();
		
		if (regex != null && regex.length() > 0) {
			try {
				regexPattern = Pattern.compile(regex);
			}catch (Exception e) {
				log.error("Failed to compile regexp " + regex);
			}
		}
		
		
		if (StringUtil.isNotEmpty(filePath)) {
			// The file path is relative to the ZalmeRio root path, and the concatenation adds no
			// separator between them.
			File f = new File(Configuration.ZALMERIO_ROOT_PATH + filePath).getAbsoluteFile();
			
			if (f!= null && f.exists()) {
				List<GeneralListenerRecordHandlerExtractionInfo> list = new ArrayList<GeneralListenerRecordHandlerExtractionInfo>();
				
				String name = f.getName();

				// Each property key becomes a regex and its value the replacement; entry order
				// follows the Properties hash table, so rule order need not match the file.
				if (name.endsWith(".prop") || name.endsWith(".properties")) {
					FileInputStream in = null;
					
					try {
						in = new FileInputStream(f);
						
						Properties prop = new Properties();
						
						prop.load(in);
						
						for (Map.Entry<Object, Object> o : prop.entrySet()) {
							GeneralListenerRecordHandlerExtractionReplace replace = new GeneralListenerRecordHandlerExtractionReplace();
							
							replace.setRegex(o.getKey().toString());
							replace.setReplace(o.getValue().toString());
							
							list.add(replace);
						}
						
					}catch (Exception e) {
						log.error("Failed to load properties file " + f, e);
					} finally {
						if (in != null)
							try {
								in.close();
							}catch (IOException e) {}
					}
				}else {
					try {
						// Each non-blank trimmed line is split by sep, which String.split treats
						// as a regex. A first part starting with "text:" becomes a literal rule;
						// any other first part becomes a regex rule.
						List<String> lines = Files.readLines(f, Charset.defaultCharset());
						
						if (lines != null) {
							String sep =";";
							
							if (this.filePathSep != null)
								sep = this.filePathSep;
							
							boolean hasSep = StringUtil.isNotEmpty(sep);
							
							for (String line :lines) {
								if ((line = line.trim()).length() > 0) {
									GeneralListenerRecordHandlerExtractionReplace replace = new GeneralListenerRecordHandlerExtractionReplace();
									
									String[] keys = hasSep ? line.split(sep) :new String[] {line};
									
									if (keys.length > 0) {
										keys[0] = keys[0].trim();
										
										if (keys[0].startsWith("text:")) {
											replace.setText(keys[0].substring(5));
										}else {
											replace.setRegex(keys[0]);
										}
									}
									
									if (keys.length > 1) {
										// A second part containing SPACE has each occurrence
										// turned into a space and is not trimmed, so leading or
										// trailing blanks survive. Example: "foo;SPACE" replaces
										// foo with " ". Parts after the second are ignored.
										if (keys[1].contains("SPACE"))
											replace.setReplace(keys[1].replaceAll("SPACE", " "));
										else
											replace.setReplace(keys[1].trim());
									}else {
										// TODO may be should leave null ?
										replace.setReplace("");
									}
									
									list.add(replace);
								}
							}
						}
					}catch (Exception e) {
						log.error("Failed to load file file "  + f, e);
					}
				}
				
				// Nested rules are initialised here so their patterns exist before the chain runs;
				// an empty or unreadable file leaves externalReplaceExtractions untouched.
				if (!list.isEmpty()) {
					for (GeneralListenerRecordHandlerExtractionInfo info : list)
						info.init();
					setExternalReplaceExtractions(list.toArray(new GeneralListenerRecordHandlerExtractionInfo[list.size()]));
				}
			}else {
				writeErrorByLogLevel("replace file path is not exists - " + filePath, null);
			}
		}
		
		
	}
	
	@Override
	public void init(GeneralListenerRecordHandlerInfoInitRequest request) {
		super.init(request);
		
		if (getExternalReplaceExtractions() != null) {
			for (GeneralListenerRecordHandlerExtractionInfo extraction : getExternalReplaceExtractions()) {
				extraction.init(request);
			}
		}
	}
	
	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	@JsonIgnore
	public Pattern getRegexPattern() {
		if (!initialiazed)
			init();
		return regexPattern;
	}

	@JsonIgnore
	public void setRegexPattern(Pattern regexPattern) {
		this.regexPattern = regexPattern;
	}
	

	@Override
	public String extractCurrentData(GeneralListenerHandlerData data, String extractedData) {
		boolean found = false;
		
		if (extractedData != null) {
			String str = extractedData;
			
			if (str != null) {
				// This instance's own rule runs first, then the nested rules run in array order on
				// the result. Example: regex "\s+" with replace "_" turns "a  b" into "a_b" before
				// the file rules see it.
				if (getRegexPattern() != null) {
					Pattern regexPattern = getRegexPattern();
					
					if (regexPattern != null) {
						Matcher matcher = regexPattern.matcher(extractedData);
						// Matcher.replaceAll treats $ and backslash in the replacement as group
						// references and escapes.
						extractedData = matcher.replaceAll(getReplace() != null ? getReplace() : "");
					}
				}else {
					// Use simple replace
					if (getText() != null && getText().length() > 0) {
						extractedData = ZalmerioUtil.replaceAll(extractedData, getText(), getReplace());
					}
				}
				
				if (this.externalReplaceExtractions != null) {
					for (GeneralListenerRecordHandlerExtractionInfo replace : this.externalReplaceExtractions)
						extractedData = replace.extractCurrentData(data, extractedData);
				}
				
			}
		} 
		
		return extractedData;
	}
	
	public String getReplace() {
		return replace;
	}

	public void setReplace(String replace) {
		this.replace = replace;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	

	@JsonIgnore
	public GeneralListenerRecordHandlerExtractionInfo[] getExternalReplaceExtractions() {
		if (!initialiazed)
			init();
		return externalReplaceExtractions;
	}

	@JsonIgnore
	public void setExternalReplaceExtractions(GeneralListenerRecordHandlerExtractionInfo[] externalExtractions) {
		this.externalReplaceExtractions = externalExtractions;
	}

	public String getFilePathSep() {
		return filePathSep;
	}

	public void setFilePathSep(String filePathSep) {
		this.filePathSep = filePathSep;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Each nested rule is cloned into a new array, so the copy does not share rule objects
		// with this instance.
		GeneralListenerRecordHandlerExtractionReplace result = (GeneralListenerRecordHandlerExtractionReplace)super.clone();
		
		if (result != null && result.externalReplaceExtractions != null) {
			result.externalReplaceExtractions = new GeneralListenerRecordHandlerExtractionInfo[externalReplaceExtractions.length];
			
			for (int i = 0 ; i < externalReplaceExtractions.length;i++) {
				result.externalReplaceExtractions[i] = (GeneralListenerRecordHandlerExtractionInfo)externalReplaceExtractions[i].clone();
			}
		}
		
		return result;
	}
	
	
}
