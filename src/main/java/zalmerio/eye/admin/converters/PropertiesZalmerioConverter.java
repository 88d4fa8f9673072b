/*
 * Turns a properties-style column pattern, such as semicolon-separated key=value pairs, into one
 * mask column per key plus one for the raw text. It also builds the transformers and extractor
 * that split those values out when data is read. setData parses the trailing key list into the
 * inherited keysToDataInfo map and keys array. setColumnIndex then places the key columns directly
 * before the converter's own column, so setData must run first. getMaskColumns, getDataTransformer
 * and getColumnDataPatternExtractor read that shared state together with the converter's
 * properties for separators, case handling, trimming, masking and dynamic mode.
 */
package zalmerio.eye.admin.converters;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.parsers.SimpleZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.records.ColumnDataPatternExtractor;
import zalmerio.eye.data.util.records.PropertiesColumnDataPatternExtractor;
import zalmerio.eye.data.util.transformers.MaskerDataTransformer;
import zalmerio.eye.data.util.transformers.MultiDataTransformer;
import zalmerio.eye.data.util.transformers.PropertiesDataTransformer;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Converter to read key value pairs, example: renderTime=14;sqltime=1; 
 */
public class PropertiesZalmerioConverter extends RecursiveConverter
{
  
  /**
   * Property names read from the converter's properties. A blank propSep, keysSep or ignoreCase
   * counts as absent, and a blank matchGroup turns key-parameter matching off.
   */
  public static final String MATCH_GROUP_KEY = "matchGroup";
  public static final String PROP_SEP_KEY = "propSep";
  public static final String KEYS_SEP_KEY = "keysSep";
  
  public static final String IGNORE_CASE_KEY = "ignoreCase";
  public static final String VALUE_TRIM_CHARS_KEY = "valueTrimChars";
  public static final String REMOVE_PROPERTIES_DATA_KEY = "removePropertiesData";
  
  protected ZalmerioParser parser;
  
  protected Logger log = Logger.getLogger(getClass());

  /**
   * The raw key list, taken from the last ';,'-separated segment of the data and kept as given.
   */
  protected String displayKeys;
  
	@Override
	public void setData(String data)
	{
		setDataPattern(data);
		if(data != null)
		{
			data = data.trim();
			data = updateBasicData(data);
			updateRefIndex();
			try
			{
				try
				{
					// split takes a regex, here the literal sequence ';,'. Only the last segment
					// lists the keys, so "a;,x;y" gives "x;y", and data without ';,' is used
					// whole.
					String arr[] = data.split(";,");
					String ending = arr[arr.length - 1];
					displayKeys = ending;
					// Keys are separated by ';' and each may carry #_# attributes. setDataKeys
					// must follow so that keys and column_index reflect the parsed map.
					addDataInfoToKeys(ending, ";", getIgnoreCase());
					setDataKeys();
				}
				catch (Throwable t)
				{
					// A parsing failure is only logged, and keys keeps whatever value it had
					// before.
					log.error("no ; in properties pattern", t);
				}
			}
			finally
			{
			}
		}
	}
	
	public MaskColumn getMaskColumn()
	{
		MaskColumn result = new StringMask();
		updateColumnName(result);
		return result;
	}

	@Override
	public String getPattern()
	{
		updateRefIndex();
		// When the text comes from another column, this converter adds no placeholder of its own
		// to the pattern.
		if(refIndex != -1 && refIndex != column_index)
		{
			return "";
		}
		return "{" + column_index + "}";
	}
	
	@Override
	public boolean isPatternColumn()
	{
		return refIndex == -1;
	}
	
	@Override
	public String getType()
	{
		return "properties";
	}
	
	@Override
	public MaskColumn[] getMaskColumns()
	{
		// Key columns come first, in key order, and the raw properties column is last, which
		// matches the index layout set by setColumnIndex.
		MaskColumn[]columns = new MaskColumn[keys.length + 1];
		columns[keys.length] = getMaskColumn();
		for(int i = 0; i < keys.length; i++)
		{
			columns[i] = getMaskColumnByKey(keys[i]);
		}
		return columns;
	}

  protected String getInfoMatcher()
  {
    String matcher = prop.getProperty(MATCH_GROUP_KEY);
    if(matcher != null)
    {
      // A blank matchGroup returns null, which disables parameter extraction in
      // getMaskColumnByKey. When matchGroup is unset, the regex [*] is used, which matches a
      // literal asterisk.
      return matcher.trim().length() == 0 ? null : matcher;
    }
    matcher = "[" + "*" + "]";
    return matcher;
  }
  
  protected MaskColumn getMaskColumnByKey(String key)
  {
    MaskColumn result = null;
    String name = null;
    if(key != null && key.length() > 0)
    {
      String matcher = getInfoMatcher();
      if(matcher != null)
      {
        // A key holding a matched parameter gets its column from the converter named by that
        // parameter. The first regex match is stripped from the key to form the column name.
        String param = ZalmerioUtil.getMatch(key, matcher);
        if(param != null && param.length() > 0)
        {
          result = getMaskColumnByKeyParameter(param);
          name = key.replaceFirst(matcher, "");
        }
      }
      if(name == null)
      {
        name = key;
      }
      // Per-key data from the key list overrides the parameter result. This can replace it with
      // null when no column type was given, which then falls back to a StringMask below.
      KeyDataInfo info = keysToDataInfo.get(key);
      String ftype = null;
      if(info != null)
      {
        ftype = info.getFtype();
        result = info.getColumn();
        if(info.getColumnName() != null && info.getColumnName().length() > 0)
        {
          name = info.getColumnName();
        }
      }
      if(result == null)
      {
        result = new StringMask();
      }
      if(result != null)
      {
        result.setName(name);
      }
      if(ftype != null && !ftype.equals(""))
      {
        result.setFieldTypes(ftype);
      }
    }
    if(result == null)
    {
      result = new StringMask();
    }
    return result;
  }
  
  protected MaskColumn getMaskColumnByKeyParameter(String key)
  {
    if(key == null || key.length() == 0)
    {
      return new StringMask();
    }
    if(parser == null)
    {
      parser = new SimpleZalmerioParser();
    }
    // The parameter is split at its first comma into converter key and converter data, so "x,y"
    // gives key x and data y. A comma at position 0 causes no split, and without a comma the data
    // stays empty.
    int index = key.indexOf(",");
    String data = "";
    if(index > 0)
    {
      data = key.substring(index + 1);
      key = key.substring(0, index);
    }
    // An unknown converter key yields a plain StringMask.
    ZalmerioConverter converter = parser.getConverterByKey(key);
    if(converter == null)
    {
      return new StringMask();
    }
    converter.setData(data);
    return converter.getMaskColumn();
  }

	@Override
	public void setColumnIndex(int index)
	{
		// The converter's own column sits after its key columns: with index 3 and two keys, the
		// keys take 3 and 4 and column_index becomes 5. keys must already be set by setData.
		column_index = index + keys.length;
	}
	
	@Override
	public String[] getConveterExtNames(boolean doClone)
	{
		// Without doClone the internal array itself is returned, so a caller that modifies it
		// changes the converter's keys.
		if(doClone && keys != null)
		{
			String []result = new String[keys.length];
			System.arraycopy(keys, 0, result, 0, keys.length);
			return result;
		}
		return keys;
	}
	
	protected String getPropertySep()
	{
	  String value = prop.getProperty(PROP_SEP_KEY);
	  // An empty separator counts as unset, so getDataTransformer skips the matching setter.
	  if(value != null && value.length() == 0)
	  {
	    value = null;
	  }
	  return value;
	}
	
  protected String getKeysSep()
  {
    String value = prop.getProperty(KEYS_SEP_KEY);
    if(value != null && value.length() == 0)
    {
      value = null;
    }
    return value;
  }
  
	protected boolean getIgnoreCase()
	{
		String value = prop.getProperty(IGNORE_CASE_KEY);
		if(value != null && value.length() == 0)
		{
			value = null;
		}
		// Case is ignored by default: an absent or empty value gives true, and any other value
		// gives true only if it equals "true", ignoring case.
		return value == null || value.equalsIgnoreCase("true");
	}
	
	public DataPatternTransformer getDataTransformer()
	{
		if(keys == null)
		{
			return null;
		}
		updateRefIndex();
		// This local shadows the field. Without a referenced column, the transformer reads from
		// the converter's own column.
		int refIndex = getRefIndex();
		if(refIndex == -1)
		{
			refIndex = getColumnIndex();
		}
		// The second argument is the first key column, for example 3 when column_index is 5 with
		// two keys.
		PropertiesDataTransformer result = new PropertiesDataTransformer(refIndex, getColumnIndex() - keys.length
				,keys);
		// Set only when the properties text comes from a column other than column_index.
		if(refIndex >= 0 && refIndex != column_index)
		{
			result.setAddExtraPropertiesCol(true);
		}
		String value = getPropertySep();
		if(value != null)
		{
			result.setPropSep(value);
		}
    value = getKeysSep();
    if(value != null)
    {
      result.setKeysSep(value);
    }
		result.setIgnoreCase(getIgnoreCase());
    // The value is trimmed, and only a non-blank value calls the setter.
    value = prop.getProperty(REMOVE_PROPERTIES_DATA_KEY);
    if(value != null)
    {
      value = value.trim();
    }
    if(value != null && value.length() == 0)
    {
      value = null;
    }
    if(value != null)
    {
      result.setRemovePropertiesData(value.equalsIgnoreCase("true"));
    }
    
    result.setDynamic(isDynamic());
    
    value = prop.getProperty(VALUE_TRIM_CHARS_KEY);
    if(value != null)
    {
      value = value.trim();
      if(value.length() > 0)
      {
        result.setTrimChars(value);
      }
    }
		
    List<DataPatternTransformer>list = new ArrayList<DataPatternTransformer>();
    list.add(result);
    KeyDataInfo info;
    Properties props;
    // Each key with both a column type and options gets its own date, time, number or map
    // transformers, appended after the properties transformer.
    for(String key : keysToDataInfo.keySet())
    {
      info = keysToDataInfo.get(key);
      props = info.getProp();
      if(props != null && props.size() > 0 && info.getColumnType() != null)
      {
        addDataTransformerToList(list, info.getColumnType(), props, getColumnIndex() - keys.length + info.getNum());
      }
    }
    
    String property = prop.getProperty("masker");
    if(property != null && property.length() > 0)
    {
      int max = getColumnIndex();
      if(refIndex != getColumnIndex())
      {
        max--;
      }
      // With a masker property, every column from the first key through the properties column gets
      // a MaskerDataTransformer.
      for(int i = getColumnIndex() - keys.length; i <= getColumnIndex(); i++)
      {
        list.add(new MaskerDataTransformer(property, i, i));
      }
    }
    if(list.size() > 0)
    {
      // A single transformer is returned unwrapped; otherwise the transformers are combined in
      // list order.
      if(list.size() == 1)
      {
        return list.get(0);
      }
      return new MultiDataTransformer(list.toArray(new DataPatternTransformer[list.size()]));
    }
    else
    {
      return null;
    }
	}
	
	public ColumnDataPatternExtractor getColumnDataPatternExtractor()
	{
	  // Only dynamic converters get an extractor; otherwise null is returned.
	  if(isDynamic())
	  {
  		PropertiesColumnDataPatternExtractor extractor = new PropertiesColumnDataPatternExtractor();
      String value = getKeysSep();
      if(value != null)
      {
        extractor.setKeysSep(value);
      }
      extractor.setIgnoreCase(getIgnoreCase());
      String zalmerioPattern = getZalmerioPattern();
      // The pattern's final character, expected to be the closing brace, is replaced by a fixed
      // marker suffix that itself ends in a brace.
      zalmerioPattern = zalmerioPattern.substring(0, zalmerioPattern.length() - 1) + "XPLG_PATTERN_DIFF}";
      extractor.setZalmerioDataPattern(zalmerioPattern);
      extractor.setHasKeys(keys.length > 0);
  		return extractor;
	  }
	  return null;
	}

  public String getDisplayKeys()
  {
    return displayKeys;
  }

  public void setDisplayKeys(String displayKeys)
  {
    this.displayKeys = displayKeys;
  }
}
