/*
 * Shared base for converters whose single column expands into several keyed columns. Key lists are
 * parsed into an insertion-ordered map from key to KeyDataInfo. Each entry may carry #_#-separated
 * attributes (ftype, name, or a column type with options), or take them from an external mapping.
 * setDataKeys then fixes the map's order into the keys array and advances column_index. Key
 * columns are addressed from a base of getColumnIndex() minus keys.length, and the same per-key
 * type and options drive both the mask column from getMaskColumn and the transformers from
 * addDataTransformerToList.
 */
package zalmerio.eye.admin.converters;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.converters.columns.ColumnKeyValueMapper;
import zalmerio.eye.admin.converters.columns.EnvironmentTableColumnKeyValueMapper;
import zalmerio.eye.admin.converters.columns.FileColumnKeyValueMapper;
import zalmerio.eye.data.masks.ClassMask;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.IDMask;
import zalmerio.eye.data.masks.LineNumberMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.MethodMask;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.masks.ThreadMask;
import zalmerio.eye.data.util.transformers.DateDataTransformer;
import zalmerio.eye.data.util.transformers.DateDiffTransformer;
import zalmerio.eye.data.util.transformers.DatePatternTransformer;
import zalmerio.eye.data.util.transformers.StringMapDataTransformer;
import zalmerio.eye.data.util.transformers.TimeDataTransformer;
import zalmerio.eye.data.util.transformers.TimestampDataTransformer;
import zalmerio.eye.data.util.transformers.mapping.DefaultMessageMapping;
import zalmerio.eye.data.util.transformers.mapping.FileMessageMapping;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class RecursiveConverter extends ZalmerioConverter
{
  public static final String DYNAMIC_KEY = "dynamic";
  public static final String MAPPING_KEY = "mapping";

  /**
   * The LinkedHashMap keeps keys in first-seen order. A repeated key replaces its info but keeps
   * its original position, so its num comes from the last occurrence.
   */
  protected Map<String, KeyDataInfo> keysToDataInfo = new LinkedHashMap<String, KeyDataInfo>();
  protected Logger log = Logger.getLogger(getClass());

  /**
   * Filled by setDataKeys from keysToDataInfo, and null until then.
   */
  protected String keys[];
  /**
   * Separates a key from its attributes and the attributes from each other, as in
   * count#_#ftype=t#_#number.
   */
  protected final String seperator = "#_#";

  /**
   * Date part put in front of dateFormat values that have no day or month, in getMaskColumn. It is
   * read from configuration when the converter is created.
   */
  protected String defaultDateFormat = Configuration.getInstance().getPropertiesManager()
      .getProperty("defaultDateFormat", "MM/dd/yyyy");
  
  @Override
  public abstract void setData(String data);
  
  @Override
  public abstract MaskColumn getMaskColumn();

  @Override
  public abstract String getPattern();
  
  @Override
  public abstract String getType();
  
  
	@Override
	protected String updateBasicData(String data)
	{
	  // When the first '=' lies after the first #_#, it belongs to a key attribute. In k#_#ftype=t
	  // the '=' is at 9 and #_# at 1, so the data is returned unchanged instead of going through
	  // the base handling.
	  int index = data.indexOf("=");
		if(index > 0)
		{
		  int index1 = data.indexOf(seperator);
		  if(index1 > 0 && index > index1)
		  {
		    return data;
		  }
	    return super.updateBasicData(data);
		}
	  return super.updateBasicData(data);
	}
  
  protected void addDataInfoToKeys(String keys, String separator, boolean ignoreCase)
  {
    // The external mapping is loaded once and shared by all keys in this list.
    Map<String, String> valuesMap = createMappingValues();
    // split takes a regex and drops trailing empty entries. The array position becomes each key's
    // num; an empty middle entry is skipped by addDataInfoToKey but still uses a position, so in
    // a;;b key b gets num 2.
    String[] arr = keys.split(separator);
    for(int i = 0; i < arr.length; i++)
    {
      addDataInfoToKey(valuesMap, arr[i], i, ignoreCase);
    }
  }

  protected Map<String, String> createMappingValues()
  {
    Map<String, String> valuesMap = null;
    String mappingStr = prop.getProperty(MAPPING_KEY);
    if(mappingStr != null)
    {
      mappingStr = mappingStr.trim();
    }
    if(mappingStr != null && mappingStr.length() > 0)
    {
      ColumnKeyValueMapper mapper = null;
      // A file: prefix gives a mapping file path after the five-character prefix; any other value
      // is taken as an environment table name.
      if(mappingStr.startsWith("file:"))
      {
        FileColumnKeyValueMapper fileMapper = new FileColumnKeyValueMapper();
        fileMapper.setPath(mappingStr.substring(5));
        mapper = fileMapper;
      }
      else
      {
        EnvironmentTableColumnKeyValueMapper envMapper = new EnvironmentTableColumnKeyValueMapper();
        envMapper.setTableName(mappingStr);
        mapper = envMapper;
      }
      if(mapper != null)
      {
        mapper.update();
        valuesMap = mapper.getValuesMap();
        // An empty mapping becomes null, so callers test only for null.
        if(valuesMap != null && valuesMap.isEmpty())
        {
          valuesMap = null;
        }
      }
    }
    return valuesMap;
  }

  /**
   * Parses one key entry into a KeyDataInfo and stores it under its key; input without a key is
   * ignored. Any failure is swallowed, and the partly filled info is still stored, under the whole
   * input text if the key was not yet read.
   */
  protected void addDataInfoToKey(Map<String, String> valuesMap, String input,
      int index, boolean ignoreCase)
  {
    KeyDataInfo info = new KeyDataInfo();
    String key = null;
    try
    {
      if(StringUtil.isEmpty(input))
      {
        return;
      }
      String arr[] = input.split(seperator);
      if(arr == null || arr.length == 0)
      {
        return;
      }
      key = arr[0];
      if(StringUtil.isEmpty(key))
      {
        return;
      }
      String ftype = null;
      info.setKey(key);
      // A bare key takes its attributes from the mapping, looked up by the lowercased key when
      // case is ignored. Element 0 of the mapped value is skipped because the key is already
      // fixed.
      if(arr.length == 1 && valuesMap != null)
      {
        String tmp = valuesMap.get(ignoreCase ? key.toLowerCase() : key);
        if(tmp != null)
        {
          arr = tmp.split(seperator);
        }
      }
      if(arr.length > 1)
      {
        for(int i = 1; i < arr.length; i++)
        {
          arr[i] = arr[i].trim();
          // Attributes are handled in order, so ftype must come before the column-type attribute
          // to be applied to that mask column.
          if(arr[i].startsWith("ftype") || arr[i].startsWith("name"))
          {
            String[] tempArr = arr[i].split("=");
            // Any attribute whose name contains ftype sets the field type, while name is matched
            // exactly and needs a value.
            if(tempArr[0].contains("ftype"))
            {
              ftype = tempArr[1];
              info.setFtype(ftype);
            }
            else if(tempArr[0].equals("name") && tempArr.length > 1)
            {
              info.setColumnName(tempArr[1]);
            }
          }
          else
          {
            // Other attributes read as type::options, with options given as comma-separated
            // key=value pairs. The options are added to the info's properties and used to build
            // the mask column and, later, the transformers.
            String[] dataArr = arr[i].split("::");
            if(dataArr.length > 1)
            {
              ZalmerioUtil.addPropertiesFromString(dataArr[1], info.getProp(), ",", "=", false);
              MaskColumn column = getMaskColumn(dataArr[0], info.getProp());
              column.setFieldTypes(ftype);
              info.setColumn(column);
              info.setColumnType(dataArr[0]);
            }
            else if(dataArr.length > 0)
            {
              MaskColumn column = getMaskColumn(dataArr[0], new Properties());
              column.setFieldTypes(ftype);
              info.setColumn(column);
              info.setColumnType(dataArr[0]);
            }
          }
        }
      }
      if(columnName != null)
      {
      }
      // num is the entry's position in the key list and is added to the first key column to find
      // the key's column.
      info.setNum(index);
    }
    catch(Throwable t)
    {
      if(key == null)
      {
        key = input;
      }
    }
    finally
    {
      // Entries with an empty key are never stored.
      if(key != null && !key.equalsIgnoreCase(""))
      {
        keysToDataInfo.put(key, info);
      }
    }
  }

  protected void setDataKeys()
  {
    // keys follows the map's order. Each call also moves column_index forward by the number of
    // keys, so it belongs once, after the key list is parsed.
    keys = new String[keysToDataInfo.size()];
    int i = 0;
    for(String str : keysToDataInfo.keySet())
    {
      keys[i] = str;
      i++;
    }
    column_index += keys.length;
  }
  
  protected void addDataTransformerToList(List list, String columnType, Properties prop)
  {
    addDataTransformerToList(list, columnType, prop, getColumnIndex());
  }
  
  protected void addDataTransformerToList(List list, String columnType, Properties prop, int columIndex)
  {
    // A negative index stands for the converter's own column.
    if(columIndex < 0)
    {
      columIndex = getColumnIndex();
    }
    else if(keys != null)
    {
      // The caller in PropertiesZalmerioConverter already passes an absolute index, which is offset
      // by the first-key base a second time here.
      columIndex = getColumnIndex() - keys.length + columIndex;
    }
    long diff;
    // Unknown or empty column types add nothing.
    if(columnType != null && columnType.length() > 0)
    {
      if(columnType.equalsIgnoreCase("date"))
      {
        // A date column gets transformers only when dateFormat is set.
        String dateFormat = prop.getProperty("dateFormat");
        if(dateFormat != null && dateFormat.length() > 0)
        {
          DateDataTransformer dateTrans = new DateDataTransformer(columIndex, dateFormat);
          String localeStr = prop.getProperty("locale");
          if(localeStr != null && localeStr.length() > 0)
          {
            dateTrans.setLocale(localeStr);
          }
          String timezone = prop.getProperty("timezone");
          // An explicit timezone option wins over the source's timezone.
          if(timezone != null && timezone.length() > 0)
          {
            dateTrans.updateTimeZone(timezone);
          }
          else if(getTimezoneSourceId() != null)
          {
            dateTrans.updateTimeZone(getTimezoneSourceId());
          }
          list.add(dateTrans);
          String property = prop.getProperty("timeDiff");
          // A missing or unparsable timeDiff counts as 0 and adds no DateDiffTransformer.
          diff = 0;
          if(property != null)
          {
            try
            {
              diff = Long.parseLong(property);
            }
            catch(Exception e)
            {
              
            }
          }
          if(diff != 0)
          {
            list.add(new DateDiffTransformer(columIndex, diff, false));
          }
          // Without a dateSource, the secondary transformer is built for currentDate.
          String dateSource = prop.getProperty("dateSource");
          if(dateSource != null)
          {
            DatePatternTransformer secondaryDateTransformer = createTransformerForDateSource(columIndex, dateSource, dateFormat);
            if(secondaryDateTransformer != null)
            {
              list.add(secondaryDateTransformer);
            }
          }
          else
          {
            DatePatternTransformer secondaryDateTransformer = createTransformerForDateSource(columIndex, "currentDate", dateFormat);
            if(secondaryDateTransformer != null)
            {
              list.add(secondaryDateTransformer);
            }
          }
        }
      }
      else if(columnType.equalsIgnoreCase("timestamp"))
      {
        TimestampDataTransformer dateTrans = new TimestampDataTransformer(new int[]
        {
          columIndex
        });
        // The same timeDiff value is used twice. A positive value becomes the timestamp product,
        // and any non-zero value also adds a DateDiffTransformer, so 1000 does both.
        String property = prop.getProperty("timeDiff");
        long product = 0;
        if(property != null)
        {
          try
          {
            product = Long.parseLong(property);
          }
          catch(Exception e)
          {
            
          }
        }
        if(product > 0)
        {
          dateTrans.setProduct(product);
        }
        list.add(dateTrans);
        property = prop.getProperty("timeDiff");
        diff = 0;
        if(property != null)
        {
          try
          {
            diff = Long.parseLong(property);
          }
          catch(Exception e)
          {
            
          }
        }
        if(diff != 0)
        {
          list.add(new DateDiffTransformer(columIndex, diff, false));
        }
      }
      else if(columnType.equalsIgnoreCase("map"))
      {
        String mappingStr = prop.getProperty("mapping");
        StringMapDataTransformer mapTransformer;
        if(mappingStr != null && mappingStr.length() > 0)
        {
          // A file: value configures the mapping from the file path after the prefix.
          if(mappingStr.startsWith("file:"))
          {
            String filePath = mappingStr.substring(5);
            mappingStr = ZalmerioUtil.replaceAll(mappingStr, "^", ";");
            mappingStr = ZalmerioUtil.replaceAll(mappingStr, ":", "=");
            FileMessageMapping messageMapping = new FileMessageMapping();
            messageMapping.setConfiguration(filePath);
            mapTransformer = new StringMapDataTransformer(messageMapping, columIndex, columIndex, null);
            list.add(mapTransformer);
          }
          else
          {
            mappingStr = ZalmerioUtil.replaceAll(mappingStr, "^", ";");
            mappingStr = ZalmerioUtil.replaceAll(mappingStr, ":", "=");
            DefaultMessageMapping messageMapping = new DefaultMessageMapping();
            messageMapping.setConfiguration(mappingStr);
            mapTransformer = new StringMapDataTransformer(messageMapping, columIndex, columIndex, null);
            list.add(mapTransformer);
          }
        }
      }
      else if(columnType.equalsIgnoreCase("number"))
      {
        // Number and time columns with a dateFormat both get a TimeDataTransformer, differing only
        // in its boolean flag, plus the same secondary date-source transformer.
        String dateFormat = prop.getProperty("dateFormat");
        if(dateFormat != null && dateFormat.length() > 0)
        {
          TimeDataTransformer dateTrans = new TimeDataTransformer(columIndex, dateFormat, true);
          list.add(dateTrans);
          String dateSource = prop.getProperty("dateSource");
          if(dateSource != null)
          {
            DatePatternTransformer secondaryDateTransformer = createTransformerForDateSource(columIndex, dateSource, dateFormat);
            if(secondaryDateTransformer != null)
            {
              list.add(secondaryDateTransformer);
            }
          }
          else
          {
            DatePatternTransformer secondaryDateTransformer = createTransformerForDateSource(columIndex, "currentDate", dateFormat);
            if(secondaryDateTransformer != null)
            {
              list.add(secondaryDateTransformer);
            }
          }
        }
      }
      else if(columnType.equalsIgnoreCase("time"))
      {
        String dateFormat = prop.getProperty("dateFormat");
        if(dateFormat != null && dateFormat.length() > 0)
        {
          TimeDataTransformer dateTrans = new TimeDataTransformer(columIndex, dateFormat, false);
          list.add(dateTrans);
          String dateSource = prop.getProperty("dateSource");
          if(dateSource != null)
          {
            DatePatternTransformer secondaryDateTransformer = createTransformerForDateSource(columIndex, dateSource, dateFormat);
            if(secondaryDateTransformer != null)
            {
              list.add(secondaryDateTransformer);
            }
          }
          else
          {
            DatePatternTransformer secondaryDateTransformer = createTransformerForDateSource(columIndex, "currentDate", dateFormat);
            if(secondaryDateTransformer != null)
            {
              list.add(secondaryDateTransformer);
            }
          }
        }
      }
    }
  }

  /**
   * Uses the converter's own properties for the type options.
   */
  protected MaskColumn getMaskColumn(String columnType)
  {
    return getMaskColumn(columnType, super.getProp());
  }
  
  protected MaskColumn getMaskColumn(String columnType, Properties prop)
  {
    String dateFormat;
    String timezone;
    MaskColumn mask = new StringMask();
    // Type names match ignoring case. Unknown types, and date or time types without a format, stay
    // a StringMask.
    if(columnType.equalsIgnoreCase("number"))
    {
      mask = new NumberMask();
    }
    else if(columnType.equalsIgnoreCase("class"))
    {
      mask = new ClassMask();
    }
    else if(columnType.equalsIgnoreCase("id"))
    {
      mask = new IDMask();
    }
    else if(columnType.equalsIgnoreCase("linenumber"))
    {
      mask = new LineNumberMask();
    }
    else if(columnType.equalsIgnoreCase("method"))
    {
      mask = new MethodMask();
    }
    else if(columnType.equalsIgnoreCase("thread"))
    {
      mask = new ThreadMask();
    }
    else if(columnType.equalsIgnoreCase("date") || columnType.equalsIgnoreCase("timestamp"))
    {
      // dateUIFormat is used as given; only a fallback dateFormat gets a date part added. With the
      // default date format, HH:mm:ss becomes MM/dd/yyyy HH:mm:ss, and dd/MM HH:mm becomes yyyy
      // dd/MM HH:mm.
      dateFormat = prop.getProperty("dateUIFormat");
      if(dateFormat == null || dateFormat.length() == 0)
      {
        dateFormat = prop.getProperty("dateFormat");
        if(dateFormat != null && dateFormat.length() > 0)
        {
          if(dateFormat.indexOf("d") == -1 && dateFormat.indexOf("M") == -1
              && defaultDateFormat != null && defaultDateFormat.length() > 0)
          {
            dateFormat = defaultDateFormat + " " + dateFormat;
          }
          else if(dateFormat.indexOf("y") == -1)
          {
            dateFormat = "yyyy " + dateFormat;
          }
        }
      }
      if(dateFormat != null && dateFormat.length() > 0)
      {
        // localeView takes precedence over locale for display.
        String localeStr = prop.getProperty("localeView");
        if(localeStr == null || localeStr.length() == 0)
        {
          localeStr = prop.getProperty("locale");
        }
        DateMask dateMask = new DateMask(dateFormat, localeStr);
        mask = dateMask;
        timezone = prop.getProperty("timezone");
        // The timezone applies only when the final format has no d, M or y, for example a
        // dateUIFormat of HH:mm.
        if(timezone != null && timezone.length() > 0 && dateFormat.indexOf("d") == -1 && dateFormat.indexOf("M") == -1
            && dateFormat.indexOf("y") == -1)
        {
          dateMask.setTimeZoneID(timezone);
        }
      }
    }
    else if(columnType.equalsIgnoreCase("time"))
    {
      dateFormat = prop.getProperty("dateUIFormat");
      if(dateFormat == null || dateFormat.length() == 0)
      {
        dateFormat = prop.getProperty("dateFormat");
      }
      if(dateFormat != null && dateFormat.length() > 0)
      {
        // Time columns display with no locale and in UTC.
        DateMask dateMask = new DateMask(dateFormat, null);
        mask = dateMask;
        dateMask.setTimeZoneID("UTC");
      }
    }
    return mask;
  }

  @Override
  public int getColumnIndexByName(String name)
  {
    if(keys == null || keysToDataInfo == null || keysToDataInfo.isEmpty())
    {
      return super.getColumnIndexByName(name);
    }
    // Key names match ignoring case and map to the first key column plus num, so column index 5,
    // two keys and num 1 give 4. Names that are not keys fall back to the base lookup.
    for(String str : keysToDataInfo.keySet())
    {
      if(str.equalsIgnoreCase(name))
        return getColumnIndex() - keys.length + (keysToDataInfo.get(str)).num;
    }
    return super.getColumnIndexByName(name);
  }
  public boolean isDynamic()
  {
    // Only the value true, ignoring case, turns dynamic mode on; an absent or empty value means
    // off.
    String value = prop.getProperty(DYNAMIC_KEY);
    if(value != null && value.length() == 0)
    {
      value = null;
    }
    return value != null && value.equalsIgnoreCase("true");
  }

}
