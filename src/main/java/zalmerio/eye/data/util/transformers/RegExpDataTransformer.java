/*
 * Extracts one capture group of a regular expression from a source column and writes the result
 * into a target column of a data row, either as a single string or, in multi-line mode, as a List
 * of matches. setRegexp turns the configured expression into a compiled Pattern and fixes which
 * group to read and whether the first, the last or all matches are kept. transformDataPattern then
 * runs that Pattern over each row. When storing is on and multi-line is off, a value the query
 * already holds for the column replaces the match. setConfiguration and getConfiguration
 * round-trip the settings as element attributes.
 */
package zalmerio.eye.data.util.transformers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.util.XMLUtil;

@SuppressWarnings( "serial")
public class RegExpDataTransformer extends DataPatternTransformer implements StoreDataTransformer
{
	/**
	 * Only when both flags are true is a single multi-line match written as a one-element List;
	 * otherwise a single match is written as a plain string.
	 */
	protected boolean forceUseMultilineForSingleElement = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( "pattern.multiline.forceUseListForSingleElement", true);
	protected boolean regexForceUseMultilineForSingleElement = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( "pattern.regex.multiline.forceUseListForSingleElement", true);
	
    /**
     * Chooses which non-empty matches are kept: START keeps the first, END keeps the last, and ALL
     * joins or lists them all.
     */
    protected static enum GroupPlaceType
    {
		ALL, START, END
    }

    public static final String COL_INDEX_ATT = "colIndex";
    public static final String REF_INDEX_ATT = "refIndex";
    public static final String REG_EXP_ATT = "regexp";
    public static final String USE_MULTI_LINE_ATT = "useMultiLine";
    public static final String STORE_DATA_ATT = "storeData";
    protected int colIndex;
    /**
     * A refIndex of -1 means the source column is colIndex itself. p stays null while the
     * expression is empty.
     */
    protected int refIndex = -1;
    protected String regexp = "";
    protected boolean useMultiLine = false;
    protected Pattern p;
    protected int groupNumber = 1;
    protected GroupPlaceType groupPlaceType = GroupPlaceType.ALL;
    protected boolean storeData = false;
    protected String storeDataStr = "";

    public RegExpDataTransformer()
    {
        this( null, -1, -1);
    }

    public RegExpDataTransformer(String regexp, int colIndex, int refIndex)
    {
        this.colIndex = colIndex;
        this.refIndex = refIndex;
        setRegexp( regexp == null ? "" : regexp);
    }

    public void setConfiguration(Element elem)
    {
    	super.setConfiguration( elem);
        setColIndex( XMLUtil.getAttribute( elem, COL_INDEX_ATT, -1));
        setRefIndex( XMLUtil.getAttribute( elem, REF_INDEX_ATT, -1));
        setRegexp( XMLUtil.getAttribute( elem, REG_EXP_ATT, ""));
        setUseMultiLine( XMLUtil.getAttribute( elem, USE_MULTI_LINE_ATT, false));
        // storeData changes only when the attribute is present and non-empty, and only the exact
        // text "true" turns it on. The raw text is kept so that getConfiguration writes it back
        // unchanged and omits it when it was absent.
        storeDataStr = XMLUtil.getAttribute( elem, STORE_DATA_ATT, (String)null);
        if(storeDataStr != null && storeDataStr.length() > 0)
        {
        	storeData = storeDataStr.equals( "true");
        }
    }

    public Element getConfiguration(Document doc)
    {
        Element e = super.getConfiguration( doc);
        e.setAttribute( COL_INDEX_ATT, String.valueOf( getColIndex()));
        e.setAttribute( REF_INDEX_ATT, String.valueOf( getRefIndex()));
        e.setAttribute( REG_EXP_ATT, getRegexp());
        e.setAttribute( USE_MULTI_LINE_ATT, String.valueOf( isUseMultiLine()));
        if(storeDataStr != null)
        {
            e.setAttribute( STORE_DATA_ATT, storeDataStr);
        }
        return e;
    }

    public static final Map<String, Long> map = new HashMap<String, Long>();
	boolean shouldStoreData()
	{
		return storeData && !useMultiLine;
	}

	public Object[] transformDataPattern(Object[] data)
    {
		return transformDataPattern( data, null, null);
    }

    public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header, DataPatternTransformerQuery query)
    {
		if(p != null && data != null && colIndex >= 0)
        {
			// A stored value from the query replaces the match entirely, and the row is returned
			// at once.
			Object result = shouldStoreData() && query != null ? query.getDataTransformerValue( colIndex): null;
			if(result != null)
			{
				data[colIndex] = result;
				return data;
			}
        	Object key = data[ refIndex == -1 ? colIndex : refIndex];
        	if(key != null)
            {
                String value = "";
                List list = isUseMultiLine() ? new ArrayList() : null;
                Matcher m = p.matcher( key.toString());
                // Example with ALL and group "(\d+)" on "a1b22c3": without multi-line the result
                // is "1\n22\n3", and with multi-line it is the List [1, 22, 3]; START yields "1"
                // and END yields "3". Until a non-empty value is seen, each match, even an empty
                // one, replaces value and is appended to the list.
                while(groupNumber > 0 && m.find())
                {
                    String val = m.group( groupNumber) == null ? "" : m.group( groupNumber);
                    if(value.length() == 0)
                    {
                        value = val;
                        if(isUseMultiLine())
                        {
                            list.add( val);
                        }
                    }
                    else if(val.length() > 0)
                    {
                        if(groupPlaceType == GroupPlaceType.START)
                           break;
                        else if(groupPlaceType == GroupPlaceType.END)
                        {
                            value = val;
                            if(isUseMultiLine())
                            {
                                list.clear();
                                list.add( val);
                            }
                        }
                        else if(isUseMultiLine())
                        {
                            list.add( val);
                        }
                        else
                        {
                            value += "\n" + val;
                        }
                    }
                }
                if(value != null)
                {
                	// With multi-line on, a List is written when both force flags are true or when
                	// more than one match was kept. An empty List gets one empty string, so the
                	// column never holds an empty List.
                	if(isUseMultiLine() && (forceUseMultilineForSingleElement && regexForceUseMultilineForSingleElement || list.size() > 1))
                	{
                		if(list.isEmpty())
                		{
                			list.add( "");
                		}
                    	data[ colIndex] = list;
                        return data;
                	}
                    data[ colIndex] = value;
                }
                return data;
            }
        }
        else if(data != null && colIndex >= 0 && data.length > colIndex)
        {
            data[ colIndex] = "";
        }
        return data;
    }

    /**
     * Counts every "(" character in re, escaped and non-capturing ones included. setRegexp uses
     * this count to number the placeholder's group.
     */
    protected int getNumberOfGroups(String re)
    {
        Pattern p = Pattern.compile( "\\(");
        Matcher m = p.matcher( re);
        int occurrences = 0, start = 0;
        while (m.find( start)) {
            occurrences++;
            start = m.end();
        }
        return occurrences;
    }

    /**
     * Returns the text of the parameter placeholder between "(" and the last ")]", matched
     * greedily, or ".*" when the placeholder carries no expression.
     */
    protected String findWildcardString(String re) {
        Pattern p = Pattern.compile( "\\[XPLG_PARAM\\((.*)\\)\\]");
        Matcher m = p.matcher( re);
        if(m.find()) {
            return m.group(1);
        }
        return ".*";
    }

    public int getExtraColumns()
    {
        // One extra column is reported only when a source column is set and differs from the
        // target column.
        return (refIndex != -1 && (refIndex != colIndex)) ? 1 : 0;
    }

    public int getColIndex()
    {
        return colIndex;
    }

    public void setColIndex(int colIndex)
    {
        this.colIndex = colIndex;
    }

    public int getRefIndex()
    {
        return refIndex;
    }

    public void setRefIndex(int refIndex)
    {
        this.refIndex = refIndex;
    }

    public String getRegexp()
    {
        return regexp;
    }

    public void setRegexp(String regexp)
    {
    	// The field keeps the expression as given, so getRegexp returns it without the group added
    	// below.
    	this.regexp = regexp;
        if(regexp != null && regexp.length() > 0)
        {
            // An expression without parentheses is wrapped in one group, so group 1 holds the
            // whole match.
            if(groupNumber > 0 && !regexp.matches( "^.*\\(.*\\).*$"))
            {
                regexp = "(" + regexp + ")";
            }
            String re = regexp.replaceAll( "(([\\\\\\+\\-\\!\\{\\}\\[\\]\\^\\\"\\~\\:])|(\\&\\&)|(\\|\\|))]", "\\\\$0");
            String startRegExp = "";
            // When the parameter placeholder is present, the group to read is the one the
            // placeholder becomes: one more than the number of "(" characters before it. For
            // example, "(\w+)=" followed by the placeholder gives group 2. Without the
            // placeholder, groupNumber keeps its earlier value.
            int index = re.indexOf( "[XPLG_PARAM");
            if(index != -1)
            {
                startRegExp = re.substring( 0, index);
                groupNumber = getNumberOfGroups( startRegExp) + 1;
            }
            // A leading ".*" selects END and is removed together with any trailing ".*". A
            // trailing ".*" on its own selects START and is removed. The find loop then keeps the
            // last or the first match.
            if(groupNumber > 0 && re.length() > 2)
            {
                groupPlaceType = GroupPlaceType.ALL;
                if(re.startsWith(".*"))
                {
                    groupPlaceType = GroupPlaceType.END;
                    re = re.substring( 2);
                    if(re.length() > 2 && re.endsWith( ".*"))
                    {
                        re = re.substring( 0, re.length() - 2);
                    }
                }
                else if(re.endsWith(".*"))
                {
                    groupPlaceType = GroupPlaceType.START;
                    re = re.substring( 0, re.length() - 2);
                }
            }
            // The placeholder becomes a capturing group around its own expression, or around ".*".
            // quoteReplacement keeps any "$" or "\" in that expression literal for replaceAll, and
            // DOTALL lets "." match line breaks.
            String wildcardString = "(" + Matcher.quoteReplacement( findWildcardString(re)) + ")";
            re = re.replaceAll( "\\[XPLG_PARAM(\\((.*)\\))?\\]", wildcardString);
            p = Pattern.compile( re, Pattern.DOTALL);
        }
        else
        {
            p = null;
        }
    }

    public boolean isUseMultiLine()
    {
        return useMultiLine;
    }

    public void setUseMultiLine(boolean useMultiLine)
    {
        this.useMultiLine = useMultiLine;
    }

    public void setStoreData(boolean storeData)
    {
    	this.storeData = storeData;
		storeDataStr = String.valueOf( storeData);
    }

	public int[] getStoreColumnsIndexes()
	{
		// The target column is reported for storing only when storeData is on and multi-line is
		// off.
		return shouldStoreData() ? new int[]{getColIndex()} : new int[0];
	}

}
