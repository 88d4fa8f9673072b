/*
 * Converts property keys into mask columns for a properties-based log definition and supplies a
 * RetalixDataTransformer for parsing data. A key of the form name[T] yields a NumberMask when T is
 * "I" or "F" and a StringMask otherwise. A name ending in a digit followed by "+" marks the column
 * expandable.
 */
package zalmerio.ext.retalix;

import zalmerio.eye.admin.converters.PropertiesZalmerioConverter;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;

public class RetalixZalmerioConverter  extends PropertiesZalmerioConverter
{

  
  public RetalixZalmerioConverter()
  {
  }

  public MaskColumn getMaskColumn()
  {
    // Uses "Special" as the column name when columnName is unset.
    return new StringMask(columnName == null ? "Special" : columnName);
  }

  public String getType()
  {
    return getClass().getName();
  }

  /**
   * Example: for "amount3+[I]", "[" is at index 8 and "]" at 10, so the parameter "I" gives a
   * NumberMask; the name "amount3+" ends in a digit and "+", so the column is marked EXPANDABLE
   * and named "amount".
   */
  protected MaskColumn getMaskColumnByKey(String key)
  {
    MaskColumn result = null;
    if (key != null)
    {
      int index = key.indexOf("[");
      int indexEnd = key.indexOf("]");
      if (index >= 0 && indexEnd > 0)
      {
        String param = key.substring(index + 1, indexEnd);
        result = getMaskColumnByKeyParameter(param);
        if (result != null)
        {
          // A key that starts with "[" keeps the mask's default name.
          if (index > 0)
          {
            String name = key.substring(0, index);
            if (name.endsWith("+") && (name.length() > 1) && Character.isDigit(name.charAt(name.length() - 2)))
            {
              result.setTypeInfo(MaskColumn.EXPANDABLE);
              name = name.substring(0, name.length() - 2);
            }
            result.setName(name);
          }
        }
      }
    }
    // A null key, a key without brackets, or an unrecognised result falls back to an unnamed
    // StringMask.
    if (result == null) result = new StringMask();
    return result;
  }

  protected MaskColumn getMaskColumnByKeyParameter(String key)
  {
    if (key == null || key.length() == 0) return new StringMask();
    if (key.equals("I") || key.equals("F"))
    {
      return new NumberMask();
    }
    return new StringMask();
  }

  public DataPatternTransformer getDataTransformer()
  {
    if (keys == null) return null;
    // Without keys there is nothing to transform; the second argument is the column index minus
    // the number of keys.
    return new RetalixDataTransformer(getColumnIndex(), getColumnIndex()-keys.length, keys);
  }

}
