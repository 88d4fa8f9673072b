/*
 * Builds a log pattern from a header line found in the sample events by matching it with a
 * configured regex and rewriting field tokens. setConfiguration reads the regex, optional capture
 * group indices and a list of PatternFieldHeader token mappings, and getConfiguration writes them
 * back in the same form. processSyntax runs only when automatic detection is requested. It passes
 * events to parseHeader until one yields a pattern, then scores that pattern with
 * ResultVerification and returns it if its accuracy is positive.
 */
package zalmerio.eye.knowledge.log.prepattern.impl.app;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.log.LogAdminInventory;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.knowledge.log.ResultVerification;
import zalmerio.eye.knowledge.log.pattern.PatternWrapper;
import zalmerio.eye.util.XMLUtil;

public class HeaderPatternLogAdminHandler extends AppPatternLogAdminHandler{

	
	public static final String HEADER_PATTERN_ATT = "headerPattern";
	public static final String HEADER_PATTERN_GROUPS_ATT = "headerPatternGroups";
	
	/**
	 * Order matters: parseHeader applies the replacements in array order, each to the output of
	 * the one before.
	 */
	protected PatternFieldHeader headers[] = null;
	protected String headerPattern = null;
	/**
	 * Capture group indices tried in order by parseHeader; when null, group 1 is used.
	 */
	protected int[] headerPatternGroups = null;
	
	public HeaderPatternLogAdminHandler() {
		super();
	}	

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		if (getHeaderPattern() != null)
		  elem.setAttribute(HEADER_PATTERN_ATT, getHeaderPattern());
		
		if(headerPatternGroups != null)
		{
			// Written as a comma list, e.g. {2, 3} becomes "2,3", which setConfiguration splits
			// back.
			StringBuffer buffer = new StringBuffer();
			for(int i = 0; i < headerPatternGroups.length; i++)
			{
				if(i > 0)
				  buffer.append(",");
				buffer.append(headerPatternGroups[i]);
			}
			elem.setAttribute(HEADER_PATTERN_GROUPS_ATT, buffer.toString());
		}
		
		
		if (headers != null) {
			for (int i = 0; i < headers.length; i++) {
				Element e = headers[i].getConfiguration(doc);
				if (e != null)
					elem.appendChild(e);
			}
		}
		
		return elem;
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		setHeaderPattern(XMLUtil.getAttribute(elem,HEADER_PATTERN_ATT,(String)null));
		
		String groups = XMLUtil.getAttribute(elem,HEADER_PATTERN_GROUPS_ATT,(String)null);
		// A missing or empty attribute leaves the current groups unchanged. Entries are not
		// trimmed, so "2, 3" or any non-numeric entry makes Integer.parseInt throw.
		if(groups!= null && groups.length() > 0)
		{
			String[] arr = groups.split(",");
			int[] headerPatternGroups = new int[arr.length];
			for(int i = 0; i < arr.length; i++)
			{
				headerPatternGroups[i] = Integer.parseInt(arr[i]);
			}
			setHeaderPatternGroups(headerPatternGroups);
		}
		
		// Headers are replaced only when the lookup returns a list, with each FieldHeader child
		// becoming one PatternFieldHeader in document order.
		List list = XMLUtil.getChildsElementsByTagName(elem,
				PatternFieldHeader.FIELD_HEADER_ELE);
		if (list != null) {
			headers = new PatternFieldHeader[list.size()];

			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				PatternFieldHeader header = new PatternFieldHeader();
				header.setConfiguration(e);
				headers[i] = header;
			}
		}
		
	}
	

	public LogAdminResult[] processSyntax(KnowledgeSharedData sharedData,
			LogAdminInventory inventory, LogAdminRequest request) {
		if(!request.isDoAutomaticDetection())
			return new LogAdminResult[0];
		ArrayList list = new ArrayList();
		String[] events = request.getEvents();
		if (events != null) {
			// With no signatures every event set is accepted; otherwise the signatures must be
			// valid for the events.
			if (signatures == null || signatures.length <= 0
					|| isSignatureValid(signatures, events)) {
				String pattern = null;
				for (int i = 0; i < events.length; i++) {
					if (signatures == null || signatures.length <= 0
							|| isSignatureValid(signatures, events)) {
						// The first event that yields a non-empty pattern wins, and later events
						// are not parsed.
						pattern = parseHeader(events[i]);
						if (pattern != null && pattern.length() > 0)
							break;
					}
				}
				if (pattern != null && pattern.length() > 0) {
					ResultVerification verification = new ResultVerification(
							getSourceName(), 4,
							getVerificationInfo());
					// The pattern is scored against all events, and only a positive accuracy puts
					// it in the result; otherwise the array is empty.
					LogAdminResult result = verification.getResultForNode(
							events, new PatternWrapper(pattern));
					if (result != null && result.getAccuracyLevel() > 0)
						list.add(result);
				}
				return (LogAdminResult[]) list.toArray(new LogAdminResult[list
						.size()]);
			}
		}
		return new LogAdminResult[0];
	}

	/**
	 * @return String
	 */
	public String parseHeader(String line) {
		// Returns null unless field headers and a header regex are configured and the whole line
		// matches (matches, not find). The regex is compiled on each call with MULTILINE and
		// DOTALL, so "." also spans line breaks inside an event.
		if (headers != null) {
			String headerPattern = getHeaderPattern();
			if (headerPattern != null && headerPattern.length() > 0){
				
				Pattern pat = Pattern.compile(headerPattern, Pattern.MULTILINE | Pattern.DOTALL);
				
				Matcher matcher = pat.matcher(line);
				if (matcher.matches()){
					// The first listed group with non-empty text replaces the line; if none has
					// text, the whole line is kept.
					if (headerPatternGroups != null) {
						for(int i = 0; i <headerPatternGroups.length; i++)
						{
							String str = matcher.group(headerPatternGroups[i]);
							if(str != null && str.length() > 0)
							{
								line = str;
								break;
							}
						}
					}
			      else
			      {
				     // Without configured groups, group 1 replaces the line when it is non-empty.
				     String str = matcher.group(1);
					 if(str != null && str.length() > 0)
						 line = str;
			      }
					String tmpLine = line;
					// Each header token is used as a regex, and quoteReplacement inserts its
					// pattern literally, so "$" or "\" in it are not read as group references.
					// Example: the groups leave "date time msg", and a header mapping token "date"
					// to "{date}" turns it into "{date} time msg".
					for(int i = 0; i < headers.length; i++)
						line = line.replaceAll(headers[i].getHeaderToken(),Matcher.quoteReplacement(headers[i].getZalmerioPattern()));
					if (log.isInfoEnabled()) {
						log.info("knowledge header pattern result: sourceName="+getSourceName()+", original line="+tmpLine+", line="+line);
					}
					return line;
				}
			}	
		}
		return null;
	}

	public String getHeaderPattern() {
		return headerPattern;
	}

	public void setHeaderPattern(String headerPattern) {
		this.headerPattern = headerPattern;
	}

	public int[] getHeaderPatternGroups() {
		return headerPatternGroups;
	}

	public void setHeaderPatternGroups(int[] headerPatternGroups) {
		this.headerPatternGroups = headerPatternGroups;
	}
}
