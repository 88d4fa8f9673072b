/*
 * Turns a column listing into a ZalmeRio pattern. processSyntax takes the line above the first
 * dash line, and everything after it up to the next blank line. processSqlPattern turns those name
 * and dash line pairs into fields, with widths taken from the dash runs and lines joined by {eol}.
 * Any lines after the blank line are sample rows: updatePatternDates replaces the fields whose
 * samples hold timestamps with date fields. The inherited replace rules then run, and the pattern
 * is returned as a single result at full accuracy.
 */
package zalmerio.eye.knowledge.log.prepattern.impl.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.log.LogAdminInventory;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.knowledge.log.prepattern.impl.SimplePatternLogAdminHandler;

/**
 * Builds an ZalmeRio pattern from a column listing: a header line, a dash line giving column widths,
 * a blank line, then optional sample rows used to detect date columns.
 */
public class HPNonStopPatternAdminHandler extends SimplePatternLogAdminHandler {


	@Override
	public LogAdminResult[] processSyntax(KnowledgeSharedData sharedData, LogAdminInventory inventory,
			LogAdminRequest request) {
		// An empty array, not null, is returned when the request does not ask for pattern template
		// detection.
		if (!request.isDoPatternTemplatesDetection()){
			return new LogAdminResult[0];
		}
		ArrayList list = new ArrayList();			
		String[] events = request.getEvents();
		if (events != null && (signatures == null || signatures.length <= 0 || isSignatureValid(signatures, events))){
			
			int startIndex = -1;
			int endIndex = -1;
			for (int i=0; i < events.length;i++){
				// The header is the line just before the first line holding four dashes, and the
				// segment ends at the first blank line after that.
				if (startIndex == -1 && events[i].indexOf("----") >= 0){
					startIndex = i-1;
				}
				if (startIndex >= 0 && events[i].trim().length() == 0){
					endIndex = i;
					break;
				}
			}
			
			if (startIndex != -1 && endIndex != -1){
				// The segment runs from the header up to the blank line, not including it; e.g.
				// header at 3, dashes at 4 and blank at 5 gives two lines.
				String[] segment = new String[endIndex - startIndex];
				System.arraycopy(events, startIndex, segment, 0, segment.length);
				String pattern = processSqlPattern(segment);
				
				// Date detection and the replace step run only when sample rows follow the blank
				// line.
				if (endIndex < events.length-1){
					//Add Date
					segment = new String[events.length - (endIndex+1)];
					System.arraycopy(events, endIndex+1, segment, 0, segment.length);
					pattern = updatePatternDates(pattern,segment);
					pattern = updateReplacePattern(pattern);
				}
				
				if (pattern != null){
					LogAdminResult result = new LogAdminResult();
					result.setZalmerioPattern(pattern);
					result.setSourceName(getSourceName());
					result.setSourceType(LogAdminResult.TEMPLATE_SOURCE_TYPE);
					result.setAccuracyLevel(100.0);
					result.setUseDate(isDateIncludeInPattern(pattern));
					File f = request.getFile();
					if (f!= null && fileReplaceStatments != null && fileReplaceStatments.length > 0){
						result.setNameExpression(updateFileName(f));
					}
					list.add(result);
				}
			}
			return (LogAdminResult[])list.toArray(new LogAdminResult[list .size()]);
		}else{
			return new LogAdminResult[0];
		}
		
	}
	
	/**
	 * Reads the lines in pairs (names, then dashes); a trailing line without a pair is ignored.
	 */
	protected String processSqlPattern(String[] events){
		StringBuffer buffer = new StringBuffer();
		
		// i advances twice per pass, once here and once when the names line is read, so each pass
		// consumes one names line and the dash line below it.
		for (int i=0; i + 1 < events.length; i++){
			if (i > 0){
				buffer.append("{eol}");
			}
			String[] names  = events[i++].split("\\s+");
			String[] colLengths  = events[i].split("\\s+");
			
			boolean useExpr = false;
			for (int j=0; j < colLengths.length; j++){
				if (j > 0){
					buffer.append("  ");
				}
				String name = names[j].trim();
				
				// An (EXPR) column becomes a literal ';' padded with spaces to the column width,
				// e.g. a six-dash column gives ';' plus five spaces. A second (EXPR) directly
				// after one falls through to a text field, because useExpr is still set.
				if (!useExpr && name.equalsIgnoreCase("(EXPR)")){
					
					int k = 1;
					// Only the first column of the first pair gets the '$$$' prefix; padding then
					// starts at 4, so the total width still equals the dash count.
					if (i == 1 && j==0){
						buffer.append("$$$");
						k = 4;
					}
					buffer.append(";");
					if (j < colLengths.length -1){
						for (;k<colLengths[j].length(); k++){
							buffer.append(" ");
						}
					}
					useExpr = true;
				}else{
					if (name.indexOf("IP_ADR") >= 0){
						useExpr = false;
						buffer.append("{text:");
						buffer.append(name);
						buffer.append("}");
					}else{
						useExpr = false;
						buffer.append("{text:");
						buffer.append(name);
						// The last column gets no charsLength and takes the rest of the line, e.g.
						// 'ID NAME' over '---- ------' gives {text:ID,charsLength=4}  {text:NAME}.
						if (j < colLengths.length -1){
							buffer.append(",charsLength=");
							buffer.append(colLengths[j].length());
						}
						buffer.append("}");
					}
				}
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * Pairs pattern line i with sample row i. Where the j-th block of the row holds a timestamp,
	 * the j-th brace field of the line is replaced with a date field. Any exception leaves the
	 * pattern unchanged.
	 */
	protected String updatePatternDates(String pattern, String[] events){
		String result = pattern;
		try{
			String[] patLines = result.split("\\{eol\\}");
			// Every pattern line needs its own sample row; with fewer rows the pattern is returned
			// as it is.
			if (events.length >= patLines.length){
				StringBuffer resultBuffer = new StringBuffer();
				Pattern datePattern = Pattern.compile("\\d{4}-\\d{2}\\-\\d{2}:\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?");
				// Group 2 captures a field's label and group 4 its width.
				Pattern fieldPattern = Pattern.compile("\\{[^}:]+(:([^,}]+))?(,charsLength=(\\d+))?[^}]*\\}");
				for (int i=0; i < patLines.length; i++){
					Matcher matcher;
					String evt = events[i];
					int k = 0;
					if (evt.startsWith(";")){
						evt = evt.substring(1);
					}else if (evt.startsWith("$$$;")){
						evt = evt.substring(4);
					}
					
					String line = "";
					String[] blocks = evt.split("  ;");
					int endIndex = -1;
					for (int j=0; j < blocks.length; j++){
						matcher = datePattern.matcher(blocks[j]);
						if (matcher.find()){
							String dateText = matcher.group();
							matcher = fieldPattern.matcher(patLines[i]);
							k = 0;
							if (matcher.find()){
								boolean found = true;
								// advance to the j-th field of the pattern line
								while(++k <= j){
									if (!matcher.find()){
										found = false;
										break;
									}
								}
								if (found){
									matcher.group();
									int len = -1;
									try{
										String num = matcher.group(4);
										if (num != null){
											len = Integer.parseInt(num);
										}
									}catch(Exception ex){
										
									}
									
									String name = matcher.group(2);
									StringBuffer buffer = new StringBuffer();
									buffer.append("{date");
									if (name != null && name.length() > 0){
										buffer.append(":").append(name);
									}
									if (len > 0){
										// A fraction longer than three digits is split off: the
										// width loses the extra characters and a NANOSEC text
										// field follows. E.g. a 26-char stamp cuts the width by 3.
										if (dateText.length() > 23){//fraction longer than milliseconds
											len -= (dateText.length()-23);
										}
										buffer.append(",charsLength=").append(len);
									}
									buffer.append(",yyyy-MM-dd:HH:mm:ss");
									if (dateText.length() > 19){
										buffer.append(".");
										for (int x=20; x < dateText.length() && x < 23; x++){
											buffer.append("S");
										}
									}
									
									buffer.append("}");
									if (dateText.length() > 23){//fraction longer than milliseconds
										buffer.append("{text:").append("NANOSEC}");
									}
									
									// The pattern text between the previous replaced field and
									// this one is copied first, so fields that are not dates keep
									// their form.
									line += patLines[i].substring(endIndex <= 0 ? 0 : endIndex, matcher.start()) + buffer.toString();
									endIndex = matcher.end();
								}
							}
						}
					}
					if (endIndex > 0 && endIndex < patLines[i].length() ){
						line = line + patLines[i].substring(endIndex);
					}
					if (endIndex == -1){
						line = patLines[i];
					}
					resultBuffer.append(line);
					if (i < patLines.length-1){
						resultBuffer.append("{eol}");
					}
				}
				result = resultBuffer.toString();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * When a KLANT_ID label appears after the start of the pattern, three regexp fields are
	 * appended. They take the first ten digits after KLID, the next ten, and whatever digits
	 * follow those twenty.
	 */
	protected String updatePatternKLANT(String pattern){
		if (pattern.indexOf(":KLANT_ID") > 0){
			pattern += "{regexp:KLID1,refName=KLANT_ID,KLID(\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d)\\d+}{regexp:KLID2,refName=KLANT_ID,KLID\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d(\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d)\\d+}{regexp:KLID3,refName=KLANT_ID,KLID\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d(\\d+)}";
		}
		return pattern;
	}

}
