/*
 * Maps an image type key to an initializer class name and creates an instance of that class by
 * reflection when asked.
 */
package zalmerio.config.image;

import java.util.HashMap;

public class ConfImageBuilderFactory {	
	
	private static HashMap classMap = new HashMap();
	static {
		classMap.put("Zalmerio",  "zalmerio.config.image.ConfImageXplgBuilder");		
		classMap.put("TxExpo",  "zalmerio.logic.config.image.LogicConfImageTxExpoBuilder");
	}
	
	public static final String ZALMERIO_TYPE = "Zalmerio";
	public static final String TXEXPO_TYPE = "TxExpo";
	
	/**
	 * Returns null both for an unknown type and when creating the instance throws, since the
	 * exception is caught and resp stays null.
	 */
	public static ConfImageBuilderInitilizer getConfImageBuilderFactory(String type) {
		String clas = (String)classMap.get(type);
		if (clas == null) {
			return null;
		}
		ConfImageBuilderInitilizer resp = null;		
     	try {
     		resp = (ConfImageBuilderInitilizer)Class.forName(clas).newInstance();
        }           
     	catch (Exception e) {
        }	
     	return resp; 
	}	
}
