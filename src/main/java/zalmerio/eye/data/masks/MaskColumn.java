/*
 * Describes one column of parsed log records and builds the right column subclass from an XML
 * Column element. createMaskColumn maps the element's type through masksMap to a class name,
 * instantiates it reflectively, then lets setConfiguration read its attributes, and
 * getConfiguration writes all of them back except useInSimilarity. Category and field-type labels
 * not given in XML are looked up lazily, by lower-cased column name, in two static Properties
 * maps. Those maps are built from configuration strings and rebuilt when the strings change.
 * Subclasses override format, getComparator and getDefaultUseInSimilarity to change display,
 * sorting and the similarity default.
 */
package zalmerio.eye.data.masks;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.jfree.util.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.comparators.DefaultComparator;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;


public class MaskColumn implements Serializable, Cloneable
{

	private static final long serialVersionUID = 1481169696003416635L;

	/**
	 * Maps a short type key to the class name getMaskByKey instantiates; a key missing here is
	 * itself used as a class name.
	 */
	public static final HashMap masksMap = new HashMap();
	/**
	 * Types that typesOk treats as compatible with each other; date and number are absent and
	 * match only themselves, and source matches no type at all.
	 */
	protected static HashSet stringTypes = new HashSet();
	/**
	 * Lower-cased column name to a comma-separated category list; updateColumnsToCategories
	 * replaces it as a whole.
	 */
	protected static Properties columnsToCategories = new Properties();
	/**
	 * Configuration strings the current columnsToCategories was built from; null until the first
	 * build, which is what triggers the lazy build in getColumnsToCategories.
	 */
	protected static String defaultCategoriesString = null;
	protected static String categoriesString = null;
	
	/**
	 * Same scheme as the category fields, for field types.
	 */
	protected static Properties columnsToFieldTypes = new Properties();
	protected static String defaultFieldTypesString = null;
	protected static String fieldTypesString = null;
	
	public static int EXPANDABLE = 1;
	
	public static String GEOIP_CATEGORY="geoip";
	public static String AUDIT_CATEGORY="audit";

	/**
	 * Shared by every column that keeps the default getComparator(boolean).
	 */
	protected static final Comparator ASCEND_DEFAULT_COMPARATOR = new DefaultComparator(true);
	protected static final Comparator DESCEND_DEFAULT_COMPARATOR = new DefaultComparator(false);

	public static final String COLUMN_TAG = "Column";
	public static final String NAME_ATT = "name";
	public static final String TYPE_ATT = "type";
	public static final String CATEGORY_ATT = "category";
	public static final String FIELD_TYPES_ATT = "fieldTypes";
	
	public static final String TYPE_INFO_ATT = "typeInfo";
	public static final String USE_INDEX_ATT = "useIndex"; 
	public static final String USE_IN_STATISTICS_ATT = "useInStatistics"; 
	public static final String COMPUTE_AVG_CONTEXT_STATISTICS_ATT = "computeAvgContext";
	public static final String COMPUTE_NUM_VALUES_STATISTICS_ATT = "computeNumValues";
	public static final String USE_IN_SIMILARITY_ATT = "useInSimilarity";
	public static final String IS_VISIBLE_ATT = "isVisible";
	static
	{
		masksMap.put("string", "zalmerio.eye.data.masks.StringMask");
		masksMap.put("date", "zalmerio.eye.data.masks.DateMask");
		masksMap.put("priority", "zalmerio.eye.data.masks.PriorityMask");
		masksMap.put("ip", "zalmerio.eye.data.masks.IPMask");
		masksMap.put("number", "zalmerio.eye.data.masks.NumberMask");
		masksMap.put("choice", "zalmerio.eye.data.masks.ChoiceMask");

		masksMap.put("sourceip", "zalmerio.eye.data.masks.SourceIPMask");
		masksMap.put("targetip", "zalmerio.eye.data.masks.TargetIPMask");
		masksMap.put("id", "zalmerio.eye.data.masks.IDMask");
		masksMap.put("thread", "zalmerio.eye.data.masks.ThreadMask");
		masksMap.put("class", "zalmerio.eye.data.masks.ClassMask");		
		masksMap.put("method", "zalmerio.eye.data.masks.MethodMask");
		masksMap.put("linenumber", "zalmerio.eye.data.masks.LineNumberMask");
		masksMap.put("source", "zalmerio.eye.data.masks.SourceMask");
		
		stringTypes.add("string");
		stringTypes.add("priority");
		stringTypes.add("ip");
		stringTypes.add("choice");

		stringTypes.add("sourceip");
		stringTypes.add("targetip");
		stringTypes.add("id");
		stringTypes.add("thread");
		stringTypes.add("class");
		stringTypes.add("method");
		stringTypes.add("linenumber");
	}

	protected boolean isVisible=true;
	public boolean isVisible()
	{
		return isVisible;
	}

	public void setVisible(boolean isVisible)
	{
		this.isVisible = isVisible;
	}

	protected String name = "";

	protected String type;

	protected boolean ascend;

	protected int typeInfo;

	/**
	 * Explicit category, or the cached result of the lookup in getCategory; categorySet marks that
	 * no further lookup is needed.
	 */
	protected String category;
	
	protected boolean categorySet = false;
	
	protected String fieldTypes;
	protected boolean fieldTypesSet = false;
	
	
	protected boolean useIndex = true;

	protected boolean useInStatistics = false;

	protected boolean computeAvgContextStatistics = false; 
	
	protected boolean computeNumericalValuesStatistics = false;
	
	/**
	 * Initialised through the overridable default, so NumberMask and SourceMask columns start with
	 * false even before setConfiguration runs.
	 */
	protected boolean useInSimilarity = getDefaultUseInSimilarity();	

	
	/**
	 * Only this constructor sets ascend to true; the typed constructor leaves it false, so columns
	 * built through it sort descending until setComparatorAscending is called.
	 */
	public MaskColumn()
	{
		this.ascend = true;
	}

	public MaskColumn(String type)
	{
		this.type = type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setName(String name)
	{
		this.name = name;

	}

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * DOM getAttribute yields "" for a missing attribute, so an absent name becomes "", and an
	 * absent or empty category or fieldTypes leaves its flag unset, deferring to the lazy lookup.
	 * Booleans fall back to the defaults passed to XMLUtil.getAttribute, an absent typeInfo keeps
	 * the current value, and a non-numeric one makes parseInt throw NumberFormatException.
	 */
	public void setConfiguration(Element elem)
	{
		name = elem.getAttribute(NAME_ATT);
		if (name != null)
		{
			name = name.trim();
		}
		type = elem.getAttribute(TYPE_ATT);
		category = elem.getAttribute(CATEGORY_ATT);
		if (StringUtil.isNotEmpty(category))
		{
			categorySet = true;
		}

		fieldTypes = elem.getAttribute(FIELD_TYPES_ATT);
		if (StringUtil.isNotEmpty(fieldTypes))
		{
			fieldTypesSet = true;
		}
		
		
		String typeInfoString = elem.getAttribute(TYPE_INFO_ATT);

		if (typeInfoString != null && !typeInfoString.equals(""))
		{
			typeInfo = Integer.parseInt(typeInfoString);
		}

		setUseIndex(XMLUtil.getAttribute(elem, USE_INDEX_ATT, true));
		setUseInStatistics(XMLUtil.getAttribute(elem, USE_IN_STATISTICS_ATT, false));

		setComputeAvgContextStatistics(XMLUtil.getAttribute(elem, COMPUTE_AVG_CONTEXT_STATISTICS_ATT, false));
		setComputeNumericalValuesStatistics(XMLUtil.getAttribute(elem, COMPUTE_NUM_VALUES_STATISTICS_ATT, false));
		
		setUseInSimilarity(XMLUtil.getAttribute(elem, USE_IN_SIMILARITY_ATT, getDefaultUseInSimilarity()));		
		
		setVisible(XMLUtil.getAttribute(elem, IS_VISIBLE_ATT, true));
	}

	/**
	 * typeInfo 0 and empty fieldTypes are omitted, so they read back as 0 and as a lookup.
	 * category is written whenever non-null, including a "" cached by getCategory, which
	 * setConfiguration then treats as unset. useInSimilarity is not written, so a reload takes
	 * getDefaultUseInSimilarity().
	 */
	public Element getConfiguration(Document doc)
	{
		Element e = doc.createElement(COLUMN_TAG);
		e.setAttribute(NAME_ATT, name);
		e.setAttribute(TYPE_ATT, type);
		if (typeInfo != 0)
		{
			e.setAttribute(TYPE_INFO_ATT, String.valueOf(typeInfo));
		}
		
		if (category != null)
		{
			e.setAttribute(CATEGORY_ATT, category);			
		}

		if (fieldTypes != null && fieldTypes.length() > 0)
		{
			e.setAttribute(FIELD_TYPES_ATT, fieldTypes);			
		}
		
		e.setAttribute(USE_INDEX_ATT, String.valueOf(isUseIndex()));
		e.setAttribute(USE_IN_STATISTICS_ATT, String.valueOf(isUseInStatistics()));
		e.setAttribute(COMPUTE_AVG_CONTEXT_STATISTICS_ATT, String.valueOf(isComputeAvgContextStatistics()));
		e.setAttribute(COMPUTE_NUM_VALUES_STATISTICS_ATT, String.valueOf(isComputeNumericalValuesStatistics()));
		
		e.setAttribute(IS_VISIBLE_ATT, String.valueOf(isVisible()));
		
		
		return e;
	}

	/**
	 * Example: type="number" resolves to NumberMask, whose constructor sets the name "Number"
	 * before setConfiguration replaces it with the element's name attribute.
	 */
	public static MaskColumn createMaskColumn(Element elem)
	{
		String key = elem.getAttribute(TYPE_ATT);
		MaskColumn mask = getMaskByKey(key);
		mask.setConfiguration(elem);

		return mask;
	}

	protected static MaskColumn getMaskByKey(String key)
	{
		// Unknown keys are treated as fully qualified class names
		String className = (String) masksMap.get(key);
		// A null key also lands here, making Class.forName throw so that getMaskByClass returns
		// null.
		if (className == null)
		{
			className = key;
		}
		return getMaskByClass(className);
	}

	/**
	 * Needs a public no-argument constructor; any exception from loading or instantiating, or an
	 * object that is not a MaskColumn, gives null instead of an error.
	 */
	protected static MaskColumn getMaskByClass(String className)
	{
		try
		{
			Object obj =  Class.forName(className).newInstance() ;
			if (obj == null || !(obj instanceof MaskColumn))
			{
				return null;
			}
			return (MaskColumn) obj;
		} catch (Exception e)
		{
			return null;
		}
	}

	public boolean isComparatorAscend()
	{
		return ascend;
	}

	public void setComparatorAscending(boolean ascend)
	{
		this.ascend = ascend;
	}

	public Comparator getComparator()
	{
		return getComparator(ascend);
	}

	/**
	 * Returns one of the two shared static comparators rather than a new one.
	 */
	public Comparator getComparator(boolean ascend)
	{
		return ascend ? ASCEND_DEFAULT_COMPARATOR : DESCEND_DEFAULT_COMPARATOR;
	}

	public void mergeWithColumn(MaskColumn maskCol)
	{
	}

	public Object format(Object obj)
	{
		return obj;
	}

	/**
	 * Only the first element is formatted, e.g. {"a","b"} gives format("a"); a null or empty array
	 * formats null.
	 */
	public Object formatSimilar(Object[] objects)
	{

		return format((objects == null || objects.length == 0) ? null : objects[0]);
	}

	/**
	 * Shallow field copy from Object.clone; because the class implements Cloneable the catch
	 * branch is not taken, and if it were the result would be null.
	 */
	public Object clone()
	{
		Object result = null;
		try
		{
			result = super.clone();
		} catch (CloneNotSupportedException e)
		{
			Log.error("Failed to clon record mask " + this, e);
		}
		return (MaskColumn) result;
	}

	/**
	 * Builds a fresh instance from the type key, then copies only direction, name and type;
	 * category, field types, typeInfo and the boolean flags take the new instance's defaults.
	 */
	public MaskColumn cloneMaskCol()
	{
		MaskColumn col = MaskColumn.getMaskByKey(getType());
		col.setComparatorAscending(isComparatorAscend());
		col.setName(new String(getName()));
		col.setType(new String(getType()));

		return col;
	}

	public int getTypeInfo()
	{
		return typeInfo;
	}

	public void setTypeInfo(int typeInfo)
	{
		this.typeInfo = typeInfo;
	}

	public boolean isUseIndex()
	{
		return useIndex;
	}

	public void setUseIndex(boolean useIndex)
	{
		this.useIndex = useIndex;
	}

	public boolean isUseInStatistics()
	{
		return useInStatistics;
	}

	public void setUseInStatistics(boolean useInStatistics)
	{
		this.useInStatistics = useInStatistics;
	}

	/**
	 * Two nulls match and one null fails; names compare case-sensitively and a null name matches
	 * nothing.
	 */
	public static boolean compareByTypeAndName(MaskColumn mc1, MaskColumn mc2)
	{
		if (mc1 == null && mc2 == null)
		{
			return true;
		}
		if (mc1 == null || mc2 == null)
		{
			return false;
		}
		String type1 = mc1.getType();
		String type2 = mc2.getType();
		String name1 = mc1.getName();
		String name2 = mc2.getName();

		return typesOk(type1, type2) && name1 != null && name1.equals(name2);
	}

	
	/**
	 * Example: ("ip","priority") is true, ("date","date") true, ("date","number") false, and
	 * ("source","source") false because source fits no rule.
	 */
	public static boolean typesOk(String type1, String type2)
	{
		if (type1 == null && type2 == null)
		{
			return true;
		}
		if (type1 == null || type2 == null)
		{
			return false;
		}

		if (type1.equals("date"))
		{
			return type2.equals("date");
		}
		if (type1.equals("number"))
		{
			return type2.equals("number");
		}

		return stringTypes.contains(type1) && stringTypes.contains(type2);
	}

	public void updateByTimeZone(String timeZoneId)
	{
	}

	public boolean isComputeAvgContextStatistics()
	{
		return computeAvgContextStatistics;
	}

	public void setComputeAvgContextStatistics(boolean computeAvgContextStatistics)
	{
		this.computeAvgContextStatistics = computeAvgContextStatistics;
	}

	public boolean isUseInSimilarity()
	{
			return useInSimilarity;
	}

	
	
	
	public void setUseInSimilarity(boolean useInSimilarity)
	{
		this.useInSimilarity = useInSimilarity;
	}

	public boolean getDefaultUseInSimilarity()
	{
		return true;
	}
	
	
	public boolean isComputeNumericalValuesStatistics()
	{
		return computeNumericalValuesStatistics;
	}

	public void setComputeNumericalValuesStatistics(boolean computeNumericalValuesStatistics)
	{
		this.computeNumericalValuesStatistics = computeNumericalValuesStatistics;
	}

	/**
	 * After the first lookup the result is frozen by categorySet, so later changes to the category
	 * map do not reach this column. Example: name "SourceIP" looks up key "sourceip", and a
	 * missing or empty entry caches "". A non-empty value from setCategory is returned as is
	 * without setting the flag.
	 */
	public String getCategory()
	{
		if (categorySet)
		{
			return category;
		}
		if (StringUtil.isEmpty(category))
		{
			categorySet = true;
			Properties prop = getColumnsToCategories();
			if (prop==null || prop.isEmpty())
			{
				category = "";
			} else
			{
				String cat = prop.getProperty(getName().toLowerCase());
				if (StringUtil.isEmpty(cat))
				{
					category = "";
				} else
				{
					category = cat;
				}
			}
		}
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	/**
	 * Builds the map on first use; afterwards checkForChanged rebuilds it when the configuration
	 * strings change.
	 */
	public static Properties getColumnsToCategories()
	{
		if (defaultCategoriesString==null || categoriesString==null)
		{
			updateColumnsToCategories();			
		}
		return columnsToCategories;
	}
	
	public static Properties getColumnsToFieldTypes()
	{
		if (defaultFieldTypesString==null || fieldTypesString==null)
		{
			updateColumnsToFieldTypes();			
		}
		return columnsToFieldTypes;
	}
	
	
	/**
	 * Compares by reference, not content, and rebuilds a mapping when either of its strings differs.
	 * updateColumnsToCategories rechecks with either-differs under the class lock.
	 */
	public static void checkForChanged()
	{
		String defaultCategories = Configuration.getInstance().getPropertiesManager().getProperty("log.column.categories", "");
		String categories = Configuration.getInstance().getPropertiesManager().getProperty("log.column.categories.custom", "");
		if (defaultCategories != defaultCategoriesString || categories != categoriesString)
		{
			updateColumnsToCategories();			
		}
		
		String defaultFieldTypes = Configuration.getInstance().getPropertiesManager().getProperty("log.column.fieldTypes", "");
		String fieldTypes = Configuration.getInstance().getPropertiesManager().getProperty("log.column.fieldTypes.custom", "");
		if (defaultFieldTypes != defaultFieldTypesString || fieldTypesString != fieldTypes)
		{
			updateColumnsToFieldTypes();			
		}
		
	}
	
	/**
	 * The default string is merged first and the custom string second into one new Properties
	 * object, which then replaces columnsToCategories, so the map being filled is not the one
	 * readers hold.
	 */
	protected synchronized static void updateColumnsToCategories()
	{ 
		String defaultCategories = Configuration.getInstance().getPropertiesManager().getProperty("log.column.categories", "");
		String categories = Configuration.getInstance().getPropertiesManager().getProperty("log.column.categories.custom", "");
		// Rebuild only when the configured strings are no longer the cached instances
		if (defaultCategories != defaultCategoriesString || categories != categoriesString)
		{
			Properties categoriesProp = new Properties();
			if (defaultCategories.length() > 0)
			{
				Properties tmp = new Properties();
				ZalmerioUtil.addPropertiesFromString(defaultCategories, tmp, ";", true);
				updateColumnsToCategoriesProperties(tmp, categoriesProp, "category");
			}
			if (categories.length() > 0)
			{
				Properties tmp = new Properties();
				ZalmerioUtil.addPropertiesFromString(categories, tmp, ";", true);
				updateColumnsToCategoriesProperties(tmp, categoriesProp, "category");
			}
			defaultCategoriesString = defaultCategories;
			categoriesString = categories;			
	
			columnsToCategories = categoriesProp;
		} 
	}

	/**
	 * Same rebuild as updateColumnsToCategories, for field types, with entries using the "ftype."
	 * prefix.
	 */
	protected synchronized static void updateColumnsToFieldTypes()
	{
		String defaultFieldTypes = Configuration.getInstance().getPropertiesManager().getProperty("log.column.fieldTypes", "");
		String fieldTypes = Configuration.getInstance().getPropertiesManager().getProperty("log.column.fieldTypes.custom", "");
		if (defaultFieldTypes != defaultFieldTypesString || fieldTypesString != fieldTypes)
		{
			Properties ftypesProp = new Properties();
			if (defaultFieldTypes.length() > 0)
			{
				Properties tmp = new Properties();
				ZalmerioUtil.addPropertiesFromString(defaultFieldTypes, tmp, ";", true);
				updateColumnsToCategoriesProperties(tmp, ftypesProp, "ftype");
			}
			if (fieldTypes.length() > 0)
			{
				Properties tmp = new Properties();
				ZalmerioUtil.addPropertiesFromString(fieldTypes, tmp, ";", true);
				updateColumnsToCategoriesProperties(tmp, ftypesProp, "ftype");
			}
			defaultFieldTypesString = defaultFieldTypes;
			fieldTypesString = fieldTypes;			
	
			columnsToFieldTypes = ftypesProp;
		} 
	}
	
	
	/**
	 * Example with propType "category": category.geoip=SourceIP|TargetIP and
	 * category.audit=sourceip give sourceip -> "geoip,audit" in Properties iteration order and
	 * targetip -> "geoip". An unprefixed entry such as user=audit sets user -> audit outright,
	 * replacing anything appended earlier, including values from the default pass.
	 */
	protected synchronized static void updateColumnsToCategoriesProperties(Properties tmp, Properties prop, String propType)
	{
		// Keys "<propType>.<value>" list columns separated by '|'; other keys map a column directly
		propType +=".";
		for (Iterator iterator = tmp.entrySet().iterator(); iterator.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iterator.next();
			String key = (entry.getKey().toString().toLowerCase()).trim();
			String value = (entry.getValue().toString().toLowerCase()).trim();
			
			if (key.startsWith(propType))
			{
				key=key.substring(propType.length());
				String[] values = value.split("\\|");
		  	    for (int i = 0; i < values.length; i++)
				{
		  	    	String col = values[i];
		  	    	// Appends to what earlier entries or the default pass left, comma-separated,
		  	    	// so a category listed twice for a column appears twice.
		  	    	String newVal = prop.getProperty(col, "");
					if (newVal.length() > 0)
					{
						newVal+=","; 
					}
					newVal+=key;
					prop.setProperty(col, newVal);
				}
			} else
			{
				String col = key;
				String newVal = value;
				prop.setProperty(col, newVal);				
			}
		}
	}
	
	/**
	 * Returns null, not an empty array, when no field types are known; "ip, host" gives
	 * {"ip","host"}.
	 */
	public String[] getFieldTypesList()
	{
		String[] result = null;
		String str = getFieldTypes();
		if (str != null && str.length() > 0)
		{
			result = str.split(",");
			for (int i = 0; i < result.length; i++)
			{
				result[i] = result[i].trim();
			}
		}
		return result;
	}
	
	/**
	 * Same lazy, cached lookup as getCategory, made against columnsToFieldTypes.
	 */
	public String getFieldTypes()
	{
		if (fieldTypesSet)
		{
			return fieldTypes;
		}
		if (StringUtil.isEmpty(fieldTypes))
		{
			fieldTypesSet = true;
			Properties prop = getColumnsToFieldTypes();
			if (prop==null)
			{
				fieldTypes = "";
			} else
			{
				String result = prop.getProperty(getName().toLowerCase());
				if (StringUtil.isEmpty(result))
				{
					fieldTypes = "";
				} else
				{
					fieldTypes = result;
				}
			}
		}
		return fieldTypes;
	}

	public void setFieldTypes(String fieldTypes)
	{
		this.fieldTypes = fieldTypes;
	}

	/**
	 * Passes when format(null) does not throw, and any exception reaches the caller unchanged;
	 * NumberMask, for example, returns null or its input here and so passes.
	 */
	public boolean verify() throws Exception
	{
		try
		{
			format(null);
		} catch (Exception e)
		{
			throw e;
		}
		return true;
	}	
}
