/*
 * Parses log entries against a cyclic sequence of sub-patterns. A cursor selects the current
 * SubPatternParser, and moving past either end wraps around and flips the isNextLoop flag. The
 * peek methods compute neighbours without changing state. Configuration builds the sub-pattern
 * parsers and an optional DataPatternTransformer from XML. totalFieldsCount caches the sum of
 * their field counts plus the transformer's extra columns, and setting new sub-patterns rewinds
 * the cursor and clears the loop flag.
 */
package zalmerio.eye.data.util;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class PatternsParser
{
	public static final String PATTERNS_PARSER_TAG = "PatternsParser";
	public static final String ID_ATT = "id";
	public static final String ZALMERIO_PATTERN_ATT = "zalmerioPattern";
	
	protected String id;	
	protected SubPatternParser[] subPatterns = null;
	protected String zalmerioPattern = "";
	protected int position = 0;
	/**
	 * Flipped on each wrap in either direction, so two wraps restore it.
	 */
	protected boolean isNextLoop = false;
	/**
	 * Cached value, recomputed only by setSubPatterns and setTransformer.
	 */
	protected int totalFieldsCount = 0;
	protected DataPatternTransformer transformer;


	public PatternsParser()
	{
		subPatterns = new SubPatternParser[0];
	}

	public void setConfiguration(Element elem)
	{
		setConfiguration(elem, new LbmRequest());
	}
	
	/**
	 * Empty id or zalmerioPattern attributes leave the current values in place. The transformer is
	 * set after the sub-patterns so the field total counts its extra columns too.
	 */
	public void setConfiguration(Element elem, LbmRequest lbmRequest)
	{
		String value = elem.getAttribute(ID_ATT);
		if (value != null && value.length() > 0)
		{
			setID(value);
		}
		value = elem.getAttribute(ZALMERIO_PATTERN_ATT);
		if (value != null && value.length() > 0)
		{
			setZalmerioPattern(value);
		}
		List list = XMLUtil.getChildsElementsByTagName(elem, "SubPatternParser");
		SubPatternParser[] newSubPatterns = new SubPatternParser[list.size()];

		for (int i = 0; i < newSubPatterns.length; i++)
		{
			Element e = (Element)list.get(i);
			// Configurator.createInstance builds the object for this element under the
			// PATTERNS_PARSER key; the cast requires it to be a SubPatternParser.
			newSubPatterns[i] = (SubPatternParser)Configurator.createInstance("PATTERNS_PARSER", e);
			newSubPatterns[i].setConfiguration(e, lbmRequest);
		}
		setSubPatterns(newSubPatterns);
		Element tranElem = XMLUtil.getFirstElementByTagName(elem, "DataPatternTransformer");
		// Without a DataPatternTransformer element the current transformer is kept, not cleared.
		if (tranElem != null)
		{
			DataPatternTransformer tran = (DataPatternTransformer)Configurator.createInstance(tranElem);
			tran.setConfiguration(tranElem, lbmRequest);
			setTransformer(tran);
		}

	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(PATTERNS_PARSER_TAG);

		if (getID() != null)
		{
			elem.setAttribute(ID_ATT, getID());
		}

		// zalmerioPattern defaults to an empty string, which is written as an empty attribute and
		// ignored again on reading.
		if (getZalmerioPattern() != null)
		{
			elem.setAttribute(ZALMERIO_PATTERN_ATT, getZalmerioPattern());
		}

		for (int i = 0; i < getSubPatternsCount(); i++)
		{
			elem.appendChild(getSubPatternAt(i).getConfiguration(doc));
		}

		if (transformer != null)
		{
			elem.appendChild(transformer.getConfiguration(doc));
		}

		return elem;
	}

	public void setSubPatterns(SubPatternParser[] newSubPatterns)
	{
		if (newSubPatterns != null)
		{
			subPatterns = newSubPatterns;
		}
		else
		{
			subPatterns = new SubPatternParser[0];
		}
		// Old positions may be out of range for the new array, so the cursor and loop flag
		// restart.
		setPosition(0);
		setIsNextLoop(false);

		updateTotalFieldsCount();
	}

	private void updateTotalFieldsCount()
	{
		totalFieldsCount = 0;

		for (int i = 0; i < getSubPatternsCount(); i++)
		{
			totalFieldsCount += getSubPatternAt(i).getCurrentPatternFieldsCount();
		}

		if (getTransformer() != null)
		{
			totalFieldsCount += getTransformer().getExtraColumns();
		}

	}

	public int getTotalFieldsCount()
	{
		return totalFieldsCount;
	}

	public int getCurrentPatternFieldsCount()
	{
		// Needs position in range: getSubPatternAt returns null otherwise, and this call then
		// throws NullPointerException.
		return getSubPatternAt(getPosition()).getCurrentPatternFieldsCount();
	}

	public void reset()
	{
		setPosition(0);
		setIsNextLoop(false);
	}

	public void setID(String id)
	{
		this.id = id;
	}

	public String getID()
	{
		return id;
	}

	public void setZalmerioPattern(String pattern)
	{
		zalmerioPattern = pattern;
	}

	public     String getZalmerioPattern()
	{
		return zalmerioPattern;
	}

	public int getSubPatternsCount()
	{
		return subPatterns.length;
	}

	public SubPatternParser getSubPatternAt(int index)
	{
		if (index >= 0 && index < subPatterns.length)
		{
			return subPatterns[index];
		}
		else
		{
			return null;
		}
	}

	public void startFromLastPosition()
	{
		// With no sub-patterns this sets position to -1.
		setPosition(getSubPatternsCount() - 1);
		setIsNextLoop(false);
	}

	public int getPosition()
	{
		return this.position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public void nextPoistion()
	{
		setPosition(this.getNextPoistion(true));
	}

	public void prevPoistion()
	{
		setPosition(this.getPrevPosition(true));
	}

	private int getPrevPosition(boolean setLoop)
	{
		// Wraps from 0 to the last index, flipping isNextLoop only when setLoop is true;
		// getPrevSubPatternParser passes false to peek.
		if (getPosition() == 0)
		{
			if (setLoop)
			{
				setIsNextLoop(!isNextLoop());
			}

			return (getSubPatternsCount() - 1);
		}
		else
		{
			return getPosition() - 1;
		}
	}

	/**
	 * Example with three sub-patterns: position 2 gives 0 and, if setLoop, flips isNextLoop, while
	 * position 1 gives 2. With none, the last index is -1, so position 0 gives 1.
	 */
	public int getNextPoistion(boolean setLoop)
	{
		if (getPosition() == (getSubPatternsCount() - 1))
		{
			if (setLoop)
			{
				setIsNextLoop(!isNextLoop());
			}

			return 0;
		}
		else
		{
			return getPosition() + 1;
		}
	}

	/**
	 * Succeeds when the current sub-pattern's parseForPattern returns non-null, and leaves the
	 * cursor and loop flag unchanged.
	 */
	public boolean acceptForCurrentSubPattern(String entry)
	{
		//the position has not been updated yet hence
		//using the parser for the current position to
		//verify/parse

		return (getCurrentSubPatternParser().parseForPattern(entry) != null);
	}

	public SubPatternParser getCurrentSubPatternParser()
	{
		return getSubPatternAt(getPosition());
	}

	public SubPatternParser getNextSubPatternParser()
	{
		return getSubPatternAt(getNextPoistion(false));
	}

	public SubPatternParser getPrevSubPatternParser()
	{
		return getSubPatternAt(getPrevPosition(false));
	}

	public Object[] parseForPattern(String entry, SubPatternParser parser)
	{
		return parser.parseForPattern(entry);
	}

	public Object[] parseForPattern(String entry, String pattern)
	{
		// Builds a one-off SubPatternParser from the pattern text, leaving the configured
		// sub-patterns untouched.
		return parseForPattern(entry, new SubPatternParser(pattern));
	}

	public void setIsNextLoop(boolean state)
	{
		isNextLoop = state;
	}

	public boolean isNextLoop()
	{
		return isNextLoop;
	}
	
	public void setTransformer(DataPatternTransformer transformer)
	{
		this.transformer = transformer;
		updateTotalFieldsCount();
	}
	
	public DataPatternTransformer getTransformer()
	{
		return transformer;
	}

	public boolean isAllowDataPatternUpdate()
	{
		if (transformer != null)
			return transformer.isAllowDataPatternUpdate();
		return false;
	}
	
	public static void main(String[] args) throws Exception
	{
		// Standalone check: parses a sample bracketed line with ZalmerioMessageFormat and prints
		// how many values came back.
		String str = "[a] [b] this is a test";
		
		System.out.println("str = (" + str + ")");
		
		ZalmerioMessageFormat test = new ZalmerioMessageFormat("[{0}] [{1}] {2}");
		Object result[] = test.parse(str);
		
		System.out.println("result = " + result.length);
		
	}
}
