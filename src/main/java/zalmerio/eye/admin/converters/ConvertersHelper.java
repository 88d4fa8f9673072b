package zalmerio.eye.admin.converters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.formats.ZalmerioFormat;

public class ConvertersHelper {
	/**
	 * Splits converter list (from head) into array of linked lists by EOL converters.
	 * 
	 * @param conv
	 *            the converters list head.
	 * @return returns a split list of converters.
	 * @throws Exception
	 */
	public final static ZalmerioConverter[] splitConvertersByEOL(ZalmerioConverter conv) throws Exception {
		ArrayList list = new ArrayList();
		if (conv != null) {
			// Works on a clone so the caller's list is never relinked; each kept node below is
			// cloned again before it is attached.
			conv = (ZalmerioConverter) conv.clone();
			ZalmerioConverter head = conv;
			ZalmerioConverter tmp = conv;

			// Each segment ends at an EOL converter, which itself is dropped; a trailing EOL adds
			// no empty segment, and a null head gives an empty array.
			while (tmp != null) {
				tmp = conv.getNext();
				if (tmp == null) {
					list.add(head);
				} else
					if (tmp instanceof EOLZalmerioConverter) {
						conv.setNext(null);
						list.add(head);
						if (tmp.getNext() != null) {
							// The node after the EOL starts the next segment and becomes its head.
							head = conv = (ZalmerioConverter) tmp.getNext().clone();
							tmp = head;
						} else {
							tmp = null;
						}
					} else {
						tmp = (ZalmerioConverter) tmp.clone();
						// The false flag is passed whenever a clone is linked in; its effect lies
						// in ZalmerioConverter.
						conv.setNext(tmp, false);
						conv = tmp;
					}
			}
		}
		return (ZalmerioConverter[]) list.toArray(new ZalmerioConverter[list.size()]);
	}

	/**
	 * Splits converter list (from head) into array of linked lists by Literals.
	 * 
	 * @param conv
	 * @param literals
	 *            literals to split by. if null splits all literals!
	 * @return conv list.
	 * @throws Exception
	 */
	public final static ZalmerioConverter[] splitConvertersByLiteral(ZalmerioConverter conv, String literals[]) throws Exception {
		HashSet set = new HashSet();
		
		if(literals != null) {
			for(int i = 0; i < literals.length; i++) {
				set.add(literals[i].toLowerCase());
			}
		}

		ArrayList list = new ArrayList();
		if (conv != null) {
			conv = (ZalmerioConverter) conv.clone();
			// A leading matching literal is dropped by skipping to a clone of its successor; if it
			// is the only node it stays as the head.
			if(conv != null && (conv instanceof LiteralZalmerioConverter)) {
				LiteralZalmerioConverter lit = (LiteralZalmerioConverter) conv;
				// Matching ignores case on both sides; an empty or null literal array matches
				// every literal.
				if(set.size() == 0 || set.contains(lit.getPattern().toLowerCase()))	 {
					if(conv.getNext() != null) {
						conv = (ZalmerioConverter) conv.getNext().clone();
					}
					lit.setNext(null);
				}
			}
			ZalmerioConverter head = conv;
			ZalmerioConverter tmp = conv;

			while (tmp != null) {
				tmp = conv.getNext();
				if (tmp == null) {
					list.add(head);
				} else
					if (tmp instanceof LiteralZalmerioConverter) {
						LiteralZalmerioConverter lit = (LiteralZalmerioConverter) tmp;
						 // Same split rule as for EOL, but only for literals whose pattern is in
						 // the set.
						 if(set.size() == 0 || set.contains(lit.getPattern().toLowerCase())) {
							conv.setNext(null);
							list.add(head);
							if (tmp.getNext() != null) {
								head = conv = (ZalmerioConverter) tmp.getNext().clone();
								tmp = head;
							} else {
								tmp = null;
							}
						} else {
							tmp = (ZalmerioConverter) tmp.clone();
							conv.setNext(tmp, false);
							conv = tmp;
						}
					} else {
						tmp = (ZalmerioConverter) tmp.clone();
						conv.setNext(tmp, false);
						conv = tmp;
					}
			}
		}
		return (ZalmerioConverter[]) list.toArray(new ZalmerioConverter[list.size()]);
	}

	/**
	 * Returns true if the converters list ends with an EOE converter.
	 * 
	 * @param head
	 *            of conv list.
	 * @param b
	 *            true - remove EOE! false - leave EOE.
	 * @return true only if the list ends with EOE.
	 */
	public static boolean isUsingOneEntity(ZalmerioConverter head, boolean b) {
		ZalmerioConverter conv = head;
		if (conv == null) return false;
		for (; conv != null && conv.getNext() != null; conv = conv.getNext()) {
			if ((conv.getNext() instanceof EOEZalmerioConverter) && (conv.getNext().getNext() == null)) {
				if (b)
					conv.setNext(null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies all converters up to endIndex.
	 * 
	 * @param head
	 *            convs head.
	 * @param endIndex
	 *            last copy index.
	 * @return converters copy.
	 * @throws Exception
	 */
	public static ZalmerioConverter copyList(ZalmerioConverter head, int endIndex) throws Exception {
		return copyList(head, 0, endIndex);
	}

	/**
	 * Copies converters from startIndex up to endIndex.
	 * 
	 * @param head
	 *            convs head.
	 * @param startIndex
	 *            first copy index.
	 * @param endIndex
	 *            last copy index.
	 * @return converters copy.
	 * @throws Exception
	 */
	public static ZalmerioConverter copyList(ZalmerioConverter head, int startIndex, int endIndex) throws Exception {
		// Indexes are zero based and inclusive: endIndex 2 copies three nodes. A list shorter than
		// endIndex is copied to its end.
		if (head == null || endIndex < 0 || startIndex > endIndex) return null;
		ZalmerioConverter tmp = (ZalmerioConverter) head.clone();
		ZalmerioConverter result = tmp;

		ZalmerioConverter next = tmp.getNext();
		int i = 0;
		while (next != null && (i++ < endIndex)) {
			next = (ZalmerioConverter) next.clone();
			// Nodes before startIndex are cloned but not kept; the copy starts at the node at
			// startIndex. With startIndex 0 the head clone is the result.
			if (i == startIndex)
				result = next;
			else
				tmp.setNext(next, false);
			tmp = next;
			next = tmp.getNext();
		}
		// Cuts the copy after endIndex so no link points back into the source list.
		tmp.setNext(null);
		return result;
	}

	/**
	 * Returns last string converter position.
	 * 
	 * @param head
	 *            head of converters list.
	 * @return last string converter position or -1 if not found.
	 */
	public static int findLastStringConverter(ZalmerioConverter head) {
		ZalmerioConverter cur = head;
		int result = -1;
		int i = 0;
		while (cur != null) {
			if (cur.isStringConverter()) result = i;
			cur = cur.getNext();
			i++;
		}
		return result;
	}

	/**
	 * Returns first string converter position.
	 * 
	 * @param head
	 *            head of converters list.
	 * @return first string converter position or -1 if not found.
	 */
	public static int findFirstStringConverter(ZalmerioConverter head) {
		return findFirstStringConverter(head, 0);
	}

	/**
	 * Returns first string converter position.
	 * 
	 * @param head
	 *            head of converters list.
	 * @param start
	 *            index (the first to check).
	 * @return first string converter position or -1 if not found.
	 */
	public static int findFirstStringConverter(ZalmerioConverter head, int start) {
		ZalmerioConverter cur = head;
		int result = -1;

		int i = 0;
		while (cur != null) {
			if (i >= start && cur.isStringConverter()) {
				result = i;
				break;
			}
			cur = cur.getNext();
			i++;
		}
		return result;
	}

	/**
	 * Counts the converters in the list.
	 * 
	 * @param head
	 *            head of converters list.
	 * @return converters count.
	 */
	public static int getConvertersCount(ZalmerioConverter head) {
		int result = 0;
		ZalmerioConverter tmp = head;
		while (tmp != null) {
			result++;
			tmp = tmp.getNext();
		}
		return result;
	}

	/**
	 * Counts the converters up to and including the last pattern column.
	 * 
	 * @param head
	 *            head of converters list.
	 * @return converter pattern count.
	 */
	public static int getPatternConvertersCount(ZalmerioConverter head) {
		int result = 0;
		ZalmerioConverter tmp = head;
		int i = 0;
		while (tmp != null) {
			i++;
			if (tmp.isPatternColumn()) {
				result = i;
			}
			tmp = tmp.getNext();

		}
		return result;
	}

	/**
	 * Returns the node at zero based pos, or null when the list is shorter; a negative pos returns
	 * head.
	 */
	public static ZalmerioConverter getConverterAt(ZalmerioConverter head, int pos) {
		ZalmerioConverter tmp = head;
		ZalmerioConverter result = null;
		int i = 0;
		while (tmp != null && i < pos) {
			i++;
			tmp = tmp.getNext();
		}
		if (tmp != null) result = tmp;
		return result;
	}

	/**
	 * Gets a copy of the converters up to the first string converter.
	 * 
	 * @param head
	 *            of converters list.
	 * @return head to copy of part.
	 * @throws Exception
	 */
	public final static ZalmerioConverter getPartialPattern(ZalmerioConverter head) throws Exception {
		int index = findFirstStringConverter(head);
		int count = getConvertersCount(head);
		// Null when no string converter exists or it is the last node. copyList copies indexes 0
		// to index, so the string converter itself is included.
		if (index >= 0 && index < count - 1)
			return copyList(head, index);
		else
			return null;
	}

	/**
	 * Gets a copy of the pattern converters from the last string converter on.
	 * 
	 * @param head
	 *            of converters list.
	 * @return head to copy of part.
	 * @throws Exception
	 */
	public final static ZalmerioConverter getPartialEndPattern(ZalmerioConverter head) throws Exception {
		int index = findLastStringConverter(head);
		int count = getPatternConvertersCount(head);
		// count is one past the last pattern column, so index must lie before it. E.g. string at
		// 2, last pattern column at 5: count 6, copy from node 2 with endIndex 3, nodes 2 to 5.
		if (index >= 0 && index < count - 1) {
			ZalmerioConverter conv = getConverterAt(head, index);
			return copyList(conv, count - index - 1);
		} else
			return null;
	}

	/**
	 * Returns converter lists for every combination of left out empty blocks.
	 * 
	 * @param head
	 *            converters head to process.
	 * @return list of converter lists.
	 */
	public static List getSeconderyPatterns(ZalmerioConverter head) throws Exception {
		ArrayList result = new ArrayList();
		ZalmerioConverter cur = head;
		int i = 0;
		BlockPair pair = null;
		while (cur != null) {
			if (cur instanceof BlockZalmerioConverter) {
				BlockZalmerioConverter block = (BlockZalmerioConverter) cur;
				// Pairs an empty start block with the next empty end block; blocks that are not
				// empty, and an unmatched start, are ignored.
				if (pair == null && block.isStartBlocking() && block.isEmptiness()) {
					pair = new BlockPair();
					pair.start = i;
				} else if (pair != null && !block.isStartBlocking() && block.isEmptiness()) {
					pair.end = i;
					result.add(pair);
					pair = null;
				}
			}
			cur = cur.getNext();
			i++;
		}

		// The list is reused for the output once the pairs are taken out.
		BlockPair[] pairs = (BlockPair[]) result.toArray(new BlockPair[result.size()]);
		result.clear();

		processAllBlockIterations(pairs, result, head);
		return result;
	}

	/**
	 * Iterates through all blocks.
	 * 
	 * @param pairs
	 *            array of points.
	 * @param result
	 *            list to be filled.
	 */
	private static void processAllBlockIterations(BlockPair[] pairs, ArrayList result, ZalmerioConverter head) throws Exception {
		boolean[] binaries = new boolean[pairs.length];
		Arrays.fill(binaries, false);
		// For each size k from 1 to the number of pairs, builds every set of k pairs to leave out;
		// no pairs gives an empty result.
		for (int i = 0; i < pairs.length; i++) {
			processAllBlockIterations(pairs, 0, i + 1, binaries, result, head);
		}
	}

	/**
	 * Iterates through all blocks.
	 * 
	 * @param pairs
	 *            array of points.
	 * @param result
	 *            list to be filled.
	 */
	private static void processAllBlockIterations(BlockPair[] pairs, int n, int len, boolean[] binaries, ArrayList result, ZalmerioConverter head) throws Exception {
		// Picks len more pairs from index n on. Each branch works on its own copy of binaries, so
		// sibling branches do not see each other's choices.
		if (len == 1) {
			binaries[n] = true;
			addBlockIterator(pairs, binaries, result, head);
		} else
			if (pairs.length - n - (len - 1) > 0) {
				boolean[] tmp = new boolean[binaries.length];
				System.arraycopy(binaries, 0, tmp, 0, binaries.length);
				tmp[n] = true;
				processAllBlockIterations(pairs, n + 1, len - 1, tmp, result, head);
			}
		// Skipping pair n needs at least len pairs after it.
		if (pairs.length - n - len > 0) {
			boolean[] tmp = new boolean[binaries.length];
			System.arraycopy(binaries, 0, tmp, 0, binaries.length);
			tmp[n] = false;
			processAllBlockIterations(pairs, n + 1, len, tmp, result, head);
		}
	}

	/**
	 * Adds one block iteration into result list.
	 * 
	 * @param pairs
	 *            the block pairs array.
	 * @param binaries
	 *            the array; true means the block is left out of the copy.
	 * @param result
	 *            ArrayList to include the ZalmerioConverter data.
	 */
	private static void addBlockIterator(BlockPair[] pairs, boolean[] binaries, ArrayList result, ZalmerioConverter head) throws Exception {
		ZalmerioConverter head2 = null;
		int last = 0;
		for (int i = 0; i < pairs.length; i++) {
			if (binaries[i]) {
				// Copies the converters from last to just before the left-out block. A gap of a
				// single converter is not copied, because the test needs start - 1 - last > 0.
				if (pairs[i].start - 1 - last > 0) {
					ZalmerioConverter tmp = copyList(head, last, pairs[i].start - 1);
					if (tmp != null) {
						if (head2 == null)
							head2 = tmp;
						else
							setNextToLast(head2, tmp);
					}
				}
				// Resumes after the block's end converter, so both block markers are left out too.
				last = pairs[i].end + 1;
			}
		}
		int count = getConvertersCount(head);
		if (count > 0) {
			// Same rule for the tail: copies from last to the end only if more than one converter
			// remains there. Nothing copied adds a null entry.
			if (count - 1 - last > 0) {
				ZalmerioConverter tmp = copyList(head, last, count - 1);
				if (tmp != null) {
					if (head2 == null)
						head2 = tmp;
					else
						setNextToLast(head2, tmp);
				}
			}
		}
		result.add(head2);
	}

	/**
	 * Sets converter as next to last.
	 * 
	 * @param head
	 *            to put next converter to.
	 * @param node
	 *            to be the next to last.
	 */
	private static void setNextToLast(ZalmerioConverter head, ZalmerioConverter node) {
		// Walks to the tail of head and links node there; node's own links are kept.
		if (head == null) return;
		ZalmerioConverter tmp = head;
		while (tmp.getNext() != null)
			tmp = tmp.getNext();
		tmp.setNext(node, false);
	}

	public void changeColumnIndex(ZalmerioConverter head, int val) {
		ZalmerioConverter next = head;
		while (next != null) {
			next.column_index += val;
			next = next.getNext();
		}
	}
	public static ZalmerioConverter findConverterByType(ZalmerioConverter head, String type, int columnIndex) {
		ZalmerioConverter next = head;
		while (next != null) {
			// A columnIndex of -1 matches any column.
			if (next.getType().equals(type) && (columnIndex == -1 || next.getColumnIndex() == columnIndex)) {
				return next;
			}
			next = next.getNext();
		}
		return null;
	}
public static String getSourcePattern(ZalmerioConverter head) {
	ZalmerioConverter next = head;
	while (next != null) {
		Properties p = next.getProp();
		if( p != null) {
			String tmp = p.getProperty("sourcePattern"); 
			if(tmp != null)
				return tmp;
		
		}
		next = next.getNext();
	}
	return null;
}

public static int getSourceLevel(ZalmerioConverter head) {
	ZalmerioConverter next = head;
	while (next != null) {
		Properties p = next.getProp();
		if( p != null) {
			String tmp = p.getProperty("sourceLevel"); 
			if(tmp != null)
				return Integer.parseInt(tmp);
		
		}
		next = next.getNext();
	}
	return -1; 
}
	public static ArrayList findConvertersByType(ZalmerioConverter head, String type){
		ArrayList result = new ArrayList();
		ZalmerioConverter next = head;
		while (next != null) {
			if (next.getType().equals(type)) {
				result.add(next);
			}
			next = next.getNext();
		}
		return result;
	}
	
	public static void updateConvertersWithTimeZone(ZalmerioConverter head, String timeZoneID) {
		ZalmerioConverter next = head;
		while (next != null) {
			if (next instanceof zalmerio.eye.admin.converters.TimestampZalmerioConverter) {
				((TimestampZalmerioConverter) next).setTimeZoneID(timeZoneID);
			} else {
				next.setTimezoneSourceId(timeZoneID);
			}
			next = next.getNext();
		}
			
	}
	public static List getDataTransformer(ZalmerioConverter head) {
		ArrayList transList = new ArrayList();
		ArrayList refTransList = new ArrayList();
		DataPatternTransformer trans = null;
		ZalmerioConverter tmp = head;
		while(tmp != null) {
			trans = tmp.getDataTransformer();
			if(trans != null) {
				if(tmp.isUseRefName()) {
					refTransList.add(trans);
				} else {
					transList.add(trans);
				}
			}
			tmp = tmp.getNext();
		}
		// Transformers using reference names are returned after all others, each group in list
		// order.
		transList.addAll(refTransList);
		return transList;
	}
	
	public static boolean isUseMultiLine(ZalmerioConverter head) {
		ZalmerioConverter conv = head;
		while(conv != null) {
			if(conv.isMultiLine()) return true;
			conv = conv.getNext();
		}
		return false;
	}
	
	public static List getZalmerioFormats(ZalmerioConverter head) {
		ArrayList transList = new ArrayList();
		ZalmerioFormat format = null;
		ZalmerioConverter tmp = head;
		while(tmp != null) {
			format = tmp.getZalmerioFormat();
			if(format != null) {
				transList.add(format);
			}
			tmp = tmp.getNext();
		}
		return transList;
	}
	
	public static List<MaskColumn> getZalmerioMaskColumns(ZalmerioConverter head) {
		ArrayList<MaskColumn> columnsList = new ArrayList<MaskColumn>();
		MaskColumn[] columns;
		ZalmerioConverter tmp = head;
		while (tmp != null) {
			columns = tmp.getMaskColumns();
			if (columns != null) {
				for (int i = 0; i < columns.length; i++) {
					columnsList.add(columns[i]);
				}
			}
			tmp = tmp.getNext();
		}
		return columnsList;
	}
	
	static class BlockPair {
		int start;
		int end;
	}

	/**
	 * @param head
	 * @return Returns dynamic converter if it is present in list. 
	 */
	public static ZalmerioConverter getDynamicConverter(ZalmerioConverter head) {
		ZalmerioConverter next = head;
		while (next != null) {
			if (next.isDynamic()) {
				return next;
			}
			next = next.getNext();
		}
		return null;
	}
}
