/*
 * Creates packing units by type key: each factory instance maps keys such as "Module" or "Log" to
 * fully qualified class names, and getPackByType loads the mapped class reflectively and records
 * the key as the unit's type.
 */
package zalmerio.eye.pack;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 
 * <br>
 * This class is a Factory for PackingUnit
 * 
 * 
 */
public class PackUnitFactory
{

	HashMap map = null;
	static Logger log = Logger.getLogger(PackUnitFactory.class);
	
	/**
	 * The map is filled per instance, so every newInstance call gives a factory with the full
	 * table; each new type needs its own entry here.
	 */
	protected PackUnitFactory()
	{
		map = new HashMap();
		map.put("Module", "zalmerio.eye.pack.ModulePackingUnit");
		map.put("Log", "zalmerio.eye.pack.LogPackingUnit");
		map.put("MergeLog", "zalmerio.eye.pack.MergeLogPackingUnit");
		map.put("ConfigurationImage", "zalmerio.config.image.ConfigurationImagePackingUnit");
		map.put("LogicConfigurationImage", "zalmerio.logic.config.image.LogicConfigurationImagePackingUnit");
		map.put("Wizard", "zalmerio.eye.pack.WizardPackingUnit");
		map.put("Template", "zalmerio.eye.pack.TemplatePackingUnit");
		map.put("Verifier", "zalmerio.eye.pack.VerifierPackingUnit");
		map.put("Report", "zalmerio.eye.pack.ReportPackingUnit");
		map.put("MetaData", "zalmerio.eye.pack.MetaDataPackingUnit");
		map.put("Transaction", "zalmerio.logic.pack.TransactionPakingUnit");
	}
    
    public static PackUnitFactory newInstance()
    {
         return new PackUnitFactory();
    }
    
    public PackingUnit getPackByType(String type)
    {
    	// The requested key, not the class name, is stored with setType.
    	PackingUnit pack = loadPackingUnitByClass((String)map.get(type));
        pack.setType(type);
        return pack;
    }
    
    /**
     * Loads the class through the factory's class loader and creates it with its no-argument
     * constructor. A blank name, a load or construction error, or a class that is not a
     * PackingUnit is logged and gives null.
     */
    private static PackingUnit loadPackingUnitByClass(String className){
    	try{
    		if(className == null || className.trim().equals("")){
    			log.error("No such class for PackingUnit:" + className);
    			return null;
    		}	
    		
    		Object obj = PackUnitFactory.class.getClassLoader().loadClass(className).newInstance();
    		if(obj == null){
    			log.error("Didnt load PackingUnit:" + className);
    			return null;
    		}
    		
    		if(obj instanceof PackingUnit)
    				return (PackingUnit) obj;
    		else{
    			log.error(className + " Is not PackingUnit class.");
    			return null;
    		}	
    	}
    	catch (Exception e) {
    		log.error("Failed to load PackingUnit:",e);
    		return null;
    	}
    }
}
