/*
 * Turns JSON text from a column into a list of key paths and merges a diff of those paths into a
 * pattern string. extract parses a string cell and, for a JSON object, collects flattened keys
 * with parent and child joined by "->". Descent stops at maxJsonTreeDepth, which init can read
 * from the request's extra data. updatePattern takes the diff from an update result and puts it in
 * place of the XPLG_PATTERN_DIFF placeholder. It substitutes either straight into the base pattern
 * or through the base class's regex and replacement string.
 */
package zalmerio.eye.data.util.records;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.util.ZalmerioUtil;

public class JsonColumnDataPatternExtractor extends ColumnDataPatternExtractor
{
  protected boolean ignoreCase = true;
  protected JSONParser jsonParser;

  /**
   * -1 - means up to leaf
   */
  protected int maxJsonTreeDepth = -1;
  protected boolean hasKeys = true;
  public static final String MAX_JSON_DEPTH_PROP_NAME = "MAX_JSON_TREE_DEPTH";

  public JsonColumnDataPatternExtractor()
  {
    super();

    jsonParser = new JSONParser();
  }

  @Override
  public void init( ColumnDataPatternExtractorInitRequest initRequest)
  {
    super.init(initRequest);

    if ( initRequest != null )
    {
      Object maxJsonTreeDepthObj = initRequest.getExtraData(MAX_JSON_DEPTH_PROP_NAME);
      // Only a String value is read. Non-numeric text makes Integer.parseInt throw out of init,
      // and any other type leaves the depth as it was.
      if ( maxJsonTreeDepthObj instanceof String)
        maxJsonTreeDepth = Integer.parseInt((String)maxJsonTreeDepthObj);
    }
  }

  @Override
  public ColumnDataPatternUpdateResult extract(Object colData)
  {
    JsonColumnDataPatternUpdateResult result = null;
    if ( colData instanceof String )
    {
      String str = (String)colData;
      if ( str.length() > 0 )
      {
        try
        {
          // A JSON array or scalar gives null, as does an object with no keys; parse failures are
          // logged with the whole input and also give null.
          Object obj = jsonParser.parse(str);
          if ( obj instanceof JSONObject)
          {
            JSONObject jsonObj = (JSONObject)obj;

            List<String> jsonKeys = getJsonKeys(jsonObj);
            if ( jsonKeys != null && jsonKeys.size() > 0 )
            {
              result = new JsonColumnDataPatternUpdateResult();
              result.setKeys(jsonKeys);
            }
          }
        }
        catch (Exception e)
        {
          log.error("Failed to parse json string "+str, e );
        }
      }
    }

    return result;
  }

  @Override
  public String updatePattern(ColumnDataPatternUpdateResult columnPatternUpdateResult)
  {
    if ( columnPatternUpdateResult == null )
      return null;

    String patternDiff = columnPatternUpdateResult.getPatternDiff();
    if ( patternDiff == null || patternDiff.length() == 0 )
      return null;

    // With keys turned off, a leading ";" separator is dropped, so ";a->b" becomes "a->b".
    if ( !isHasKeys() && patternDiff.startsWith(";") )
      patternDiff = patternDiff.substring(1);


    String newPattern = getZalmerioDataPattern();

    Pattern p = getPattern();
    String replaceStr = getReplaceString();

    // Without a regex or replacement string, the placeholder is replaced directly in the base
    // pattern, and a null base pattern is returned as null.
    if ( p == null || newPattern == null || replaceStr == null )
    {
      if ( newPattern != null )
        newPattern = ZalmerioUtil.replaceAll(newPattern, "XPLG_PATTERN_DIFF", patternDiff);
      return newPattern;
    }

    Matcher m = p.matcher( newPattern );
    // If the whole base pattern does not match, it is returned unchanged, without the diff.
    if ( m.matches() )
    {
      // A group of -1 selects the whole match. When the matched text holds no comma, the diff gets
      // a leading comma, so diff "a" is inserted as ",a".
      String jsonColSuffix = m.group(getPatternColumnGroup()==-1?0:getPatternColumnGroup());

      if ( jsonColSuffix != null && jsonColSuffix.indexOf(",") == -1 )
        patternDiff = "," + patternDiff;

      replaceStr = ZalmerioUtil.replaceAll( replaceStr, "XPLG_PATTERN_DIFF", patternDiff);
      try
      {
        // Matcher.replaceAll reads "$" and "\" in the replacement as group references and escapes,
        // so some diffs make it throw. Then null is returned, and the error is logged only if
        // pattern.json.printToLog is true.
        newPattern = m.replaceAll(replaceStr);
      }
      catch( Exception e )
      {
        if ( Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("pattern.json.printToLog", false))
          log.error("Could not replaceAll in updatePattern, replaceStr = " + replaceStr, e);
        return null;
      }
    }

    return newPattern;
  }

  public List<String> getJsonKeys( JSONObject jsonObj)
  {
    ArrayList<String> keys = new ArrayList<String>();

    getJsonKeys( jsonObj, null, keys, 1 );

    return keys;
  }

  /**
   * Walks entries depth-first, with level 1 for the root. For {"a":{"b":1,"c":{}},"d":2} and no
   * depth limit, the keys are "a->b" and "d"; "c" is left out because an empty object adds
   * nothing. With maxJsonTreeDepth 1, the keys are "a" and "d".
   */
  protected void getJsonKeys( JSONObject jsonObj, String parentKey, ArrayList<String> keys, int level )
  {
    Iterator<Map.Entry<String, Object>> it = jsonObj.entrySet().iterator();
    while ( it.hasNext() )
    {
      Map.Entry<String, Object> entry = it.next();

      String key = entry.getKey();
      if (parentKey != null && parentKey.length() > 0)
        key = parentKey + "->" + key;

      Object obj = entry.getValue();
      if (obj instanceof JSONObject)
      {
        JSONObject entryJsonObj = (JSONObject) obj;
        if (!entryJsonObj.isEmpty())
        {
          if (maxJsonTreeDepth == -1 || level < maxJsonTreeDepth)
            getJsonKeys(entryJsonObj, key, keys, level + 1);
          else
            keys.add(key);
        }
      }
      else
        keys.add(key);
    }
  }

  public int getMaxJsonTreeDepth()
  {
    return maxJsonTreeDepth;
  }

  public void setMaxJsonTreeDepth(int maxJsonTreeDepth)
  {
    this.maxJsonTreeDepth = maxJsonTreeDepth;
  }

  public boolean isIgnoreCase() {
    return ignoreCase;
  }

  public void setIgnoreCase(boolean ignoreCase) {
    this.ignoreCase = ignoreCase;
  }

  public boolean isHasKeys()
  {
    return hasKeys;
  }

  public void setHasKeys(boolean hasKeys)
  {
    this.hasKeys = hasKeys;
  }
}
