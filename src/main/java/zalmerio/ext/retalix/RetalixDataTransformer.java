/*
 * Reads column values from a properties record, with two options on top of the parent transformer.
 * Column definitions come from "PropertyColumn" child elements, or from the alternative column
 * element when there are none. Columns created from a key can join a numbered run of properties
 * into one value separated by newlines.
 */
package zalmerio.ext.retalix;

import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

import zalmerio.eye.data.util.transformers.PropertiesDataTransformer;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class RetalixDataTransformer extends PropertiesDataTransformer
{
  public static final String RTALIX_COLUMN_ELE = "RetalixColumn";
  
  public RetalixDataTransformer()
  {}
  
  public RetalixDataTransformer(int refIndex, int columnIndex, String[] keys)
  {
    super(refIndex, columnIndex, keys, ",;", "=");
  }
  
  protected void setColumnsConfiguration(Element elem)
  {
    // The alternative element is read only when no "PropertyColumn" children exist. If both
    // lookups give null, the columns array is empty.
    List list = XMLUtil.getChildsElementsByTagName(elem, "PropertyColumn");
    if (list == null || list.size() == 0)
      list = XMLUtil.getChildsElementsByTagName(elem, RTALIX_COLUMN_ELE);
    if (list != null)
    {
      columnsInfo = new PropertyColumnInfo[list.size()];
      for (int i = 0; i < list.size(); i++)
      {
        Element e = (Element)list.get(i);
        columnsInfo[i] = createColumnsConfiguration(e);
      }
    }
    else 
      columnsInfo = new PropertyColumnInfo[0];
  }
  
  protected PropertyColumnInfo createColumnsConfiguration(String key)
  {
    PropertyColumnInfo result = new RetalixColumnInfo();
    result.initFromKey(key);
    return result;
  }
  
  public class RetalixColumnInfo extends PropertyColumnInfo
  {
    /**
     * A value of -1 means the key has no numbered run, and lookups fall back to the parent.
     */
    int startNumber = -1;
    public RetalixColumnInfo()
    {}
    
    public void initFromKey(String key)
    {
      super.initFromKey(key);
      if (keys != null && keys.length > 0)
      {
        // The single digit just before "+[" becomes the start number. For "line1+[x]", "+[" is at
        // index 5, the character there is '1', and '1' - 48 gives 1. A key that starts with "+["
        // or has no digit there keeps -1.
        int index = keys[0].indexOf("+[");
        if (index > 0)
        {
          char c = keys[0].charAt(index - 1);
          if (Character.isDigit(c))
          {
            startNumber = c - 48;
          }
        }
      }
    }
    
    public Object getDataFromProp(Properties prop, String key)
    {
      if (startNumber == -1) return super.getDataFromProp(prop, key);
      int count = startNumber;
      String numberKey = startNumber + "+";
      // With start 1, "line1+[x]" is looked up as "line1[x]", then "line2[x]", and so on, always
      // in lowercase.
      String newKey = ZalmerioUtil.replaceAll(key, numberKey, String.valueOf(count));
      
      String value = prop.getProperty(newKey.toLowerCase());
      String result = value;      
      // The loop stops at the first missing number. If even the first number is missing, the
      // result is null.
      while(value != null)
      {
        count++;
        newKey = ZalmerioUtil.replaceAll(key, numberKey, String.valueOf(count));
        value = prop.getProperty(newKey.toLowerCase());
        if (value != null)
          result = result + "\n" + value;        
      }
      return result;
    }
  }
}
