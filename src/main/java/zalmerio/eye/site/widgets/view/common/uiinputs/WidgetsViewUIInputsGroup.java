/*
 * Describes a group of UI inputs as a key, a display name and an ordered list of input keys.
 * toJsonObject renders it with "key", "name" and an "inputKeys" array of single-entry objects,
 * each holding one input key under "key".
 */
package zalmerio.eye.site.widgets.view.common.uiinputs;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class WidgetsViewUIInputsGroup
{
  public static final String DEFAULT_GROUP_KEY = "defaultGroup";

  public static final String ATT_KEY = "key";
  public static final String ATT_NAME = "name";
  public static final String ATT_INPUT_KEYS = "inputKeys";

  protected String groupKey;
  protected String groupName;
  protected List<String> uiInputKeys;

  public String getGroupKey()
  {
    return groupKey;
  }

  public void setGroupKey(String groupKey)
  {
    this.groupKey = groupKey;
  }

  public String getGroupName()
  {
    return groupName;
  }

  public void setGroupName(String groupName)
  {
    this.groupName = groupName;
  }

  public List<String> getUiInputKeys()
  {
    return uiInputKeys;
  }

  public void setUiInputKeys(List<String> uiInputKeys)
  {
    this.uiInputKeys = uiInputKeys;
  }

  /**
   * Creates the list on the first add and keeps duplicates in insertion order.
   */
  public void addUiInputKey(String uiInputKey)
  {
    if (this.uiInputKeys == null)
    {
      uiInputKeys = new ArrayList<String>();
    }

    uiInputKeys.add(uiInputKey);
  }

  public JSONObject toJsonObject()
  {
    JSONObject jsonObj = new JSONObject();

    jsonObj.put(ATT_KEY, this.groupKey);
    jsonObj.put(ATT_NAME, this.groupName);

    // "inputKeys" is left out until a key is added or a list is set, and an empty list that was
    // set gives an empty array.
    if (this.uiInputKeys != null)
    {
      JSONArray jsonArr = new JSONArray();

      JSONObject keyObj = null;
      for (int i = 0; i < this.uiInputKeys.size(); i++)
      {
        keyObj = new JSONObject();
        keyObj.put(ATT_KEY, this.uiInputKeys.get(i));

        jsonArr.add(keyObj);
      }

      jsonObj.put(ATT_INPUT_KEYS, jsonArr);
    }

    return jsonObj;
  }
}
