/*
 * Loads template files from a configured path, which may be one file or a directory, into template
 * patterns. For each request, it runs each template's record builder over the request's event
 * lines and scores how many records parse. For each template that scores above zero it returns a
 * result holding the template XML, with the Pattern element rewritten to a name derived from the
 * file. setConfiguration sets verifyPatternOnly before the path, so the flag already filters which
 * files are loaded. templatesPatterns and signatures are the state shared by configuration,
 * loading and processSyntax.
 */
package zalmerio.eye.knowledge.log.prepattern.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.StringsDataSource;
import zalmerio.eye.data.xml.XMLRecordBuilder;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.log.LogAdminInventory;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.knowledge.log.prepattern.LogAdminSignature;
import zalmerio.eye.knowledge.log.prepattern.LogAdminTemplatePattern;
import zalmerio.eye.knowledge.log.prepattern.PrePatternLogAdminHandler;
import zalmerio.eye.template.log.LogAdminTemplate;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class PreTemplatePatternLogAdminHandler extends PrePatternLogAdminHandler {

	public static final String TEMPLATES_PATH_ATT = "templatesPath";
	public static final String VERIFY_PATTERN_ONLY_ATT = "verifyPatternOnly";
	public static final String ONE_RESULT_ATT = "oneResult";
	public static final String IS_ABSOLUTE_PATH_ATT = "isAbsolutePath";

	/**
	 * Resolved against the knowledge package directory when relative and not flagged absolute.
	 */
	protected String templatesPath = "log/patternTemplates";
	/**
	 * Stays null until an existing templates file or directory is set, and processSyntax returns
	 * no results while it is null.
	 */
	protected LogAdminTemplatePattern[] templatesPatterns;
	protected File templatesFile = null;
	protected LogAdminSignature[] signatures;
	protected boolean verifyPatternOnly = false;
	protected boolean oneResult = false;
	protected boolean isAbsolutePath = false;
	


	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(VERIFY_PATTERN_ONLY_ATT, String.valueOf(isVerifyPatternOnly()));
		elem.setAttribute(TEMPLATES_PATH_ATT, getTemplatesPath());
		elem.setAttribute(ONE_RESULT_ATT, String.valueOf(isOneResult()));
		elem.setAttribute(IS_ABSOLUTE_PATH_ATT, String.valueOf(isAbsolutePath()));
		if (signatures != null) {
			for (int i = 0; i < signatures.length; i++) {
				Element e = signatures[i].getConfiguration(doc);
				if (e != null) {
					elem.appendChild(e);
				}
			}
		}
		return elem;
	}


	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setVerifyPatternOnly(XMLUtil.getAttribute(elem, VERIFY_PATTERN_ONLY_ATT, false));
		setOneResult(XMLUtil.getAttribute(elem, ONE_RESULT_ATT, false));
		// The absolute flag must be set before setTemplatesPath runs, because that call reads
		// isAbsolutePath() to decide how to resolve the path.
		String path = XMLUtil.getAttribute(elem, TEMPLATES_PATH_ATT, "log/patternTemplates");
		setAbsolutePath(XMLUtil.getAttribute(elem, IS_ABSOLUTE_PATH_ATT, false));
		if (path != null) {
			path = ZalmerioUtil.replaceWithEnvVariables(path);
			setTemplatesPath(path, isAbsolutePath());
		}
		// Signatures are only replaced when the element yields a list, so an earlier array
		// otherwise survives.
		List list = XMLUtil.getChildsElementsByTagName(elem, "LogSignature");
		if (list != null) {
			signatures = new LogAdminSignature[list.size()];
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				LogAdminSignature sign = new LogAdminSignature();
				sign.setConfiguration(e);
				signatures[i] = sign;
			}
		}	
	}

	public String getTemplatesPath() {
		return templatesPath;
	}

	/**
	 * Stores the raw path string but resolves a relative path against the package directory unless
	 * isAbsolute is set or no directory is known. Templates are loaded only if the resolved file
	 * exists.
	 */
	public void setTemplatesPath(String templatesPath, boolean isAbsolute) {
		this.templatesPath = templatesPath;
		if (templatesPath == null) {
			return;
		}
		File f = new File(templatesPath);
		if (!isAbsolute) {
			if (!f.isAbsolute()) {
				if (getKnowledgePackage() != null && getKnowledgePackage().getPackageDir() != null) {
					f = new File(getKnowledgePackage().getPackageDir(), templatesPath);
				}
			}	
		}
		if (f.exists()) {
			setTemplatesFile(f);
		}
	}

	public LogAdminTemplatePattern[] getTemplatesPatterns() {
		return templatesPatterns;
	}


	public void setTemplatesPatterns(LogAdminTemplatePattern[] templatesPatterns) {
		this.templatesPatterns = templatesPatterns;
	}
	

	public File getTemplatesFile() {
		return templatesFile;
	}


	/**
	 * Records the file even when it is null or missing. A regular file yields at most one pattern,
	 * while a directory is scanned one level deep for regular files.
	 */
	public void setTemplatesFile(File templatesFile) {
		this.templatesFile = templatesFile;
		if (templatesFile == null || !templatesFile.exists()) {
			return;
		}
		if (templatesFile.isFile()) {
			Element elem = getZalmeRioTemplateElement(templatesFile);
			if (elem == null) {
				return;
			}
			LogAdminTemplate adminTemplate = getLogAdminTemplate(elem);
			// A file is kept when its element is not a template, when verifyPatternOnly is off, or
			// when the template is marked both for use in scan and pattern only. With
			// verifyPatternOnly false, every file that parses is kept.
			if (!isTemplate(elem) || !verifyPatternOnly || (adminTemplate != null && adminTemplate.isUseInScan() && adminTemplate.isUsePatternOnly())) {
				templatesPatterns = new LogAdminTemplatePattern[]{createLogAdminTemplatePattern(templatesFile)};
			}
		} else {
			File[] files = templatesFile.listFiles();
			if (files != null) {
				ArrayList list = new ArrayList();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						Element elem = getZalmeRioTemplateElement(files[i]);
						if (elem == null) {
							continue;
						}
						LogAdminTemplate adminTemplate = getLogAdminTemplate(elem);
						if (!isTemplate(elem) || !verifyPatternOnly || (adminTemplate != null && adminTemplate.isUseInScan() && adminTemplate.isUsePatternOnly())) {
							list.add(createLogAdminTemplatePattern(files[i]));
						}
					}	
				}
				// In the directory case the array is replaced even when no file qualifies, leaving
				// an empty array.
				templatesPatterns = (LogAdminTemplatePattern[]) list.toArray(new LogAdminTemplatePattern[list.size()]);
			}
		}
	}
	
	/**
	 * Subclasses can override this to build a different pattern type for each file.
	 */
	protected LogAdminTemplatePattern createLogAdminTemplatePattern(File file) {
		LogAdminTemplatePattern result = new LogAdminTemplatePattern();
		result.setTemplateFile(file);
		return result;
	}


	@Override
	public LogAdminResult[] processSyntax(KnowledgeSharedData sharedData, LogAdminInventory inventory,
			LogAdminRequest request) {
		if (!request.isDoPatternTemplatesDetection()) {
			return new LogAdminResult[0];
		}
		ArrayList list = new ArrayList();
		String[] events = request.getEvents();
		if (events == null) return new LogAdminResult[0];
		if (templatesPatterns == null) return new LogAdminResult[0];
		// Handler-level signatures gate every template: if they fail for these events, nothing is
		// checked further.
		if (signatures != null && signatures.length > 0) {
			if (!isSignatureValid(signatures, events, request.getFile())) {
				return new LogAdminResult[0];
			}	
		}
		int lastColumnsCount = -1;
		for (int i = 0; i < templatesPatterns.length; i++) {
			// A template's own signatures skip only that template.
			if (templatesPatterns[i].getSignetures() != null 
					&& templatesPatterns[i].getSignetures().length > 0 
					&& !isSignatureValid(templatesPatterns[i].getSignetures(), events, request.getFile())) {
				continue;
			}
			File f = templatesPatterns[i].getTemplateFile();
			if (f == null) {
				return null;
			}
			Element elem = getZalmeRioTemplateElement(f);
			if (elem == null) {
				continue;
			}
			VerifyResult verResult = verifyPattern(elem, events);
			// A null result, an accuracy of zero, or the unmeasured value -1 all cause the
			// template to be skipped.
			double d = verResult == null ? -1 : verResult.accuracy;
			if (d <= 0) {
				continue;
			}
			// In oneResult mode only the result with the most columns is kept: a template with
			// more columns than the best accepted so far clears earlier results, and one with equal
			// or fewer columns is skipped.
			if (isOneResult()) {
				// Example: accepted templates with 5, then 3, then 8 columns keep only the result
				// for 8. The 3 is skipped and the 8 clears the 5.
				if (lastColumnsCount == -1) {
					lastColumnsCount = verResult.columnsCount;
				} else {
					if (lastColumnsCount < verResult.columnsCount) {
						list.clear();
						lastColumnsCount = verResult.columnsCount;
					} else {
						continue;
					}
				}
			}
			// The element is fetched again rather than reusing the one verifyPattern altered by
			// removing its DataSource child.
			elem = getZalmeRioTemplateElement(f);
			
			String templateXml = XMLUtil.getXml(elem, true);
			String name = request.getFile() == null ? null : request.getFile().getName();
			File file = request.getFile();
			// A template's own file replace statements take priority over the handler-level ones;
			// without either, the plain file name is used.
			if (file != null) {
				LogAdminTemplate adminTemplate = getLogAdminTemplate(elem);
				if (adminTemplate != null && isTemplate(elem) 
						&& adminTemplate.getFileReplaceStatments() != null && adminTemplate.getFileReplaceStatments().length > 0) {
					name = updateFileName(file, adminTemplate.getFileReplaceStatments(), adminTemplate.isFileFullPath());
				} else
				if (fileReplaceStatments != null && fileReplaceStatments.length > 0) {
					name = updateFileName(file);
				}
			} 
			// Only a Pattern element with non-empty text and no nested markup matches.
			// quoteReplacement keeps any $ or \ in the name literal, and escapeXml keeps the
			// attribute and text well formed.
			if (name != null && name.length() > 0) {
				// point the template's Pattern element at the detected name
				String messageName = updateMessageNameExpression(name);
				// Rewrites the Pattern element's ZalmerioPattern attribute to the file name and its
				// text to the derived message name.
				templateXml = templateXml.replaceAll("\\<Pattern ZalmerioPattern=\\\"([^\"]+)\\\"\\>[^<]+\\</Pattern\\>", 
						Matcher.quoteReplacement("<Pattern ZalmerioPattern=\"" + escapeXml(name) + "\">" + escapeXml(messageName) + "</Pattern>"));
			}
			LogAdminResult result = new LogAdminResult();
			result.setXmlLogTemplate(templateXml);
			String sourceName = getSourceName();
			if (sourceName == null || sourceName.length() == 0) {
				// Example: "apache.access.xml" gives "apache", while ".hidden" or "nodot" keep the
				// whole name because the index is 0 or -1.
				int index = f.getName().indexOf(".");
				sourceName = index <= 0 ? f.getName() : f.getName().substring(0, index);
			}
			result.setSourceName(sourceName);
			result.setSourceType(LogAdminResult.TEMPLATE_SOURCE_TYPE);
			result.setNameExpression(name);
			result.setAccuracyLevel(d);
			list.add(result);
		}
		return (LogAdminResult[]) list.toArray(new LogAdminResult[list.size()]);
	}
	
	/**
	 * Builds the record builder named by the classKey attribute from the DATA_BUILDER resources.
	 * It strips the configured DataSource so the builder reads the supplied events instead.
	 * Builder types other than log and XML leave the result unmeasured.
	 */
	protected VerifyResult verifyPattern(Element elem, String[] events) {
		VerifyResult result = new VerifyResult();
		if (elem == null) {
			return result;
		}
		try {	
			Element builderElem = XMLUtil.getElementByTagName(elem, "RecordBuilder");
			if (builderElem != null) {
				LinearRecordBuilder builder = (LinearRecordBuilder) Configuration.getInstance().getClassResourceManager().createObjectByKey("DATA_BUILDER", builderElem.getAttribute("classKey"));
				if (builder != null) {
					if (builder instanceof LogRecordBuilder) {
						LogRecordBuilder lrb = (LogRecordBuilder) builder;
						Element dataElem = XMLUtil.getFirstElementByTagName(builderElem, "DataSource");
						if (dataElem != null) {
							builderElem.removeChild(dataElem);
						}
						builder.setConfiguration(builderElem);
						StringsDataSource ds = new StringsDataSource(events);
						lrb.setDataSource(ds);
					} else
					if (builder instanceof XMLRecordBuilder) {
						XMLRecordBuilder xrb = (XMLRecordBuilder) builder;
						Element xmldataElem = XMLUtil.getFirstElementByTagName(builderElem, "DataSource");
						if (xmldataElem != null) {
							// For XML builders, only the DataSource nested inside the outer one is
							// removed, and the events are plugged into the remaining outer source.
							Element dataElem = XMLUtil.getFirstElementByTagName(xmldataElem, "DataSource");
							if (dataElem != null) {
								xmldataElem.removeChild(dataElem);
							}
						}
						builder.setConfiguration(builderElem);
						StringsDataSource ds = new StringsDataSource(events);
						xrb.getDataSource().setDataSource(ds);
					} else {
						builder = null;
					}
					if (builder != null) {
						double suc = 0;
						double fail = 0;
						double total = 0;
						Record rec = null;
						while ((rec = builder.buildNextRecord()) != null) {
							// Records of special type 2 count as failures. The column count is
							// taken from the first successful record only.
							if (!rec.isSpecialType(2)) {
								if (result.columnsCount == -1) {
									result.columnsCount = rec.getSize();
								}
								suc++;
							} else {
								fail++;
							}
							total++;
						}
						// Accuracy is a percentage, for example 8 good records out of 10 give 80.
						// With no records it stays -1.
						if (total > 0) {
							result.accuracy = total == 0 ? -1 : (suc / total) * 100;
						}
					}
				}	
			}	
		} catch(Exception e) {
			// Any failure, including a builder whose class is not a LinearRecordBuilder, is
			// printed and yields whatever was measured so far.
			e.printStackTrace();
		}
		return result;
	}


	public boolean isVerifyPatternOnly() {
		return verifyPatternOnly;
	}


	public void setVerifyPatternOnly(boolean verifyPatternOnly) {
		this.verifyPatternOnly = verifyPatternOnly;
	}
	
	/**
	 * A value of -1 in either field means it was never measured.
	 */
	static class VerifyResult {
		double accuracy = -1;
		int columnsCount = -1;
	}

	private static String escapeXml(String s) {
		if (s == null) {
			return s;
		}
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again. A null string is returned unchanged.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}


	public boolean isOneResult() {
		return oneResult;
	}


	public void setOneResult(boolean oneResult) {
		this.oneResult = oneResult;
	}


	public boolean isAbsolutePath() {
		return isAbsolutePath;
	}


	public void setAbsolutePath(boolean isAbsolutePath) {
		this.isAbsolutePath = isAbsolutePath;
	}	
	
	
	@Override
	public void updateInventory(LogAdminInventory inventory) {
		super.updateInventory(inventory);
		if (inventory == null || getKnowledgePackage() == null) {
			return;
		}
		File parent = getKnowledgePackage().getPackageDir();
		File f = new File(templatesPath);
		// The raw path is used if it exists relative to the working directory or is absolute;
		// otherwise it is resolved under the package directory. The directory watcher is set only
		// when the result exists.
		File templateDir = f.exists() || f.isAbsolute() ? f : new File(parent.getAbsoluteFile(), templatesPath);
		if (templateDir.exists()) {
			setDirWatcher(templateDir);
		}
	}
	
}
