/*
 * Represents a search query as a tree: a leaf holds a term string with a term type, an operator
 * type and a string type, and a branch holds child terms joined by one AND or OR operator, with an
 * optional subTerm attached. Callers build the tree through addSearchTerm, which regroups the
 * existing children when the operator changes, and read it through getChildren, which returns a
 * copy sorted so DATE-typed terms come first. normalize reshapes a built tree so time-range terms
 * hang off a DATE term and a "*" contains term is added when no word or number term is present; it
 * relies on the string-type grouping helpers and on updateTimeFrameTerms, which pulls time-range
 * terms out of nested branches. toString and getDisplayTerm render the tree as text, while copy
 * makes a shallow duplicate and clone a deep one.
 */
package zalmerio.eye.util.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.data.util.FilterHelper;

public class SearchTerm implements Serializable, Cloneable{
		
			static final long serialVersionUID = 8866967405663843985L;
		
			//term types
			public static final int SIMPLE_TERM_TYPE = 1;
			public static final int REG_EXP_TERM_TYPE = 2;
			public static final int SEARCH_ENGINE_TERM_TYPE = 3;
			public static final int LUCENE_TERM_TYPE = 4;
			
			//op types
			public static final int EQUALS_OP_TYPE = 1;
			public static final int NOT_EQUALS_OP_TYPE = 2;
			public static final int CONTAIN_OP_TYPE = 3;
			public static final int NOT_CONTAIN_OP_TYPE = 4;
			public static final int STARTS_WITH_OP_TYPE = 5;
			public static final int ENDS_WITH_OP_TYPE = 6;
			/**
			 * NUMBER_EQUALS_OP_TYPE through RANGE_OP_TYPE must stay the contiguous run 7 to 12,
			 * because isNumericalOpType tests that range rather than listing the values.
			 */
			public static final int NUMBER_EQUALS_OP_TYPE = 7;
			public static final int GREATER_THAN_OP_TYPE = 8;
			public static final int GREATER_THAN_OR_EQUALS_OP_TYPE = 9;
			public static final int SMALLER_THAN_OP_TYPE = 10;
			public static final int SMALLER_THAN_OR_EQUALS_OP_TYPE = 11;
			public static final int RANGE_OP_TYPE = 12;
			public static final int DATE_EQUALS_OP_TYPE = 13;
			
			public static final int BOOLEAN_OP_TYPE = 14;
			
			public static final int NOT_SUPPORTED_OP_TYPE = -1;
			
			//boolean operations
			public static final int AND = 1;
			public static final int OR = 2;
			/**
			 * A node whose childrenOperator is still UNDEFINED refuses the single-argument
			 * addSearchTerm, and toString and getDisplayTerm put no joining word between its
			 * children.
			 */
			public static final int UNDEFINED = -1;
			
			//string/term types
			public static final int WORD = 1;
			/**
			 * When string-type groups are collected, NUM leaves are counted as WORD, so a number
			 * and a word term fall into the same group.
			 */
			public static final int NUM = 2;
			public static final int DATE = 3;
			public static final int TIME_RANGE = 4;
			/**
			 * This is the default for nodes made with the no-argument constructor; normalize reads
			 * it as "decide from the leaves below".
			 */
			public static final int NO_STRING_TYPE = 0;

		    protected int termType;
			protected String term;
			protected int opType;
			protected int stringType;
			/**
			 * The list is raw, and every cast in this class assumes it holds only SearchTerm
			 * objects.
			 */
			protected ArrayList children = new ArrayList();
			protected int childrenOperator = UNDEFINED;
			protected boolean matchWholeWords = false;
			protected boolean isNot = false;
			protected boolean isBoolean = false;
			protected int[] columns;
			protected boolean isRegExp = false;
			protected boolean isWildcard =  false;
			protected boolean isExactMatch = false;
			/**
			 * normalize attaches time-range terms to a DATE term through this field; clone
			 * deep-copies it, but copy shares it.
			 */
			protected SearchTerm subTerm = null;
			protected Object data = null;
			/**
			 * The setter pushes this flag down to the current children, while copy leaves it and
			 * forceUseNonOptimizeNullSearch unchanged on the receiving node.
			 */
			protected boolean forceIpTokensSplit = false;
			protected boolean forceUseNonOptimizeNullSearch = false;
		
			/**
			 * The comparator keeps no state, so one static instance serves every getChildren call.
			 */
			protected static final SearchTermComparator SEARCH_TERM_COMPARATOR = new SearchTermComparator();
			
			/**
			 * Leaves term null and stringType at NO_STRING_TYPE, which is how branch nodes are
			 * usually made here.
			 */
			public SearchTerm(){
			}
			
			/**
			 * Defaults the string type to WORD and turns off whole-word matching.
			 */
			public SearchTerm(String term, int termType, int opType){
				this(term, termType, opType, WORD, false);
			}
			
			public SearchTerm(String term, int termType, int opType, int stringType, boolean matchWholeWords){
				setTerm(term);
				setTermType(termType);
				setOpType(opType);
				setStringType(stringType);
				setMatchWholeWords(matchWholeWords);
			}
			
			public String getTerm() {
				return term;
			}

			public void setTerm(String term) {
				this.term = term;
			}

			public int getTermType() {
				return termType;
			}

			public void setTermType(int termType) {
				this.termType = termType;
			}

			public int getOpType() {
				return opType;
			}

			public void setOpType(int opType) {
				this.opType = opType;
			}
			
			/**
			 * Appends a child under operator op, and when op differs from the current operator it
			 * first pushes the existing children down one level. Example: children a and b under
			 * AND, then adding c with OR gives this node the children [wrapper(a AND b), c] under
			 * OR, which renders as "(a and b) or c".
			 */
			public void addSearchTerm(SearchTerm term, int op) {
				if (childrenOperator != UNDEFINED && op != childrenOperator) {
					// Only children and childrenOperator move into the wrapper; this node's own
					// term and flags stay where they are.
					SearchTerm newTerm = new SearchTerm(null, termType, op);
					newTerm.children = children;
					newTerm.childrenOperator = childrenOperator;
					children = new ArrayList();
					// The wrapper's term is always null at this point, so it is added only if
					// earlier children existed; an operator set without any children leaves
					// nothing to wrap.
					if (newTerm.hasChildren() || newTerm.term != null) {
						children.add(newTerm);
					}				
					children.add(term);
				}
				else {
					children.add(term);
				}			
				// op becomes the operator for every later add and for how all the children are
				// joined.
				childrenOperator = op;
			}
			
			
			/**
			 * Appends under the current operator without changing it; a null term is ignored, and
			 * an exception is thrown while the operator is UNDEFINED.
			 */
			public void addSearchTerm(SearchTerm term) throws Exception {
				if(term == null){
					return;
				}
				if (childrenOperator == UNDEFINED) {
					throw new Exception("cannot add children: parent boolean operator is not defined");
				}			
				children.add(term);
			}
			
			public boolean hasChildren(){
				return (children != null && children.size() > 0);	
			}
			
			/**
			 * Returns a fresh array in comparator order, so rearranging it does not touch the
			 * stored list, although its elements are the same objects the tree holds.
			 */
			public SearchTerm[] getChildren(){
				if(children == null){
					return null;
				}
				// The list is cloned before sorting so the stored children keep their insertion
				// order, which equals and updateTimeFrameTerms depend on.
				ArrayList result = (ArrayList) children.clone();
				Collections.sort(result, SEARCH_TERM_COMPARATOR);
				return (SearchTerm[]) result.toArray(new SearchTerm[result.size()]);
			}
			
			public int getNumberOfChildren(){
				if (children == null) {
					return 0;
				}
				return children.size();
			}
			
			public void setChildren(ArrayList children) {
				this.children = children;
			}
			
			public int getChildrenOperator() {
				return childrenOperator;
			}
			
			public void setChildrenOperator(int childrenOperator) {
				this.childrenOperator = childrenOperator;
			}
			
			public int getStringType() {
				return stringType;
			}
			
			public void setStringType(int stringType) {
				this.stringType = stringType;
			}
			
			public boolean isMatchWholeWords() {
				return matchWholeWords;
			}

			public void setMatchWholeWords(boolean matchWholeWords) {
				this.matchWholeWords = matchWholeWords;
			}
			
			/**
			 * Prints this node's own term and then its children, joined by " and " or " or ".
			 * Example: the children x and y under OR with isNot set give "(not (x or y))".
			 */
			public String toString(){
				SearchTerm[] terms = getChildren();
				StringBuffer sb = new StringBuffer("");
				// Parentheses are added only for more than one child, so a single child prints
				// bare.
				if (terms.length > 1) {
					sb.append("(");
				}
				
				if (term != null) {
					sb.append(term);
				}				
				
				for(int i=0; i<terms.length; i++){
					if (i > 0) {
						switch (childrenOperator) 
						{
							case AND:
								sb.append(" and ");
								break;
							case OR:
								sb.append(" or ");
								break;
						}
					}
					// With matchWholeWords set, each child's text is wrapped in single
					// backslashes, for example \x\.
					if (isMatchWholeWords()) {
						sb.append("\\");
					}
					sb.append(terms[i].toString());
					if (isMatchWholeWords()) {
						sb.append("\\");
					}
				}			
				
				if (terms.length > 1) {
					sb.append(")");
				}
				
				String result = sb.toString();
				if (isNot()) {
					result = "(not " + result + ")";
				}
				
				return result;
			}

			/**
			 * Two terms are equal when their opType, childrenOperator, term text, matchWholeWords
			 * and children are equal; termType, stringType, isNot, columns and subTerm are
			 * ignored.
			 */
			public boolean equals(Object obj) {
				if(obj == null || !(obj instanceof SearchTerm)){
					return false;
				}
				SearchTerm st = (SearchTerm)obj;			
				return (opType == st.opType &&
					childrenOperator == st.childrenOperator &&				
					((term == null && st.term == null) || (term != null && term.equals(st.term))) &&
					matchWholeWords == st.matchWholeWords &&
					childrenEqaul(children, st.children));
			}
			
			/**
			 * Compares children pairwise in stored (unsorted) order, so the same children added in
			 * a different order are not equal; two null lists count as equal.
			 */
			private boolean childrenEqaul(ArrayList c1, ArrayList c2){
				if (c1 == null) {
					return (c2 == null);
				} else if (c2 == null) {
					return false;
				}
				int size1 = c1.size();
				int size2 = c2.size();
				
				if (size1 != size2) {
					return false;
				}
				
				for (int i=0; i<size1; i++) {
					SearchTerm st1 = (SearchTerm)c1.get(i);
					SearchTerm st2 = (SearchTerm)c2.get(i);
					if (!st1.equals(st2)) {
						return false;
					}
				}
				
				return true;
			}
			
			/**
			 * Shallow: this node ends up sharing the children list, columns, subTerm and data with
			 * the source, so adding to either node's children afterwards shows up in both.
			 */
			public void copy(SearchTerm searchTerm){
				if(searchTerm == null){
					return;
				}
				this.termType = searchTerm.termType;
				this.term = searchTerm.term;
				this.opType = searchTerm.opType;
				this.stringType = searchTerm.stringType;
				this.children = searchTerm.children;
				this.childrenOperator = searchTerm.childrenOperator;
				this.matchWholeWords = searchTerm.matchWholeWords;
				this.isNot = searchTerm.isNot;
				this.isBoolean = searchTerm.isBoolean;
				this.columns = searchTerm.columns;
				this.isRegExp = searchTerm.isRegExp;
				this.isWildcard = searchTerm.isWildcard;
				this.isExactMatch = searchTerm.isExactMatch;
				this.subTerm = searchTerm.subTerm;
				this.data = searchTerm.data;
			}
			
			/**
			 * Deep for the tree structure: the children and subTerm are cloned recursively, while
			 * columns and data keep the references that Object.clone copied.
			 */
			public Object clone(){
				SearchTerm term = null;
				try {
					term = (SearchTerm) super.clone();
					//address children
					term.children = new ArrayList();
					// Children are taken from getChildren, so the copy stores them in comparator
					// order with DATE terms first.
					SearchTerm[] terms = getChildren();
					if(terms != null){
						for(int i=0; i<terms.length; i++){
							SearchTerm t = (SearchTerm)terms[i].clone();
							if(t != null){
								try {
									term.addSearchTerm(t);
								} catch (Exception e) {
									log.error("Failed to add term " + t.getTerm(), e);
								}
							}
						}
					}					
					//address sub term
					SearchTerm subTerm = getSubTerm();
					// The sub term is cloned recursively so the copy does not share it with the
					// source.
					if(subTerm != null){
						subTerm = (SearchTerm)subTerm.clone();
						if(subTerm != null){
							try {
								term.subTerm = subTerm;
							} catch (Exception e) {
								log.error("Failed to add sub term " + subTerm.getTerm(), e);
							}
						}
					}
				} catch (CloneNotSupportedException e) {
					log.error("Failed to clone search term " + getTerm(), e);
				} 
				return term;
			}
			
			/**
			 * Puts DATE-typed terms ahead of the others; pairs with no DATE term compare as 0, so
			 * the stable Collections.sort keeps their insertion order.
			 */
			static class SearchTermComparator implements Comparator, Serializable{
				
				private static final long serialVersionUID = 6049541751200542496L;

				public int compare(Object arg0, Object arg1) {
					if(arg0 == arg1){
						return 0;
					}
					if(arg0 == null){
						return -1;
					}
					if(arg1 == null){
						return 1;
					}
					SearchTerm st0 = (SearchTerm)arg0;
					SearchTerm st1 = (SearchTerm)arg1;
					
					// st0 is tested first, so two DATE terms also give -1.
					if(st0.getStringType() == SearchTerm.DATE){
						return -1;
					}else if(st1.getStringType() == SearchTerm.DATE){
						return 1;
					}					
					return 0;
				}
				
			}
			
			/**
			 * Renders the tree for display by expanding a leaf's term over the given columns with
			 * the overload below, and joining children with " and " or " or ".
			 */
			public String getDisplayTerm(String[] colNames) {
				SearchTerm[] terms = getChildren();
				StringBuffer sb = new StringBuffer("");
				if (terms.length > 1) {
					sb.append("(");
				}
				else if (term != null) {
					// This node's own term is shown only when it has at most one child.
					sb.append(getDisplayTerm(term, colNames));
				}				
				for (int i=0; i<terms.length; i++) {
					if (i > 0) {
						switch (childrenOperator) 
						{
						case AND:
							sb.append(" and ");
							break;
						case OR:
							sb.append(" or ");
							break;
						}
					}
					sb.append(terms[i].getDisplayTerm(colNames));
				}			
				if (terms.length > 1) {
					sb.append(")");
				}				
				String result = sb.toString();			
				// Unlike toString, the "(not ...)" wrapper appears only around a group of more
				// than one child.
				if (terms.length > 1 && isNot()) {
					result = "(not " + result + ")";
				}				
				return result;
			}
			
			/**
			 * Expands one value into one clause per column, using this node's opType. Example:
			 * columns a and b with CONTAIN_OP_TYPE and value x give "(A contains x) OR (B contains
			 * x)", where A and B are the names FilterHelper returns.
			 */
			public String getDisplayTerm(String searchString, String[] colNames) {				
				StringBuffer queryString = new StringBuffer();				
				// Without columns the value is returned unchanged.
				if (colNames == null || colNames.length == 0) {
					queryString.append(searchString);					
				} else {
					int opType = getOpType();
					
					for (int i=0; i<colNames.length; i++) {
						if (queryString.length() > 0) {
							queryString.append(" OR ");
						}
						
						queryString.append("(");
						String colName = FilterHelper.getColumnNameForQueryFilter(colNames[i]);
						// Operator types not listed here leave an empty "()" clause for that
						// column.
						switch (opType) 
						{
							case EQUALS_OP_TYPE: 
								queryString.append(colName);
								queryString.append(" = ");
								queryString.append(searchString);
								break;
							case NOT_EQUALS_OP_TYPE:
								queryString.append(colName);
								queryString.append(" != ");
								queryString.append(searchString);
								break;
							case CONTAIN_OP_TYPE:
								queryString.append(colName);
								queryString.append(" contains ");
								queryString.append(searchString);									
								break;
							case NOT_CONTAIN_OP_TYPE:
								queryString.append("not (");
								queryString.append(colName);
								queryString.append(" contains ");
								queryString.append(searchString);
								queryString.append(")");
								break;
							case NUMBER_EQUALS_OP_TYPE:
								queryString.append(colName);
								queryString.append(" = ");
								queryString.append(searchString);
								break;
						}						
						
						queryString.append(")");
					}
				}
				
				return queryString.toString();		
			}
			
			/**
			 * True for 7 to 12, that is number equals, the four comparisons and range.
			 */
			public static boolean isNumericalOpType(int opType) {
				return (opType >= NUMBER_EQUALS_OP_TYPE && opType <= RANGE_OP_TYPE);
			}
			
			/**
			 * Returns null for any type it does not list, such as STARTS_WITH_OP_TYPE,
			 * RANGE_OP_TYPE or DATE_EQUALS_OP_TYPE.
			 */
			public static String getOpTypeString(int opType){
				if(opType == EQUALS_OP_TYPE){
					return "=";
				}
				if(opType == NOT_EQUALS_OP_TYPE){
					return "!=";
				}
				if(opType == CONTAIN_OP_TYPE){
					return "contains";
				}
				if(opType == NOT_CONTAIN_OP_TYPE){
					return "not contains";
				}
				if(opType == NUMBER_EQUALS_OP_TYPE){
					return "=";
				}
				if(opType == GREATER_THAN_OP_TYPE){
					return ">";
				}
				if(opType == GREATER_THAN_OR_EQUALS_OP_TYPE){
					return ">=";
				}
				if(opType == SMALLER_THAN_OP_TYPE){
					return "<";
				}
				if(opType == SMALLER_THAN_OR_EQUALS_OP_TYPE){
					return "<=";
				}
			
				return null;
			}
			
			/**
			 * Reshapes the tree in place so time ranges become attached to a DATE term and a word
			 * search is always present. Example: children [WORD "error", TIME_RANGE tr] become
			 * [DATE "*" with subTerm tr, "error"], because no DATE child existed and a WORD one
			 * did.
			 */
			public void normalize(){
				SearchTerm[] terms = getChildren();
				if(terms == null || terms.length <= 0){
					int stringType = getStringType();
					// Of the leaf cases, only a TIME_RANGE leaf is changed; any other leaf is left
					// as it is.
					if(stringType == TIME_RANGE){
						SearchTerm st = new SearchTerm();
						//date term
						SearchTerm dateTerm = SearchTermConverter.createSearchTerm(
								"*", //string
								SearchTerm.SEARCH_ENGINE_TERM_TYPE, //term type
								getOpType(), //op type
								false, //match whole words
								SearchTerm.DATE, //string type
								false); //is not
						// The clone is taken before copy(st) overwrites this node, so the sub term
						// keeps the original time-range leaf and does not point back at the
						// rebuilt node.
						SearchTerm subTerm = (SearchTerm)this.clone();
						dateTerm.setSubTerm(subTerm);
						// After both children are added, copy(st) turns this node into an AND
						// branch of the DATE term and a "*" contains term, sharing st's children
						// list.
						st.addSearchTerm(dateTerm, AND);
						
						//the rest 
						SearchTerm allSearchTerm = new SearchTerm("*", getTermType(), getChildrenOperator());
						// The constructor received childrenOperator as an op type, so
						// CONTAIN_OP_TYPE is set here explicitly.
						allSearchTerm.setOpType(CONTAIN_OP_TYPE);
						st.addSearchTerm(allSearchTerm, AND);
						
						//copy
						copy(st);
					}
				}else{					
					//group children by string type
					ArrayList newChildren = new ArrayList();
					// Children are filed by resolved string type, so the checks below can ask
					// whether any WORD, NUM, DATE or TIME_RANGE term exists.
					HashMap<Integer, List<SearchTerm>> termsByStringType = new HashMap();
					boolean hasWordTerm = false;
					for(int i=0; i<terms.length; i++){
						boolean added = false;
						SearchTerm term = terms[i];
						int stringType = term.getStringType();						
						// A child without its own string type, usually a branch, is resolved from
						// the groups of its leaves.
						if(stringType == NO_STRING_TYPE){
							//get standing string type
							HashSet<Integer> stringTypes = term.getAllStringTypeGroups();
							if(stringTypes != null && stringTypes.size() > 0){
								Iterator<Integer> it = stringTypes.iterator();
								// If all its leaves fall in one group, the child is filed whole
								// under that group.
								if(stringTypes.size() == 1){
									stringType = it.next();
								}else{
									//get children by string type group
									SearchTerm[] searchTermByStringTypeGroups = term.getSearchTermsByStringTypeGroups();
									// null means some grandchild mixes groups;
									// updateTimeFrameTerms lifts the time-range leaves out into a
									// child of their own, and the split is tried again.
									if(searchTermByStringTypeGroups == null){
										//update time frame terms
										term.updateTimeFrameTerms();
										searchTermByStringTypeGroups = term.getSearchTermsByStringTypeGroups();
									}
									
									if(searchTermByStringTypeGroups != null){
										List<SearchTerm> nonTimeRangeSearchTerms = new ArrayList();
										for(int j=0; j<searchTermByStringTypeGroups.length; j++){
											SearchTerm groupSearchTerm = searchTermByStringTypeGroups[j];
											int groupStringType = groupSearchTerm.getStringType();
											// A group child that has no string type of its own is
											// filed under its single leaf group when it has one.
											if(groupStringType == SearchTerm.NO_STRING_TYPE){
												HashSet<Integer> strTypes = groupSearchTerm.getAllStringTypeGroups();
												if(strTypes != null && strTypes.size() > 0 && strTypes.size() == 1){
													Iterator<Integer> it1 = strTypes.iterator();
													stringType = it1.next();
													groupStringType = stringType;
													if(stringType == SearchTerm.WORD){
														hasWordTerm = true;
													}
												}
											}
											//add it to term list by string type
											List<SearchTerm> stringTypeTerms = termsByStringType.get(groupStringType);
											if(stringTypeTerms == null){
												stringTypeTerms = new ArrayList();
												termsByStringType.put(groupStringType, stringTypeTerms);
											}
											stringTypeTerms.add(groupSearchTerm);
											
											if(groupStringType != SearchTerm.TIME_RANGE){
												//add it to the new children												
												nonTimeRangeSearchTerms.add(groupSearchTerm);
											}																									
										}
										// The non-time-range groups replace the mixed child,
										// either directly when there is one or under a new AND
										// node when there are several.
										if(nonTimeRangeSearchTerms.size() > 0){
											if(nonTimeRangeSearchTerms.size() == 1){
												newChildren.add(nonTimeRangeSearchTerms.get(0));
											}else{
												SearchTerm st = new SearchTerm();												
												for(int j=0; j<nonTimeRangeSearchTerms.size(); j++){
													SearchTerm cst = nonTimeRangeSearchTerms.get(j);
													st.addSearchTerm(cst, AND);
												}
												newChildren.add(st);
											}
										}										
										// Marks the mixed child as handled, so the original node
										// itself is not filed again or added to newChildren.
										added = true;
									}
								}								
							}
						}
						// Children that are not split are filed under their resolved type and kept
						// in order, except time-range terms, which are reattached under the DATE
						// term.
						if(!added){
							List<SearchTerm> stringTypeTerms = termsByStringType.get(stringType);
							if(stringTypeTerms == null){
								stringTypeTerms = new ArrayList();
								termsByStringType.put(stringType, stringTypeTerms);
							}
							stringTypeTerms.add(term);
								
							//add new term
							if(stringType != SearchTerm.TIME_RANGE){
								newChildren.add(term);
							}
						}						
					}
					
					boolean needToSetChildren = false;
					//check for all search terms
					List<SearchTerm> searchTerms = termsByStringType.get(SearchTerm.WORD);
					// When neither a WORD nor a NUM term was found, a "*" contains term is put
					// first, so the query still has a word search.
					if(!hasWordTerm && searchTerms == null){
						searchTerms = termsByStringType.get(SearchTerm.NUM);
						if(searchTerms == null){
							//add all search term
							SearchTerm allSearchTerm = new SearchTerm("*", getTermType(), getChildrenOperator());
							allSearchTerm.setOpType(CONTAIN_OP_TYPE);							
							newChildren.add(0, allSearchTerm);
							needToSetChildren = true;
						}
					}
					
					//check for date search time
					List<SearchTerm> dateTerms =  termsByStringType.get(SearchTerm.DATE);
					List<SearchTerm> timeRangeTerms =  termsByStringType.get(SearchTerm.TIME_RANGE);
					// Time ranges need a DATE term to hang from: the single existing DATE term is
					// reused, and otherwise a new "*" DATE term is put first.
					if(timeRangeTerms != null && timeRangeTerms.size() > 0){
						SearchTerm dateTerm = null;
						if(dateTerms != null && dateTerms.size() == 1){
							dateTerm = dateTerms.get(0);
						}else{
							dateTerm = SearchTermConverter.createSearchTerm("*", 
									SearchTerm.DATE, 
									getOpType(), 
									false, 
									SearchTerm.DATE, 
									false);
							//add it to the new children
							newChildren.add(0, dateTerm);
							// newChildren must replace the children here, since the new DATE term
							// exists only in that list.
							needToSetChildren = true;
						}
						//add all time ranges
						SearchTerm subTerm = null;
						SearchTerm st = null;
						// Several time ranges are gathered under a new AND node added as a child
						// of the DATE term; a single one becomes the DATE term's subTerm.
						if(timeRangeTerms.size() > 1){
							subTerm = new SearchTerm();
							subTerm.setChildrenOperator(AND);
							dateTerm.addSearchTerm(subTerm, AND);
							st = subTerm;
						}
						for(int i=0; i<timeRangeTerms.size(); i++){
							SearchTerm trt = timeRangeTerms.get(i);
							if(st != null){
								st.addSearchTerm(trt, AND);
							}else{
								dateTerm.setSubTerm(trt);
							}							
						}	
						needToSetChildren = true;
					}
					
					// When nothing was added and there were no time ranges, newChildren is dropped
					// and the original children stay.
					if(needToSetChildren){
						setChildren(newChildren);
					}
				}
			}
			
			/**
			 * A leaf matches on its own string type, while a branch matches only if every
			 * descendant leaf does.
			 */
			protected boolean isOfStringType(int stringType){
				 if(!hasChildren()){
					 return (getStringType() == stringType);
				 }else{
					SearchTerm[] childern = getChildren();
					for(int i=0; i<childern.length; i++){
						if(!childern[i].isOfStringType(stringType)){
							return false;
						}
					}	
				 }
				 return true;
			}
			
			/**
			 * Returns the set of leaf string-type groups under this node, which always has at
			 * least one entry.
			 */
			protected HashSet<Integer> getAllStringTypeGroups(){
				HashSet<Integer> stringTypes = new HashSet();
				updateAllStringTypeGroups(stringTypes);
				return stringTypes;
			}
			
			/**
			 * Only leaves contribute, so a branch's own stringType is ignored, and NUM is stored
			 * as WORD.
			 */
			protected void updateAllStringTypeGroups(HashSet<Integer> stringTypes){
				if(!hasChildren()){
					int stringType = getStringType();
					if(stringType == SearchTerm.NUM){
						stringType = SearchTerm.WORD;
					}
					stringTypes.add(stringType);
				}else{
					SearchTerm[] childern = getChildren();
					for(int i=0; i<childern.length; i++){
						childern[i].updateAllStringTypeGroups(stringTypes);
					}	
				}
			}
			
			/**
			 * Returns the children in sorted order when each one falls in exactly one group,
			 * returns null as soon as any child mixes groups, and returns an empty array when
			 * there are no children.
			 */
			protected SearchTerm[] getSearchTermsByStringTypeGroups(){
				List<SearchTerm> list = new ArrayList();
				SearchTerm[] children = getChildren();
				if(children != null && children.length > 0){
					for(int i=0; i<children.length; i++){
						HashSet<Integer> childStringTypes = children[i].getAllStringTypeGroups();
						if(childStringTypes != null){
							if(childStringTypes.size() != 1){
								return null;
							}else{
								list.add(children[i]);
							}
						}
					}
				}
				return list.toArray(new SearchTerm[list.size()]);
			}
			
			/**
			 * Removes TIME_RANGE terms from the subtree and adds them back as a single child of
			 * this node, wrapped in an AND node when there are several; it returns false and logs
			 * if one sits under an OR.
			 */
			protected boolean updateTimeFrameTerms(){
				List<SearchTerm> timeFrameSearchTerms = new ArrayList();
				HashSet<Integer> childrenOps = new HashSet();
				try{
					updateTimeFrameTerms(timeFrameSearchTerms, childrenOps);
					//add time ranges as a child of this term
					if(timeFrameSearchTerms.size() > 0){
						// The new child is added with this node's own operator, so the operator
						// stays the same and no wrapper is created.
						SearchTerm timeFramesSearchTerm = null;
						if(timeFrameSearchTerms.size() == 1){
							timeFramesSearchTerm = timeFrameSearchTerms.get(0);
						}else{
							timeFramesSearchTerm = new SearchTerm();
							for(int i=0; i<timeFrameSearchTerms.size(); i++){
								SearchTerm tfst = timeFrameSearchTerms.get(i);
								timeFramesSearchTerm.addSearchTerm(tfst, AND);
							}
						}
						//add as a child of this search term
						addSearchTerm(timeFramesSearchTerm, getChildrenOperator());
					}
					return true;
				}catch (Exception e) {
					log.error("Failed to update time frame search terms", e);
					return false;
				}
			}
			
			/**
			 * Collects TIME_RANGE nodes into the list and returns true so the caller removes that
			 * node; branches recurse, and any other node returns false.
			 */
			protected boolean updateTimeFrameTerms(List<SearchTerm> timeFrameSearchTerms, HashSet<Integer> childrenOps) throws Exception{
				 int stringType = getStringType();
				 if(stringType == SearchTerm.TIME_RANGE){
					 //add sub term
					 if(!childrenOps.contains(SearchTerm.OR)){
						 timeFrameSearchTerms.add(this);
						 return true;
					 }else{
						 throw new Exception("Time frame search query can not be a part of an OR phrase");
					 }
				 }else{
					if(children != null && children.size() > 0){
						// A new set is built per branch, so one branch's operator does not leak
						// into its siblings' checks.
						HashSet<Integer> cOps = new HashSet(childrenOps);
						cOps.add(getChildrenOperator());
						List<SearchTerm> childrenTemp = new ArrayList(children);
						// Walking a copy from the end means each remove(i) leaves the lower
						// indices valid; the list therefore receives the time ranges in reverse
						// child order.
						for(int i=childrenTemp.size()-1; i>=0; i--){
							SearchTerm child = childrenTemp.get(i);
							boolean remove = child.updateTimeFrameTerms(timeFrameSearchTerms, cOps);
							if(remove){
								//remove from children	
								children.remove(i);
							}
						}
						//fix term if needed
						int numChildren = children.size();
						// A branch left with one branch child takes on that child's fields, so no
						// wrapper around a single branch remains. This replaces children and
						// childrenOperator too.
						if(numChildren == 1 && ((SearchTerm)children.get(0)).hasChildren()){
							SearchTerm child = (SearchTerm)children.get(0);
							//copy it
							copy(child);
						}else if(numChildren == 0){
							// A branch emptied by the removals stays in place, because only
							// TIME_RANGE nodes return true.
							return false;
						}
					}
				}
				return false;
			}
			
			/**
			 * @return the isNot
			 */
			public boolean isNot() {
				return isNot;
			}

			/**
			 * @param isNot
			 *            the isNot to set
			 */
			public void setNot(boolean isNot) {
				this.isNot = isNot;
			}

			/**
			 * @return the isBoolean
			 */
			public boolean isBoolean() {
				return isBoolean;
			}

			/**
			 * @param isBoolean
			 *            the isBoolean to set
			 */
			public void setBoolean(boolean isBoolean) {
				this.isBoolean = isBoolean;
			}

			/**
			 * @return the columns
			 */
			public int[] getColumns() {
				return columns;
			}

			/**
			 * @param columns
			 *            the columns to set
			 */
			public void setColumns(int[] columns) {
				this.columns = columns;
			}

			public boolean isRegExp() {
				return isRegExp;
			}

			public void setRegExp(boolean isRegExp) {
				this.isRegExp = isRegExp;
			}

			public boolean isWildcard() {
				return isWildcard;
			}

			public void setWildcard(boolean isWildcard) {
				this.isWildcard = isWildcard;
			}

			/**
			 * @return the isExactMatch
			 */
			public boolean isExactMatch() {
				return isExactMatch;
			}

			/**
			 * @param isExactMatch the isExactMatch to set
			 */
			public void setExactMatch(boolean isExactMatch) {
				this.isExactMatch = isExactMatch;
			}

			/**
			 * @return the subTerm
			 */
			public SearchTerm getSubTerm() {
				return subTerm;
			}

			/**
			 * @param subTerm the subTerm to set
			 */
			public void setSubTerm(SearchTerm subTerm) {
				this.subTerm = subTerm;
			}

			/**
			 * @return the forceIpTokensSplit
			 */
			public boolean isForceIpTokensSplit() {
				return forceIpTokensSplit;
			}

			/**
			 * @param forceIpTokensSplit the forceIpTokensSplit to set
			 */
			public void setForceIpTokensSplit(boolean forceIpTokensSplit) {
				// Pushes the flag down to the current children recursively; children added later
				// keep their own value.
				this.forceIpTokensSplit = forceIpTokensSplit;
				
				SearchTerm[] terms = getChildren();
				if(terms != null){
					for (int i = 0; i < terms.length; i++) {
						terms[i].setForceIpTokensSplit(forceIpTokensSplit);
					}
				}
			}
		
			
			/**
			 * @return the forceUseNonOptimizeNullSearch
			 */
			public boolean isForceUseNonOptimizeNullSearch() {
				return forceUseNonOptimizeNullSearch;
			}

			/**
			 * @param forceUseNonOptimizeNullSearch the forceUseNonOptimizeNullSearch to set
			 */
			public void setForceUseNonOptimizeNullSearch(
					boolean forceUseNonOptimizeNullSearch) {
				// Pushes the flag down to the current children recursively, in the same way as
				// setForceIpTokensSplit.
				this.forceUseNonOptimizeNullSearch = forceUseNonOptimizeNullSearch;
				
				SearchTerm[] terms = getChildren();
				if(terms != null){
					for (int i = 0; i < terms.length; i++) {
						terms[i].setForceUseNonOptimizeNullSearch(forceUseNonOptimizeNullSearch);
					}
				}
			}

			/**
			 * @return the data
			 */
			public Object getData() {
				return data;
			}

			/**
			 * @param data the data to set
			 */
			public void setData(Object data) {
				this.data = data;
			}
			
			/**
			 * The logger is used by clone and updateTimeFrameTerms to report failures, which they
			 * log rather than rethrow.
			 */
			protected static final Logger log = Logger.getLogger(SearchTerm.class);
}
