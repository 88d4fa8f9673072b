package zalmerio.eye.knowledge.log.pattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.knowledge.log.pattern.types.GenericPatternValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternPriorityValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternValue;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.trees.Tree;

/**
 * This class detect new patterns from group of segments candidates.
 *  
 * @see PatternNode
 */
public class MultiPatternDetection {
	/**
	 * Group 1 captures any bracket, paren or pipe characters right before a "{date...}" token and
	 * group 2 the token itself, so start(1) marks where the stop text begins.
	 */
	protected final static Pattern datePattern = Pattern.compile("([\\[\\]\\(\\)\\|]*)(\\{date[^\\}]*\\})");

	/**
	 * Detects patterns from the candidate patterns <b>nodes</b>.
	 * When date patterns are present only those are kept; duplicated patterns are removed,
	 * date patterns are merged with each other and the text before a date is turned into
	 * a stop pattern.
	 * 
	 * @param query detection query
	 * @param nodes patterns detected for the segment
	 * @return detected pattern nodes
	 */
	public PatternNode[] detectPattern(PatternDetectionQuery query, PatternNode[] nodes) {
		PatternNode[] result = nodes;
		// A null or empty node array yields an empty array here, so isDateUse is false and all
		// nodes go on to dedup.
		PatternNode[] tmpResult = mergeDatePatterns(nodes);
		
		boolean isDateUse = tmpResult != null && tmpResult.length > 0;
		
		if (isDateUse) { 
			// We have date patterns
			result = tmpResult;
		}

		// Dedup runs on the date-only set when dates exist, otherwise on every input node; the
		// first node per zalmerio pattern wins.
		result = mergeUniquePatterns(result);

		if (isDateUse) {
			// Merging only runs for date patterns, because mergeSubPatterns keeps a merge only
			// when the result still uses a date or timestamp type.
			result = mergeSubPatterns(result);
		}
		// Runs for both branches, so non-date inputs pass through unchanged unless their pattern
		// holds "{date" at index 5 or later.
		result = updatePreDatePatterns(result);
		
		return result;
	}
	
	/**
	 * This method returns date patterns only
	 */
	protected PatternNode[] mergeDatePatterns(PatternNode[] nodes) {
		// Keeps input order; nodes using both date and timestamp are added once.
		ArrayList list = new ArrayList();
		
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i].isUsingType("date") || nodes[i].isUsingType("timestamp")) {
				list.add(nodes[i]);
			}
		}
		
		return (PatternNode[]) list.toArray(new PatternNode[list.size()]);
	}
	
	/**
	 * This method returns merge list of different pattern node
	 * 
	 * @param nodes input patterns
	 * @return unique patterns in input pattern list
	 */
	protected PatternNode[] mergeUniquePatterns(PatternNode[] nodes) {
		HashSet set = new HashSet();
		ArrayList list = new ArrayList() ;
		
		for (int i = 0; i < nodes.length; i++) {
			String zalmerioPat = nodes[i].getZalmerioPattern();
			if (!set.contains(zalmerioPat)) {
				set.add(zalmerioPat);
				list.add(nodes[i]);
			}
		}
		
		return (PatternNode[]) list.toArray(new PatternNode[list.size()]);
	}	
	
	/**
	 * This method returns list of nodes where each new node is preceded by its date or
	 * timestamp merge with the nodes already kept, when such a merge exists.
	 * 
	 * @param nodes input pattern nodes
	 * @return input nodes list completed with merged date patterns
	 */
	protected PatternNode[] mergeSubPatterns(PatternNode[] nodes) {

		
		HashSet set = new HashSet();
		ArrayList list = new ArrayList() ;
		
		// Each surviving merge is put before the node that produced it, so for inputs A,B the
		// output can be A, merge(B,A), B.
		for (int i = 0; i < nodes.length; i++) {
			String zalmerioPat = nodes[i].getZalmerioPattern();
			if (!set.contains(zalmerioPat)) {
				PatternNode node = null ; 
				
				// Only the last qualifying merge against earlier kept nodes is used; earlier
				// candidates in this loop are overwritten.
				for (int j = 0; j < list.size(); j++) {
					PatternNode n = (PatternNode)list.get(j);
					PatternNode mergeNode = mergeNodes(nodes[i], n);
					
					
					if (mergeNode != null && 
							((n.isUsingType("date") || nodes[i].isUsingType("date")) 
							&& mergeNode.isUsingType("date") ||
							(n.isUsingType("timestamp") || nodes[i].isUsingType("timestamp")) 
							&& mergeNode.isUsingType("timestamp"))
												) {
						node = mergeNode ;
					}
				}
				
				// A merge whose pattern equals an already kept one is still added; only the inputs
				// are checked against the set.
				if (node != null) {
					list.add(node);
					set.add(node.getZalmerioPattern());
				}
				node = nodes[i] ;
				list.add(node);
				set.add(node.getZalmerioPattern());
			}
		}
		
		return (PatternNode[]) list.toArray(new PatternNode[list.size()]);
	}
	
	/**
	 * This method returns pattern node merge from two pattern <b>eltNode1</b> and <b>eltNode2</b>, if possible.
	 * 
	 * @param eltNode1 first element to merge
	 * @param eltNode2 second element to merge
	 * @return new pattern node mnerging <b>eltNode1</b> and <b>eltNode2</b> if they can be merged,
	 *         null otherwise.
	 */
	protected PatternNode mergeNodes(PatternNode eltNode1, PatternNode eltNode2) {
		PatternNode result = null;
		// A node with no options is treated as a one-element sequence of itself, so a leaf can
		// merge against a composite node.
		List list1 = eltNode1.getOptionsCount() == 0 ? null : eltNode1.getOptionAt(0) ;
		
		if (list1 == null) {
			list1 = new ArrayList() ;
			list1.add(eltNode1);
		}
		
		List list2 = eltNode2.getOptionsCount() == 0 ? null : eltNode2.getOptionAt(0);
		
		if (list2 == null) {
			list2 = new ArrayList() ;
			list2.add(eltNode2);
		}
		
		if (list1 != null && list2 != null && list1.size() != 0 && list2.size() != 0) {
			ArrayList list = new ArrayList();
			int pos2 = 0; 
			// Turns true once a date or timestamp node has been merged, and lets later block
			// merges fall back to string content.
			boolean afterDate = false ;
			
			for (int i = 0; i < list1.size(); i++) {
				PatternNode n1 = (PatternNode)list1.get(i);

				// Stops when the second sequence is used up; leftover elements of list1 are
				// dropped, not turned into a string node.
				if (pos2 >= list2.size()) break ;
				
				PatternNode n2 = (PatternNode)list2.get(pos2) ;
				PatternNode mergeNode = mergeSimpleNodes(n1, n2, afterDate);
				
				// We can merge these two nodes
				if (mergeNode != null) {
					if (mergeNode.isUsingType("date") || mergeNode.isUsingType("timestamp")) afterDate = true ;
					list.add(mergeNode);
					pos2 ++ ;
					continue ;
				}

				// Else we try to find a merge until the end of the two patterns
				int index1 = -1 ;
				int index2 = -1 ;
				int j, k;
				
				// Looks ahead only at block nodes in list1 for a block that merges with some later
				// element of list2, to resync the two sequences.
				for (j = i; index1 == -1 && j < list1.size(); j++) {
					PatternNode tmpNode = (PatternNode)list1.get(j);
					String type = tmpNode.getPatternType();
					
					if (type != null && type.equals("block")) {
						// When j equals i, the current list2 element already failed to merge, so
						// the search starts one position further.
						for (k = pos2 + ((i == j) ? 1 : 0); k < list2.size(); k++) {
							PatternNode tmpNode2 = (PatternNode)list2.get(k) ;
							
							mergeNode = mergeSimpleNodes(tmpNode, tmpNode2, afterDate);
							
							// We can merge these two nodes
							if (mergeNode != null) {
								index2 = k ;
								index1 = j ;
								break ;
							}
						}
					}
				}
				
				if (index1 == -1) { // We have nothing to merge
					List tmpList = list1.subList(i, list1.size());
					StringBuffer buffer = new StringBuffer() ;
					
					for (Iterator iterator = tmpList.iterator(); iterator.hasNext();) {
						PatternNode n = (PatternNode)iterator.next();
						buffer.append(n.getZalmerioPattern());
					}
						
					// now add to list this token with string type.
					String lastNodeType = list.size() > 0 ? ((PatternNode)list.get(list.size() - 1)).getPatternType() : null ;
					if (lastNodeType != null && (lastNodeType.equals("block")
							|| lastNodeType.equals("literal")
							|| lastNodeType.equals("date")
							|| lastNodeType.equals("timestamp"))
						) {
						list.add(PatternDetectionHelper.createPatternNode(buffer.toString(), "string"));
					} 
					
					// Here there are no merge so we can stop loop iteration
					break;
				} else if (index1 > i || index2 > pos2) { // We have at least one element to add															
					List tmpList1 = (index1 > i) ? list1.subList(i, index1) : new ArrayList();
					List tmpList2 = (index2 > pos2) ? list2.subList(pos2, index2) : new ArrayList();
					
					// Now we try to see if we have not include last element in tmpList1
					for (j = 0; j < tmpList1.size(); j++) {
						PatternNode tmpNode = (PatternNode)tmpList1.get(tmpList1.size() - j - 1);
						
						if (j >= tmpList2.size()) break ;
						
						PatternNode tmpNode2 = (PatternNode)tmpList2.get(tmpList2.size() - j - 1);
						
						// This sould not normaly be possible but we have a correction
						if (tmpNode == null 
								|| !tmpNode.getPatternType().equals("literal")
								|| tmpNode2.getPatternType() == null 
								|| !tmpNode2.getPatternType().equals("literal")
								|| tmpNode.getSegmentToken() == null 
								|| !tmpNode.getSegmentToken().equals(tmpNode2.getSegmentToken())) {
							break ;
						} 
					}
					
					// Shrinking both indices by the number of matching literals j makes those
					// literals be merged again as equal patterns next round.
					if (j > 0) { // We have an error previous element of index1 should not be included inside tmpList1
						index1 -= j ;
						index2 -= j ;
						tmpList1 = (index1 > i) ? list1.subList(i, index1) : new ArrayList();
						tmpList2 = (index2 > pos2) ? list2.subList(pos2, index2) : new ArrayList();		
					}
										
					StringBuffer buffer = new StringBuffer() ;
										
					for (Iterator iterator = tmpList1.iterator(); iterator.hasNext();) {
						PatternNode n = (PatternNode)iterator.next();
						buffer.append(n.getZalmerioPattern());
					}
					
					StringBuffer buffer2 = new StringBuffer() ;
					for (Iterator iterator = tmpList2.iterator(); iterator.hasNext();) {
						PatternNode n = (PatternNode)iterator.next();
						buffer2.append(n.getZalmerioPattern());
					}
					
					String bufferText = buffer.toString() ;
					
					// If list2 skipped nothing, the string node gets empty text rather than
					// list1's skipped text.
					if (buffer2.length() == 0) bufferText = "" ; 
					
					// now add to list this token with string type.
					String lastNodeType = list.size() > 0 ? ((PatternNode)list.get(list.size() - 1)).getPatternType() : null ;
					
					if (lastNodeType != null && (lastNodeType.equals("block")
							|| lastNodeType.equals("literal")
							|| lastNodeType.equals("date")
							|| lastNodeType.equals("timestamp"))
						) {
						list.add(PatternDetectionHelper.createPatternNode(bufferText, "string"));
					}
										
					// The loop increment brings i back to index1, so the resync pair is merged on
					// the next pass.
					i = index1 - 1 ;
					pos2 = index2 ;
				}
			}
			
			if (list.size() > 0) {
				result = new PatternNode() ;
				result.setSegmentToken( eltNode1.getSegmentToken());
				result.addOption(list);
			} else {
				result = null;
			}
			
			return result ;
		} else {
			return null ;
		}
	}
	
	/**
	 * Returns n1 itself for equal patterns and for priority or date merges, and changes n1 in
	 * place; callers share that instance.
	 */
	protected PatternNode mergeSimpleNodes(PatternNode n1, PatternNode n2, boolean afterDate) {
		PatternNode result = null ;
		
		if (n1.getZalmerioPattern().equals(n2.getZalmerioPattern())) {
			result = n1 ;
		} else if (n1.getPatternType() != null && n1.getPatternType().equals("block") 
				&& n2.getPatternType() != null && n2.getPatternType().equals("block")){
			PatternNode mergeNode = mergeBlockNodes(n1, n2, afterDate);
			
			if (mergeNode != null) {
				// This only changes the local copy; the caller's afterDate is set from the
				// returned node instead.
				if (mergeNode.isUsingType("date") || mergeNode.isUsingType("timestamp")) afterDate = true ;
				result = mergeNode ;		
			}						
		} else if (n1.getPatternType() != null && n1.getPatternType().equals("priority")
				&& n2.getPatternType() != null && n2.getPatternType().equals("priority")){
			PatternPriorityValue p1 = (PatternPriorityValue)n1.getPatternValue();
			String val1 = p1.getValue();
			String [] values1 = (val1 == null) ? new String[0] : val1.split(";") ;
			String token1 = n1.getSegmentToken();
			String token2 = n2.getSegmentToken();
			String [] tokens = (token1 == null) ? new String[0] : token1.split(";");
			HashSet set = new HashSet();	
			
			// We use tokens set to know the value already inside pattern possible priority
			for (int i = 0; i < tokens.length; i++) {
				set.add(tokens[i].toLowerCase());
			}
			
			// Now we look if there are other tokens in n2 to add in patterns
			boolean found = false ;
			tokens = (token2 == null) ? new String[0] : token2.split(";");
			
			for (int i = 0; i < tokens.length; i++) {
				String tok = tokens[i].toLowerCase();
				
				if (!set.contains(tok)) {
					
					for (int j = 0; j < values1.length; j++) {
						String val = values1[j].toLowerCase();
						// Prefix match either way, for example value "warn" and token "warning",
						// counts as the same priority level.
						if (tok.startsWith(val) || val.startsWith(tok)) {
							found = true ;
							if (set.contains(val)) {
								n1.setSegmentToken(token1 + ";" + tokens[i]);
								p1.setValue(val1 + ";" + tokens[i]);
								set.add(tokens[i]);
							} else {
								n1.setSegmentToken(token1 + ";" + tokens[i]);
								// When the existing value is not one of n1's own tokens, it is
								// replaced with the new token instead of being extended.
								p1.setValue(ZalmerioUtil.replaceAll(val1, values1[j], tokens[i]));
								set.add(tokens[i]);
								values1[j] = tokens[i];
							}
						}
					}
					
					if (!found) {
						n1.setSegmentToken(token1 + ";" + tokens[i]);
						p1.setValue(val1 + ";" + tokens[i]);
						set.add(tokens[i]);
					}
				}
			}
			
			// If no token shared a prefix, n1 has still been extended but null is returned, so the
			// merge is rejected.
			if (found) {
				return n1 ;
			}
		} else if (n1.getPatternType() != null && n1.getPatternType().equals("date")
				&& n2.getPatternType() != null && n2.getPatternType().equals("date")){
			// check if we can merge two patterns related
			Tree tree1 = n1.getOptionsTree();
			Tree tree2 = n2.getOptionsTree() ;
			
			if (tree1 != null && tree2 != null && tree1.canMerge(tree2)) {
				n1.merge(n2);
				return n1 ;
			}						
		}
		
		return result ;
	}

	protected PatternNode mergeBlockNodes(PatternNode n1, PatternNode n2, boolean afterDate) {
		PatternNode result = null ;
		List blockList1 = n1.getOptionAt(0); // In block we merge only one pattern
		List blockList2 = n2.getOptionAt(0);
		
		// A block is expected as exactly three parts: opening delimiter, content, closing
		// delimiter; any other shape is not merged.
		if (blockList1 != null && blockList1.size() == 3 
				&& blockList2 != null && blockList2.size() == 3) {
			PatternNode firstNode1 = (PatternNode)blockList1.get(0) ;
			PatternNode lastNode1 = (PatternNode)blockList1.get(2) ;
			PatternNode firstNode2 = (PatternNode)blockList2.get(0) ;
			PatternNode lastNode2 = (PatternNode)blockList2.get(2) ;
			
			if (!firstNode1.getZalmerioPattern().equals(firstNode2.getZalmerioPattern())
					|| !lastNode1.getZalmerioPattern().equals(lastNode2.getZalmerioPattern())) {
				return null ;
			}
			
			PatternNode block1 = (PatternNode)blockList1.get(1);
			PatternNode block2 = (PatternNode)blockList2.get(1) ;
			PatternNode mergeNode = mergeNodes(block1, block2);
			
			if (mergeNode == null && block1.getOptionsCount() == 0 && block2.getOptionsCount() == 0) {
				// In this case blocks content are simple node and try to merge them
				// that can be possible if patterns are different and for exemple string corresponding source
				// ident list. 
				mergeNode = mergeSimpleNodes(block1, block2, afterDate);
			}
			
			if (mergeNode != null) {
				PatternNode newNode = PatternDetectionHelper.createPatternNode(n1.getSegmentToken(), "block");
				ArrayList l = new ArrayList(); 
				l.add(firstNode1);
				l.add(mergeNode);
				l.add(lastNode1);
				newNode.addOption(l);
				mergeNode = newNode;
			}

			if (mergeNode == null) {
				// A date block that cannot merge is not widened to a string before a date has been
				// merged, so the start of the pattern stays sharp.
				if ((n1.isUsingType("date") || n1.isUsingType("timestamp")) && !afterDate) {
					// return now if n1 uses date but is not yet after a date (otherwise 
					// detection of begin and pattern can be wrong)
					return null ;
				}
				
				// fall back to a block with a string content
				PatternNode newNode = PatternDetectionHelper.createPatternNode(n1.getSegmentToken(), "block");
				ArrayList l = new ArrayList(); 
				l.add(firstNode1);
				l.add(PatternDetectionHelper.createPatternNode(block1.getSegmentToken(), "string"));
				l.add(lastNode1);
				newNode.addOption(l);
				result = newNode ;
			} else {
				result = mergeNode ;
			}
		}

		return result ;
	}
	
	protected PatternNode[] updatePreDatePatterns(PatternNode[] nodes) {
		ArrayList list = new ArrayList();
		
		for (int i = 0; i < nodes.length; i++) {
			String zalmerioPat = nodes[i].getZalmerioPattern();

			// A date at index 5 or beyond counts as text before the date; earlier dates are kept
			// as they are.
			if (zalmerioPat.indexOf("{date") >= 5) {
				// index is used to deport pre date pattern of beginpattern
				// in the first or second level
				
				Matcher m = datePattern.matcher(zalmerioPat);
							
				// groupCount is always 2 for datePattern, so only find() decides this branch.
				if (m.find() && (m.groupCount()) <= 2) {
					int start1 = m.start(1);
					int start2 = m.start(2);
					
					// need to update pattern with a pre date {text,stopPattern=...} pattern
					if (start1 > 0) {
						String stopPattern = ZalmerioUtil.getDatePatternAsRegExp(zalmerioPat);
						
						// we are in the case of {date({date}), here we can not extract
						// a specific pattern after date so we do not take into account of such pattern
						if (stopPattern != null && stopPattern.length() > 0) { 
										
							if (start1 < start2) {
								// The delimiters before the date are escaped and put before the
								// date regex, so the text stops right at "[" in "xx [{date}".
								stopPattern = ZalmerioUtil.updateRegExpSpecialChars(zalmerioPat.substring(start1, start2)) + stopPattern;
							}
							// The text before start1 is dropped and replaced by the stop-pattern
							// text token.
							String pattern = "{text,stopPattern=" + stopPattern + "}" + zalmerioPat.substring(start1);
													
							double dateWeight = nodes[i].getMaxDateWeight();
							int datePosition = nodes[i].getDatePosition();
							PatternNode node = new PatternNode();
							node.setWeight(dateWeight);
							node.setPosition(datePosition);
							PatternValue patternValue = new GenericPatternValue("date", pattern);
							node.setPatternValue(patternValue);
							list.add(node);
						}
					}
				} else {
					list.add(nodes[i]);
				}	
			} else {
				// TODO zalmerio offer only one date for log part and it is in beginPattern 
				// we can not offer two dates or a date outside the beginPattern.
				list.add(nodes[i]);
			}
		}
		
		return (PatternNode[]) list.toArray(new PatternNode[list.size()]);	
	}
}
