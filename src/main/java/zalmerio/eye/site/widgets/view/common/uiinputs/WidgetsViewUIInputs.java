/*
 * Holds the inputs configured for a widgets view, keyed by lower-cased input key. It also keeps
 * the groups that collect advanced inputs and a map from each input key to the keys of the inputs
 * that depend on it. setConfiguration reads or merges inputs from an XML element, and addUIInput
 * is the single path that registers an input and its dependency edges. init then initialises every
 * input. The set can be written back as XML, as JSON for the client, or expanded by
 * getGlobalCacheOptions into combinations of option values, and cloning copies each input but
 * shares the groups list and the dependency map.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.util.XMLUtil;

/**
 * <p>The inputs that configured for a widgets view.</p>
 */
public class WidgetsViewUIInputs implements Cloneable
{  
  public final static String TAG_WIDGETS_VIEW_UI_INPUTS = "WidgetsViewUIInputs";
  
  public final static String ATT_DISPLAY_INPUT_LABEL = "displayInputLabel";

  public final static String ATT_SAVE_APPLIED_INPUTS = "saveAppliedInputs";
  
  /** The log */
  private final static Logger log = Logger.getLogger(WidgetsViewUIInputs.class);

  
  /**
   * Orders inputs for global cache expansion: required inputs come first, then non-advanced before
   * advanced, then ascending position, then key. For example, a required advanced input at
   * position 5 sorts ahead of an optional non-advanced one at position 0.
   */
  public final static Comparator<WidgetsViewUIInput> GLOBAL_CCHE_OPTIONS_COMPARATOR = new Comparator<WidgetsViewUIInput>()
  {
    public int compare(WidgetsViewUIInput o1, WidgetsViewUIInput o2)
    {
      if (o1==o2)
      {
        return 0;
      }
      if (o1==null)
      {
        return 1;
      }
      if (o2==null)
      {
        return 1;
      }

      int result;

      result = (o1.isRequired()==o2.isRequired() ? 0 : (o1.isRequired() ? -1 : 1));
      if (result != 0)
      {
        return result;
      }
      
      result = (o1.isAdvanced()==o2.isAdvanced() ? 0 : (o1.isAdvanced() ? 1 : -1));
      if (result != 0)
      {
        return result;
      }

      result = o1.getPosition()-o2.getPosition();
      if (result != 0)
      {
        return result;
      }
      
      result = o1.getKey().compareTo(o2.getKey());
      return result;
    }
  };

  
  // ############################################
  // fields
  // ############################################
  
  protected boolean displayInputLabel = true;

  protected boolean saveAppliedInputs = false;

  /**
   * Keyed by the input key lower-cased, so every lookup and removal lower-cases its argument to
   * match.
   */
  protected HashMap<String, WidgetsViewUIInput> uiInputs = new HashMap<String, WidgetsViewUIInput>();

  /**
   * Null until the first advanced input creates a group, so getUiInputsGroups can return null.
   */
  protected List<WidgetsViewUIInputsGroup> uiInputsGroups = null;

  /**
   * Maps a key that inputs depend on to the keys of the dependent inputs, stored as given rather
   * than lower-cased.
   */
  protected HashMap<String, HashSet<String>> uiInputsDependencies = new HashMap< String, HashSet<String> >();
  
  // ############################################
  // methods
  // ############################################

  public void setConfiguration(Element elem, AppInitRequest initRequest)
  {
    this.setDisplayInputLabel(XMLUtil.getAttribute(elem, ATT_DISPLAY_INPUT_LABEL, this.isDisplayInputLabel()));
    this.setSaveAppliedInputs(XMLUtil.getAttribute(elem, ATT_SAVE_APPLIED_INPUTS, this.isSaveAppliedInputs()));

    List<Element> list = XMLUtil.getChildsElementsByTagName(elem, "WidgetsViewUIInput");
    if (list != null)
    {
      // Taken once before the loop. When the set starts empty, each parsed input is added with its
      // list index as position, and a later input with the same key replaces the earlier one in
      // the map. When inputs already exist, each parsed input is merged by key instead.
      boolean hasInputs = !this.uiInputs.isEmpty();
      
      for (int i = 0; i < list.size(); i++)
      {
        Element e = list.get(i);
        
        WidgetsViewUIInput uiInput = new WidgetsViewUIInput();
        uiInput.setConfiguration(e, initRequest);
        boolean isNew = true; 
        
        if (hasInputs)
        {
          String key = uiInput.getKey();
          if (key!=null)
          {
            // With the same key and the same data type, the existing input is reconfigured in
            // place. Otherwise the new input replaces it but inherits its position, so ordering is
            // kept. In both cases isNew is false, so the input is not added to a group again.
            WidgetsViewUIInput prevInput = this.uiInputs.get(key.toLowerCase());
            if (prevInput!=null)
            {
              isNew = false;
              if (prevInput.getData()!=null && uiInput.getData()!=null && prevInput.getData().getType().equals(uiInput.getData().getType()))
              {
                prevInput.setConfiguration(e, initRequest);
              }
              else
              {
                uiInput.setPosition(prevInput.getPosition());
                this.addUIInput(uiInput);
              }
            }
            else
            { 
              // A key not seen before goes after the current inputs; for example, with 4 inputs it
              // gets position 4.
              uiInput.setPosition(this.uiInputs.size());
              this.addUIInput(uiInput);
            }
          }
        }
        else
        {
          uiInput.setPosition(i);
          this.addUIInput(uiInput);
        }
        
        // add advanced inputs to an inputs group 
        if (isNew && uiInput.isAdvanced())
        {
          String groupKey = uiInput.getGroupKey();

          // if the advanced input does not belong to any inputs group will put it at the default group
          if (groupKey == null)
          {
            groupKey = WidgetsViewUIInputsGroup.DEFAULT_GROUP_KEY;
          }
          
          if (groupKey != null)
          {
            // Groups are created on demand, and the group name falls back to the group key when
            // the input gives none.
            WidgetsViewUIInputsGroup inputsGroup = getUiInputsGroup(groupKey);
            if (inputsGroup == null)
            {
              inputsGroup = new WidgetsViewUIInputsGroup();
              inputsGroup.setGroupKey(groupKey);
              String groupName = uiInput.getGroupName();
              if (groupName == null || groupName.equals(""))
              {
                groupName = groupKey;
              }
              inputsGroup.setGroupName(groupName);
              addUiInputsGroup(inputsGroup);
            }
            inputsGroup.addUiInputKey(uiInput.getKey());
          }
        }
      }
    }
  }

  /**
   * Writes only the two flags and the inputs; groups and dependencies are not written, because
   * setConfiguration and addUIInput rebuild them when the XML is read.
   */
  public Element getConfiguration(Document doc)
  {
    Element element = doc.createElement(TAG_WIDGETS_VIEW_UI_INPUTS);

    element.setAttribute(ATT_DISPLAY_INPUT_LABEL, String.valueOf(this.displayInputLabel));
    element.setAttribute(ATT_SAVE_APPLIED_INPUTS, String.valueOf(this.saveAppliedInputs));
    
    if (this.uiInputs!=null && this.uiInputs.size()>0)
    {
      List<WidgetsViewUIInput> uiInputsList = new ArrayList<WidgetsViewUIInput>();
      uiInputsList.addAll(this.uiInputs.values());
      
      // Uses the inputs' natural ordering, so the output order does not depend on HashMap
      // iteration order.
      Collections.sort(uiInputsList);
      
      for (int i=0; i<uiInputsList.size(); i++)
      {
        WidgetsViewUIInput uiInput = uiInputsList.get(i);
        if (uiInput != null)
        {
          Element e = uiInput.getConfiguration(doc);
          if (e != null)
          {
            element.appendChild(e);
          }
        }
      }
    }
    
    return element;
  }

  public void init(AppInitRequest initRequest)
  {
    if (this.hasInputs())
    {
      // Iterating a copy keeps the loop valid if an input's init adds entries to this set or
      // removes them.
      HashMap<String, WidgetsViewUIInput> tmp = new HashMap<String, WidgetsViewUIInput>();
      tmp.putAll(this.uiInputs);
      Iterator<WidgetsViewUIInput> it = tmp.values().iterator();
      while (it.hasNext())
      {
        WidgetsViewUIInput uiInput = it.next();
        uiInput.init(initRequest);
      }
    }
  }
  
  public boolean isDisplayInputLabel()
  {
    return displayInputLabel;
  }

  public void setDisplayInputLabel(boolean displayInputLabel)
  {
    this.displayInputLabel = displayInputLabel;
  }

  public boolean isSaveAppliedInputs()
  {
    return saveAppliedInputs;
  }

  public void setSaveAppliedInputs(boolean saveAppliedInputs)
  {
    this.saveAppliedInputs = saveAppliedInputs;
  }

  public boolean hasInputs()
  {
    return hasInputs(false);
  }

  /**
   * Checks if there are inputs with the specified visibility settings.
   * @param visibleOnly - whether to check input visibility or not.
   * @return <b>true</b> if there are inputs or <b>false</b> otherwise.
   */
  public boolean hasInputs(boolean visibleOnly)
  {
    // A null or empty map means no inputs in either mode; otherwise visibleOnly needs at least one
    // input that reports isVisible.
    if (this.uiInputs==null || this.uiInputs.size()==0)
    {
      return false;
    }
    if (!visibleOnly)
    {
      return true;
    }
    
    Iterator<WidgetsViewUIInput> it = this.uiInputs.values().iterator();
    while (it.hasNext())
    {
      WidgetsViewUIInput uiInput = it.next();
      if (uiInput.isVisible())
      {
        return true;
      }
    }
    return false;
  }

  public boolean hasDynamicInputs()
  {
    if (this.uiInputs==null || this.uiInputs.size()==0)
    {
      return false;
    }
    
    Iterator<WidgetsViewUIInput> it = this.uiInputs.values().iterator();
    while (it.hasNext())
    {
      WidgetsViewUIInput uiInput = it.next();
      if (uiInput.isDynamic())
      {
        return true;
      }
    }
    
    return false;
  }

  public WidgetsViewUIInput getUIInput(String key)
  {
    if (this.uiInputs!=null)
    {
      // key must be non-null; lower-casing it makes the lookup case-insensitive.
      return this.uiInputs.get(key.toLowerCase());
    }
    return null;
  }

  public WidgetsViewUIInput getUIInputByType(String type)
  {
    // Returns the first input whose data type equals type. When several inputs match, the one
    // returned follows HashMap order, which is unspecified.
    Iterator<WidgetsViewUIInput> it = this.uiInputs.values().iterator();
    while (it.hasNext())
    {
      WidgetsViewUIInput uiInput = it.next();
      WidgetsViewUIInputData data = uiInput.getData(); 
      if (data!=null)
      {
        String uiInputType = data.getType();
        if (uiInputType!=null && uiInputType.equals(type))
        {
          return uiInput;
        }
      }
    }
    
    return null;
  }

  public HashMap<String, WidgetsViewUIInput> getUiInputs()
  {
    return uiInputs;
  }
  
  /**
   * Returns a new list, but the inputs in it are the stored objects.
   */
  public List<WidgetsViewUIInput> getDynamicUiInputs()
  {
    List<WidgetsViewUIInput> dynamicInputsList = new ArrayList<WidgetsViewUIInput>();
    
    Iterator<WidgetsViewUIInput> it = this.uiInputs.values().iterator();
    while (it.hasNext())
    {
      WidgetsViewUIInput uiInput = it.next();
      if (uiInput.isDynamic())
      {
        dynamicInputsList.add(uiInput);
      }
    }
    
    return dynamicInputsList;
  }

  public WidgetsViewUIInputsGroup getUiInputsGroup(String groupKey)
  {
    if (this.uiInputsGroups == null)
    {
      return null;
    }
    for (int i = 0; i < this.uiInputsGroups.size(); i++)
    {
      // Uses an exact, case-sensitive key match, unlike the input lookups.
      if (this.uiInputsGroups.get(i).getGroupKey().equals(groupKey))
      {
        return this.uiInputsGroups.get(i);
      }
    }
    return null;
  }

  public void setUiInputs(HashMap<String, WidgetsViewUIInput> uiInputs)
  {
    this.uiInputs = uiInputs;
  }
  
  /**
   * Inputs with a null key are ignored. An input with the same lower-cased key as an existing one
   * replaces it, and the dependency edges registered for the old input remain in
   * uiInputsDependencies.
   */
  public void addUIInput(WidgetsViewUIInput uiInput)
  {
    if (uiInput != null)
    {
      String key = uiInput.getKey();
      if (key!=null)
      {
        uiInputs.put(key.toLowerCase(), uiInput);
        
        List<WidgetsViewUIInputDependency> inputDependencies = uiInput.getInputDependencies();
        if (inputDependencies!=null)
        {
          for (int i=0; i<inputDependencies.size(); i++)
          { 
            String dependencyKey = inputDependencies.get(i).getKey();
            this.addUiInputsDependencies(dependencyKey, key);
          }
        }
        
        // The link to the "dateDefault" input is made only if that input is already present, so
        // the date input must be added before any time-dependent one. The dependency is recorded
        // both on the input's data and in the dependency map.
        if (uiInput.isTimeDependant())
        {
          WidgetsViewUIInput dateUiInput = this.getUIInputByType("dateDefault");
          if (dateUiInput != null)
          {
            String dependencyKey = dateUiInput.getKey();
            WidgetsViewUIInputData data = uiInput.getData();
            if (data!=null)
            {
              WidgetsViewUIInputDependency dependency = new WidgetsViewUIInputDependency();
              dependency.setKey(dependencyKey);
              data.addInputDependency(dependency);
            }
            
            this.addUiInputsDependencies(dependencyKey, key);
          }
        }
      }
    }
  }

  public void removeUIInput(String key)
  {
    // Removes only the map entry; the key's group membership and dependency edges remain.
    this.uiInputs.remove(key.toLowerCase());
  }
  
  /**
   * Removes temporary inputs whose map key is not in namesOfExistingInputs, or every temporary
   * input when the set is null. Names are checked against lower-cased keys, so an input keyed
   * "Region" is removed unless the set holds "region".
   */
  public void removeTemporaryUiInputs(Set<String> namesOfExistingInputs)
  {
    if (!this.uiInputs.isEmpty())
    {
      // Keys are collected first and removed afterwards, because removing entries during the
      // entrySet iteration would throw ConcurrentModificationException.
      List<String> uiInputsToRemove = new ArrayList<String>();
      
      Iterator<Map.Entry<String, WidgetsViewUIInput>> it = this.uiInputs.entrySet().iterator();
      Map.Entry<String, WidgetsViewUIInput> entry = null;
      while (it.hasNext())
      {
        entry = it.next();
        String key = entry.getKey();
        WidgetsViewUIInput uiInput = entry.getValue();
        
        if (uiInput.isTemporary())
        {
          if (namesOfExistingInputs==null || 
              !namesOfExistingInputs.contains(key))
          {
            uiInputsToRemove.add(key);
          }
        }
      }
      
      if (!uiInputsToRemove.isEmpty())
      {
        for (int i=0; i<uiInputsToRemove.size(); i++)
        {
          this.removeUIInput(uiInputsToRemove.get(i));
        }
      }
    }
  }
  
  /**
   * Starts at 0, so an empty set, or one with only negative positions, yields 0.
   */
  public int getMaxPosition()
  {
    int maxPosition = 0;
    if (!this.uiInputs.isEmpty())
    {
      Iterator<WidgetsViewUIInput> it = this.uiInputs.values().iterator();
      while (it.hasNext())
      {
        WidgetsViewUIInput input = it.next();
        int position = input.getPosition();
        if (position > maxPosition)
        {
          maxPosition = position;
        }
      }
    }
    return maxPosition;
  }

  public List<WidgetsViewUIInputsGroup> getUiInputsGroups()
  {
    return uiInputsGroups;
  }

  public void setUiInputsGroups(List<WidgetsViewUIInputsGroup> uiInputsGroups)
  {
    this.uiInputsGroups = uiInputsGroups;
  }

  public void addUiInputsGroup(WidgetsViewUIInputsGroup uiInputsGroup)
  {
    if (this.uiInputsGroups == null)
    {
      this.uiInputsGroups = new ArrayList<WidgetsViewUIInputsGroup>();
    }
    this.uiInputsGroups.add(uiInputsGroup);
  }

  public HashMap<String, HashSet<String>> getUiInputsDependencies()
  {
    return uiInputsDependencies;
  }

  public void setUiInputsDependencies(HashMap<String, HashSet<String>> uiInputsDependencies)
  {
    this.uiInputsDependencies = uiInputsDependencies;
  }
  
  /**
   * Creates the set of dependents on first use, and a repeated pair is stored once.
   */
  public void addUiInputsDependencies(String key, String dependentKey)
  {
    HashSet<String> dependentKeys = this.uiInputsDependencies.get(key);
    if (dependentKeys == null)
    {
      dependentKeys = new HashSet<String>();
      this.uiInputsDependencies.put(key, dependentKeys);
    }
    if (!dependentKeys.contains(dependentKey))
    {
      dependentKeys.add(dependentKey); 
    }
  }
  
  public JSONObject toJsonObject(HashMap<String, Object> extData)
  {
    return toJsonObject(extData, false);
  }

  /**
   * A non-empty "basicOnly" string in extData overrides the parameter: "true" gives true and any
   * other value gives false. Basic output lists only the inputs, using each input's basic JSON,
   * and leaves out groups and dependencies.
   */
  public JSONObject toJsonObject(HashMap<String, Object> extData, boolean basicOnly)
  {
    JSONObject jsonObj = new JSONObject();
    
    jsonObj.put(ATT_DISPLAY_INPUT_LABEL, this.displayInputLabel);
    jsonObj.put(ATT_SAVE_APPLIED_INPUTS, this.saveAppliedInputs);

    JSONArray jsonArr = new JSONArray();
    
    String basicOnlyStr = extData==null ? null : (String)extData.get("basicOnly");
    if (basicOnlyStr!=null && basicOnlyStr.length()>0)
    {
      basicOnly = basicOnlyStr.equals("true");
    }
        
    if (this.uiInputs!=null && this.uiInputs.size()>0)
    {
      List<WidgetsViewUIInput> uiInputsList = new ArrayList<WidgetsViewUIInput>();
      uiInputsList.addAll(this.uiInputs.values());
      
      Collections.sort(uiInputsList);
            
      Set<String> keysToInclude = null; 
      Set<String> keysToExclude = null; 
      
      boolean keysToIncludeInitialized = false;
      boolean keysToExcludeInitialized = false;

      WidgetsViewUIInput uiInput = null;
      JSONObject uiInputObj = null;
      
      for (int i=0; i<uiInputsList.size(); i++)
      {
        uiInput = uiInputsList.get(i);
        
        // With null extData, every input is included.
        if (extData!=null)
        {
          // when location is defined in extData filter the inputs by location
          String location = (String)extData.get("location");
          // When a location is given, an input with a different location, including a null one, is
          // skipped.
          if (location!=null && !location.equals(uiInput.getLocation()))
          {
              continue;
          }
            
          // when keysToInclude is defined in extData skip input which is with key that is not in keysToInclude
          if (keysToInclude==null && !keysToIncludeInitialized)
          {
            keysToInclude = (Set<String>)extData.get("keysToInclude");
            keysToIncludeInitialized = true;
          }
          
          if (keysToInclude!=null && !keysToInclude.contains(uiInput.getKey().toLowerCase()))
          {
              continue;
          }

          // when keysToExclude is defined in extData skip input if its key is in keysToExclude
          if (keysToExclude==null && !keysToExcludeInitialized)
          {
            keysToExclude = (Set<String>)extData.get("keysToExclude");
            keysToExcludeInitialized = true;
          }
          
          if (keysToExclude!=null && keysToExclude.contains(uiInput.getKey().toLowerCase()))
          {
              continue;
          }
        }
          
        // A null JSON result for an input is left out of "inputs".
        uiInputObj = (basicOnly ? uiInput.toJsonBasicObject() : uiInput.toJsonObject(extData));
        if (uiInputObj != null)
        {
          jsonArr.add(uiInputObj);
        }
      }
    }      
    
    jsonObj.put("inputs", jsonArr);
    
    if (!basicOnly)
    {
      if (this.uiInputsGroups != null)
      {
        jsonArr = new JSONArray();
        
        WidgetsViewUIInputsGroup inputsGroup = null;
        JSONObject groupObj = null;
        for (int i = 0; i < this.uiInputsGroups.size(); i++)
        {
          inputsGroup = this.uiInputsGroups.get(i);
          groupObj = inputsGroup.toJsonObject();
          
          if (groupObj != null)
          {
            jsonArr.add(groupObj);
          }
        }
        
        // "inputsGroups" is added only when groups exist.
        jsonObj.put("inputsGroups", jsonArr);          
      }
      
      if (this.uiInputsDependencies!=null && this.uiInputsDependencies.size()>0)
      {
        JSONObject dependenciesObj = new JSONObject();
        
        Map.Entry<String, HashSet<String>> entry = null;
        Iterator<Map.Entry<String, HashSet<String>>> it = this.uiInputsDependencies.entrySet().iterator();
        while (it.hasNext())
        {
          entry = it.next();
          String key = entry.getKey();
          HashSet<String> dependentKeys = entry.getValue();
          
          // Keys whose set of dependents is empty are left out of "inputsDependencies".
          if (dependentKeys.size()>0)
          {
            JSONArray dependentKeysArrObj = new JSONArray();
            
            Iterator<String> dependentKeysIt = dependentKeys.iterator();
            while (dependentKeysIt.hasNext())
            {
              String dependentKey = dependentKeysIt.next();
              dependentKeysArrObj.add(dependentKey);
            }
            
            dependenciesObj.put(key, dependentKeysArrObj);
          }
        }

        jsonObj.put("inputsDependencies", dependenciesObj);
      }
    }
    
    return jsonObj;
  }
  
  /**
   * Expands the inputs into combinations of option values. Each combination is one JSON object
   * that maps each contributing input's key to one of its options, and extData must be non-null.
   * Inputs named in "mandatoryKeys" are marked required on the stored input objects themselves,
   * which moves them to the front of the sort. Inputs outside "inputsKeys" (when given) or without
   * options get a null slot and appear in no combination, and null is returned when nothing is
   * produced.
   */
  public JSONObject[] getGlobalCacheOptions(HashMap<String, Object> extData)
    throws IllegalStateException
  {
    if (this.uiInputs!=null && this.uiInputs.size()>0)
    {
      ArrayList<JSONObject> result = new ArrayList<JSONObject>();
      
      List<WidgetsViewUIInput> uiInputsList = new ArrayList<WidgetsViewUIInput>(this.uiInputs.values());
      // Works on an array copy, so sorting leaves the map untouched.
      WidgetsViewUIInput[] arr = uiInputsList.toArray(new WidgetsViewUIInput[uiInputsList.size()]); 
      
      Set<String> mandatoryKeys = (Set<String>)extData.get("mandatoryKeys");
      if (mandatoryKeys!=null && !mandatoryKeys.isEmpty()) 
      {
        for (int i=0; i<arr.length; i++)
        {
          if (mandatoryKeys.contains(arr[i].getKey()))
          {
            arr[i].setRequired(true);
          }
        }
      }
      
      if (arr.length>1)
      {
        Arrays.sort(arr, GLOBAL_CCHE_OPTIONS_COMPARATOR);
      } 
      
      Set<String> inputsKeys = (Set<String>)extData.get("inputsKeys");
      
      // Holds one slot per sorted input in the same order as arr, so list index j2 matches
      // arr[j2].
      ArrayList<JSONObject[]> list = new ArrayList<JSONObject[]>();
      JSONObject[] options = null;
      WidgetsViewUIInput input = null;
      for (int i=0; i<arr.length; i++)
      {
        input = arr[i];
        options = (inputsKeys!=null && !inputsKeys.contains(input.getKey())) ? null : input.getGlobalCacheOptions(extData);
        
        if (options!=null && options.length>0)
        {
          list.add(options);
        }
        else
        {
          list.add(null);
        }
      }
      
      // counters works like an odometer: counters[k] is the option index chosen for input k, and
      // index 0 turns fastest. When a slot wraps to 0, the carry flag advances the next non-empty
      // slot.
      int[] counters = new int[list.size()];
      int counter;
      
      JSONObject obj1 = null;
      JSONObject[] inputOptions = null;
      JSONObject[] jsonObjects;
      
      JSONObject obj = null;
      
      int i = 0;
      boolean carry = false;
      // The cap defaults to 10 unless the property or the extData "permutations" value sets
      // another; an unparsable extData value leaves the earlier cap in place.
      int maxPerm = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.globalCache.inputs.permutations", 10);
      if (extData.containsKey("permutations"))
      {
        try
        {
          maxPerm = Integer.parseInt((String)extData.get("permutations"));
        }
        catch(Exception e)
        {
          
        }
      }
      
      // Example with inputs A and B of two options each: the loop emits A0B0 and A1B0, then A
      // wraps and carries into B. It then emits A0B1 and A1B1, B wraps with i past the end, and
      // the loop stops with 4 objects.
      while (i<counters.length)
      {
        counter = counters[i];
        
        inputOptions = list.get(i);
        if (inputOptions==null || inputOptions.length<=0)
        {
          i++;
          continue;
        }
        
        if (carry)
        {
          carry = false;
          counters[i]++;
          if (counters[i]==inputOptions.length)
          {
            counters[i]=0;
            carry = true;
            i++;
            continue;
          }
          // After a carry that did not wrap, i returns to 0 so the fastest counter runs through
          // its options again.
          i = 0;
          continue;
        }
        
        int j=counters[i];
        while (j<inputOptions.length)
        {
          obj = new JSONObject();
          for (int j2=0; j2<counters.length; j2++)
          {
            jsonObjects = list.get(j2);
            if (jsonObjects==null)
            {
              continue;
            }
            if (counters[j2]>=jsonObjects.length)
            {
              throw new IllegalStateException("Invalid counters index, counters["+j2+"]="+counters[j2]+", jsonObjects.length="+jsonObjects.length);
            }
            obj1 = jsonObjects[counters[j2]];
            obj.put(arr[j2].getKey(), obj1);
          }
          
          result.add(obj);
      
          // The check comes after the add, so up to maxPerm+1 objects are returned, e.g. 11 with
          // the default cap of 10.
          if (result.size()>maxPerm)
          {
            return result.toArray(new JSONObject[result.size()]);
          }

          counters[i]++;
          if (counters[i]==inputOptions.length)
          {
            counters[i]=0;
            carry = true;
            i++;
            break;
          }
          // Restarts scanning at index 0, and the outer loop then steps past null slots before
          // emitting again.
          if (i>0 && i==j)
          {
            // reset to zero
            i = 0;
            break;
          }

          j=counters[i];
        }
        continue;
      }

      return result.isEmpty() ? null : result.toArray(new JSONObject[result.size()]);
    }
    return null;
  }
  
  /**
   * Clone widget's UI inputs. 
   */
  public Object clone()
  {
    // super.clone copies fields shallowly, so the groups list and the dependency map are shared
    // with the original; only the inputs map is rebuilt from a clone of each input. Re-adding
    // through addUIInput registers the dependency edges in that shared map again, where the sets
    // collapse duplicates.
    WidgetsViewUIInputs result = null;
    
    try
    {
      result = (WidgetsViewUIInputs)super.clone();
      
      if (this.uiInputs!=null)
      {
        HashMap<String, WidgetsViewUIInput> resultUiInputs = new HashMap<String, WidgetsViewUIInput>();

        result.uiInputs = resultUiInputs;
        
        WidgetsViewUIInput uiInput = null;
        Iterator<WidgetsViewUIInput> it = this.uiInputs.values().iterator();
        while (it.hasNext())
        {
          uiInput = it.next();
          uiInput = (WidgetsViewUIInput)uiInput.clone();
          result.addUIInput(uiInput);
        }
      }
    }
    catch (CloneNotSupportedException e)
    {
      // On failure, the error is logged and null is returned.
      log.error("Failed to clone WidgetsVierUIInputs", e);
    }
    
    return result;
  }
  
  /**
   * Returns the user inputs that are used for General Cache update.
   * @return The inputs that are used for General Cache update.
   */
  public WidgetsViewUIInputs getGeneralCacheOptions()
  {
    // Collects the replacement each input offers for general cache updates, then overlays them on
    // a clone through addUIInput. Each replacement overwrites the clone's entry with the same
    // lower-cased key. Returns null when no input offers one.
    Iterator<WidgetsViewUIInput> it = this.uiInputs.values().iterator();
    ArrayList<WidgetsViewUIInput> list = new ArrayList<WidgetsViewUIInput>();
    
    while (it.hasNext())
    {
      WidgetsViewUIInput uiInput = it.next();
      
      WidgetsViewUIInput newInput = uiInput.getGeneralCacheOption(null);
      
      if (newInput != null)
      {
        list.add(newInput);
      }
    }
    
    if (list.size()>0)
    {
      WidgetsViewUIInputs inputs = (WidgetsViewUIInputs)this.clone();
      for (int i=0; i<list.size(); i++)
      {
        WidgetsViewUIInput widgetsViewUIInput = list.get(i);
        inputs.addUIInput(list.get(i));
      }
      
      return inputs;
    }
    
    return null;
  }
  
  public static void main(String[] args)
  {

  }

}
