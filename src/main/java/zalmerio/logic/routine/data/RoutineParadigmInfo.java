/*
 * A string key-value store for a routine paradigm, backed by a Properties object.
 */
package zalmerio.logic.routine.data;

import java.util.Properties;

public class RoutineParadigmInfo
{
    public static final String ROUTINE_ALGORITHM = "routineAlgorithm";
    
	protected Properties prop = new Properties();
    
    /**
     * Properties rejects null values, so a null value removes the key instead of storing it.
     */
    public void addProperty(String key, String value)
    {
        if (value != null)
        {
            prop.setProperty(key, value);
        }
        else
        {
            removeProperty(key);
        }
    }

    public String getProperty(String key)
    {
        return prop.getProperty(key);
    }

    /**
     * Keeps the given object itself, so later changes made through either reference are shared. A
     * null argument resets to an empty set.
     */
    public void setProperties(Properties prop)
    {
        this.prop = prop == null ? new Properties() : prop;
    }

    public void removeProperty(String key)
    {
        prop.remove(key);
    }

    public Properties getInfoProperties()
    {
        return prop;
    }

    public void clear()
    {
        prop.clear();
    }
}
