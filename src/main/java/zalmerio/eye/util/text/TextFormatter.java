package zalmerio.eye.util.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.helpers.Transform;

import zalmerio.eye.util.text.html.HtmlFormatter;

/**
 * A text formatter which modifies text in a specific way (i.e. HTML).
 * Formatters are chained and are linked via the getNext() and setNext()
 * methods.
 * 
 * Formatters can be merged, it is up to the developer to determine what they should do.
 * The mergeFormatting() method should be overridden with this in mind.
 * 
 * A TextFormatter has a start and end position which it is responsible for formatting.
 * The position must be contained within the String submitted to the format() method.
 * Each TextFormatter has a priority, merging formatters with the same types but different 
 * priorities should result in the formatting in the TextFormatter with the higher priority.
 * 
 */
public abstract class TextFormatter implements Comparable<TextFormatter>, Cloneable {

	/** start position of this formatter in the text */
	protected int start;
	
	/** end position of this formatter in the text */
	protected int end;
	
	/** priority */
	protected int priority;
	
	/** the next formatter in the chain */
	protected TextFormatter next;
	
	/** no longer used */
	protected Pattern wordPattern = Pattern.compile("\\w");
	
	/**
	 * Maximum number of characters that truncation may run past the budget to finish a word.
	 */
	protected static int maxExtraStringLength = 20;
	
	/** Creates a TextFormatter that will start formatting at the sStartPos and finish at the sEndPos */
	public TextFormatter(int sStartPos, int sEndPos) {
		start = sStartPos;
		end = sEndPos;
	}
	
	/** Implementation class, applies formatting to the text starting and
	 * ending at the positions start and end of this class. The
	 * formatting applied is controlled by the implementation.
	 */
	public abstract void format(String sText, FormatterPosition formatterPosition);
	
	public abstract TextFormatter mergeFormatting(TextFormatter formatter);
	
	/**
	 * The type determines the kind of formatting that will be applied by the
	 * format() method. When formatters with the same type start at the same
	 * position, the one with the higher priority is kept.
	 * 
	 * @return The type of formatting that will occur over a portion of text.
	 */
	public abstract String getType(); 
	
	/**
	 * Apply the formatters, creating one string with all the formatting applied.
	 * Text between the formatters is appended without formatting.
	 */
	public String format(String sText) {
		// -1 means no limit on the amount of plain text kept.
		return format(sText, -1);
	}
	
	public String format(String sText, int maxNonFormattedLength) {
		FormatterPosition formatterPosition = new FormatterPosition(maxNonFormattedLength);
		
		format0(sText, formatterPosition);
		
		return formatterPosition.getValue();
	}
	
	/**
	 * Walks the chain recursively: gap, then formatted span, then the next node. Recursion depth
	 * equals chain length.
	 */
	public void format0(String sText, FormatterPosition formatterPosition) {
		
		int pos = formatterPosition.position;
		
		// Text between the previous formatter's end and this one's start is plain text, so it goes
		// through the length budget and is escaped. If this formatter starts before the current
		// position (overlap), nothing is added for the gap.
		if (pos < this.start) {
			formatterPosition.append(sText.subSequence(pos, this.start), false);
		}
		
		this.format(sText, formatterPosition);
		// The next formatter in the chain measures its leading gap from here, so the chain must be
		// ordered by start for every gap to be emitted once.
		formatterPosition.position = this.end;
		if (this.next != null) {
			next.format0(sText, formatterPosition);
		} else {
			// append the remaining text to the buffer
			if (this.end < sText.length()) {
				// Only the last formatter in the chain appends the tail of the text; the earlier
				// ones leave it to their successors.
				formatterPosition.append(sText.substring(this.end), false);
			}
		}
	
	}
	
	/**
	 * Carries the output buffer, the text position already consumed and the plain-text budget
	 * across one pass over the chain. Formatted text never counts against the budget.
	 */
	public static class FormatterPosition {
		
		StringBuffer sb;
		int position=0;
		int maxNonFormattedLength = -1;
		int totalNonFormattedLength = 0;
		
		public FormatterPosition(int maxNonFormattedLength) {
			this.sb = new StringBuffer();
			this.maxNonFormattedLength = maxNonFormattedLength;
		}
		
		public void append(String str) {
			this.append(str, true);
		}
		
		public void append(String str, boolean formattedText) {
			
			if (formattedText) {
				this.sb.append(str);
				return;
			} 
			
			// -1 disables the budget; the text is escaped and kept whole.
			if (this.maxNonFormattedLength == -1) {
				this.sb.append(escapeText(str));
				return;
			}
			
			int strLen = str.length();
			int maxStrLen = this.maxNonFormattedLength - this.totalNonFormattedLength;
			if (maxStrLen < 0) maxStrLen = 0;
			// A string exactly as long as the remaining budget still takes the truncating branch
			// and gets "...".
			if (strLen < maxStrLen) {
				this.sb.append(escapeText(str));
				this.totalNonFormattedLength += strLen;
			} else {
				// The budget is already spent, so only the ellipsis is written.
				if (maxStrLen <= 0) {
					this.sb.append("...");	
					// Setting the total to the maximum makes every later plain append write only
					// "...".
					this.totalNonFormattedLength = this.maxNonFormattedLength;
				} else {
					// Example: budget 4, str "testing more". The char at index 3 is 't', so the
					// scan runs on to the space at index 7 and writes "testing...". The scan stops
					// at most 20 characters past the budget, or at the string's end.
					char c = str.charAt(maxStrLen - 1);
					
					// try cut the string on a word boundary
					if (Character.isLetterOrDigit(c)){
						int i = maxStrLen;
						int toPos = maxStrLen + TextFormatter.maxExtraStringLength;
						if (toPos > strLen) {
							toPos = strLen;
						}
						for (; i < toPos; i++) {
							c = str.charAt(i);
							if (! Character.isLetterOrDigit(c)) {
								break;
							}
						}
						
						maxStrLen = i;
					}
					
					str = str.substring(0, maxStrLen);
					this.sb.append(escapeText(str));
					this.sb.append("...");	
					this.totalNonFormattedLength = this.maxNonFormattedLength;
				}
			}
		}
		
		public void append(CharSequence cs) {
			this.append(cs, true);
		}
		
		/**
		 * Same budgeting as the String overload, but the cut is made exactly at the budget without
		 * extending to a word boundary.
		 */
		public void append(CharSequence cs, boolean formattedText) {
			
			if (formattedText) {
				this.sb.append(cs);
				return;
			}			
			
			if (this.maxNonFormattedLength == -1) {
				this.sb.append(escapeText(cs));
				return;
			}
			
			int strLen = cs.length();
			int maxStrLen = this.maxNonFormattedLength - this.totalNonFormattedLength;
			if (maxStrLen < 0) maxStrLen = 0;
			if (strLen < maxStrLen) {
				this.sb.append(escapeText(cs));
				this.totalNonFormattedLength += strLen;
			} else {
				
				if (maxStrLen <= 0) {
					this.sb.append("...");
					this.totalNonFormattedLength = this.maxNonFormattedLength;
				} else {
					cs = cs.subSequence(0, maxStrLen);
					this.sb.append(escapeText(cs));
					this.sb.append("...");
					this.totalNonFormattedLength = this.maxNonFormattedLength;
				}				
			}

		}
		
		/**
		 * Escapes HTML tags in plain text so that only formatter markup reaches the output as
		 * tags.
		 */
		private static String escapeText(CharSequence cs) {
			return Transform.escapeTags(cs.toString());
		}
		
		public String getValue() {
			return this.sb.toString();
		}
		
		public StringBuffer getSb() {
			return sb;
		}


		public void setSb(StringBuffer sb) {
			this.sb = sb;
		}
 
		public int getPosition() {
			return position;
		}


		public void setPosition(int position) {
			this.position = position;
		}

		public int getMaxNonFormattedLength() {
			return maxNonFormattedLength;
		}

		public void setMaxNonFormattedLength(int maxNonFormattedLength) {
			this.maxNonFormattedLength = maxNonFormattedLength;
		}

		public int getTotalNonFormattedLength() {
			return totalNonFormattedLength;
		}

		public void setTotalNonFormattedLength(int totalNonFormattedLength) {
			this.totalNonFormattedLength = totalNonFormattedLength;
		}
	}
	
	/**
	 * Merge a list of TextFormatters into one TextFormatter.
	 * 
	 */
	public static TextFormatter merge(TextFormatter[] formatters) {
		
		if (formatters == null) {
			return null;
		}
				
		TextFormatter head = null;
		TextFormatter parent = null;
        TextFormatter curr = null;
        
        // sort the array
        Arrays.sort(formatters);
        
        while (formatters != null && formatters.length > 0) {
			// The first element has the smallest span and is the next node to emit. It is merged
			// against each of the others in turn.
			curr = formatters[0];
			TextFormatterMergeResponse response = null;
			
			// we assume the array is sorted correctly!
			if (formatters.length > 1) {
				for (int i = 1; i < formatters.length; i++) {
					 response = merge(curr, formatters[i]);
					if (response != null) {
						curr = response.merged;
						// A merge may split or advance either side, so the array slots are
						// replaced with what remains of each chain.
						formatters[0] = response.current;
						formatters[i] = response.other;
						
						if (response.currentNextCalled) {
							// Once the head has been advanced, the rest of this pass would compare
							// against a stale node, so the loop stops.
							break;
						}
						
					}
					
				}			
			}
			
			// put the array in the right place
			if (response == null || !response.currentNextCalled) {
				// if we called merge then we had already called next()
				formatters[0] = formatters[0].getNext();
			}
			
			// curr has the next one to be appended to the result chain
			if (parent != null) {
				// Appends the chosen node to the result chain. The node's own next link is
				// overwritten on the following pass.
				parent.setNext(curr);
			}
			
			if (head == null) {
				head = curr;
			}
			
			parent = curr;
			
			// Chains that ran out leave null slots. Those slots are dropped and the rest
			// re-sorted, because splitting changes start positions.
			ArrayList<TextFormatter> list = new ArrayList<TextFormatter>();
			
			for (int i = 0; i < formatters.length; i++) {
				if (formatters[i] != null) {
					list.add(formatters[i]);
				}
			}
			
			if (list.size() > 0) {
				
				formatters = list.toArray(new TextFormatter[list.size()]);

				// now resort it
		        Arrays.sort(formatters);
				
			} else {
				formatters = null;
			}
			
		}
		
		return head;
	}
	
	protected static class TextFormatterMergeResponse {
		TextFormatter merged;
    	TextFormatter current;
    	TextFormatter other;
    	boolean currentNextCalled = false;
	}
	
	/**
	 * Merges the first node of mergee's chain into current. Returns the node to emit (merged) and
	 * what remains of each chain. When current starts first and mergee begins inside it, current
	 * is cut at mergee's start and the remainder becomes a clone linked right after it.
	 */
	public static TextFormatterMergeResponse merge(TextFormatter current, TextFormatter mergee) {
		
		TextFormatterMergeResponse response = new TextFormatterMergeResponse();
		
		TextFormatter head = current;
		TextFormatter merged = current;
    	
    	int hs = head.getStart();
    	int he = head.getEnd();
    	int fs = mergee.getStart();
    	int fe = mergee.getEnd();
    	
    	// h------s1------------e1
    	//			s2-------e2    	
    	
    	if (mergee != null && head.compareTo(mergee) <= 0 && fs < he) {
    		
        	// Example: head 0-20 and mergee 8-12 become head 0-8 followed by a clone 8-20. The
        	// clone is handled on a later pass.
        	if (hs < fs) {
        		
        		// the normal position
            	
            	head.setEnd(fs);

            	// split the head
            	TextFormatter next = (TextFormatter) head.clone();
            	// clone is shallow, so the split piece shares every field but its span and link.
            	next.setStart(fs);
            	next.setEnd(he);
            	next.setNext(head.getNext());
            	
            	// re-link the nodes
            	head.setNext(next);
            	
            	merged = head;
            	
        	} else if (hs == fs) {
        		
        		String headType = head.getType();
        		String mergeeType = mergee.getType();
        		
        		if (headType != null && mergeeType != null) {
        		
	        		if (headType.equals(mergeeType)) { 
	        			
	    				int headPriority = head.getPriority();
	    				int mergeePriority = mergee.getPriority();
	    				
	    				// use the one with the higher priority
	    				if (mergeePriority > headPriority) {
	    					merged = mergee;
	    					mergee = mergee.getNext();
	    					head = head.getNext();    
	    					response.currentNextCalled = true;
	    					
	    				} else {
					
		    	    		if (fe == he) {
		    	    			// we fit exactly
		    	    			mergee = mergee.getNext();
		    	    		} else {
			        			// just update the body
			        			mergee.setStart(he);
		    	    		}
	    				}
	    					    				
	        		} else {
	        			
	        			// figure out who is the sub formatter
	        			if (head instanceof MultiTextFormatter) {
	        				
	        				MultiTextFormatter multi = (MultiTextFormatter) head;
	        				mergee = multi.addFormatter(mergee, true);
	        					        				        				
	        			} else {	        				
	
	        				// Different types on the same start are rendered together by wrapping
	        				// the head in a MultiTextFormatter that takes the head's place in the
	        				// chain.
	        				MultiTextFormatter multi = new MultiTextFormatter();

	        				multi.addFormatter(head);
	        				
	        				// re-link it (the multi formatter takes over the link to the following formatters)
	        				multi.setNext(head.getNext());
	        				
	        				merged = multi;
	        				
	        				if (fe == he) {
	        					multi.addFormatter(mergee);
	        					mergee = mergee.getNext();
	        				} else {
	        					// Only the part of the mergee that overlaps the head goes into the
	        					// multi formatter. The original keeps the overhang, starting at
	        					// he.
	        					TextFormatter tmp = (TextFormatter) mergee.clone();
	        					tmp.setEnd(he);
	        					multi.addFormatter(tmp);
	        			    	mergee.setStart(he);
	        				}
	        				
	        			}	        			
	        			
	        		}
        		}
        		
        	}
    	}
    	
		response.merged = merged;
		response.current = head;
		response.other = mergee;

		return response; 
		
	}
	
	/**
	 * This is a shallow copy that shares the next link. It returns null, with the error logged, if
	 * cloning is refused.
	 */
	public Object clone() {
		TextFormatter result = null;
		try {
			result = (TextFormatter) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone TextFormatter " + getType(), e);
		}
		
		return result;
	}
	
	// does not look at the priority
	public int compareTo(TextFormatter formatter) {
		
		if (formatter == null) {
			return 1;
		}
		
		int formatterStart = formatter.getStart();
		
		if (this.start > formatterStart) {
			return 1;
		} else if (this.start < formatterStart) {
			return -1;
		} else {
			// if the start positions are the same, we compare the end positions
			int formatterEnd = formatter.getEnd();
			
			if (this.end > formatterEnd) {
				return 1;
			} else if (this.end < formatterEnd) {
				return -1;
			}				
			
		}
		
		// must be the same
		return 0;
		
	}
	
	public TextFormatter getNext() {
		return next;
	}

	public void setNext(TextFormatter next) {
		this.next = next;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	/**
	 * Prints the whole chain from this node onward.
	 */
	public String toString() {
		String result = "position: [" + this.start + " - " + this.end + "], type: " + this.getType() + ", priority: " + this.getPriority();
		
		if (this.next != null) {
			result += " -> " + this.next.toString();
		}
		
		return result;
	}
	
	protected static final Logger log = Logger.getLogger(TextFormatter.class);
	
	public static void main(String[] args) {
		
		HtmlFormatter f1 = new HtmlFormatter(0,20,HtmlFormatter.TYPE_BACKGROUND_COLOR,HtmlFormatter.BACKGROUND_COLOR_MASK);
		HtmlFormatter n = new HtmlFormatter(30,40,HtmlFormatter.TYPE_BACKGROUND_COLOR,HtmlFormatter.BACKGROUND_COLOR_MASK);
		f1.setNext(n);
		
		System.out.println("formatter1: " + f1);
		
		HtmlFormatter f2 = new HtmlFormatter(8,12,HtmlFormatter.TYPE_BACKGROUND_COLOR,HtmlFormatter.BACKGROUND_COLOR_MASK + 1);
		n = new HtmlFormatter(15,18,HtmlFormatter.TYPE_BACKGROUND_COLOR,HtmlFormatter.BACKGROUND_COLOR_MASK + 1);
		f2.setNext(n);
		
		System.out.println("formatter2: " + f2);
		
		
		HtmlFormatter f3 = new HtmlFormatter(8,12,HtmlFormatter.TYPE_COLOR,HtmlFormatter.BACKGROUND_COLOR_MASK + 1);
		n = new HtmlFormatter(15,18,HtmlFormatter.TYPE_COLOR,HtmlFormatter.BACKGROUND_COLOR_MASK + 1);
		f3.setNext(n);
		
		System.out.println("formatter3: " + f3);
		
		TextFormatter[] formatters = new TextFormatter[3];
		
		formatters[0] = f3;
		formatters[1] = f2;
		formatters[2] = f1;
		
		TextFormatter result = TextFormatter.merge(formatters);
		
		System.out.println(result);

		String str = "this is a test this is a test this is a test this is a test";
		
		System.out.println(result.format(str, 8));
	}
	
	
}
