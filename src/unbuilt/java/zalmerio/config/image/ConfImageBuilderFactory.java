/*
 * Maps a builder type key to a class name and creates a new instance of that class through its
 * no-argument constructor on each call. An unknown key, or any failure in loading, constructing or
 * casting, returns null.
 */
package zalmerio.config.image;

import java.util.HashMap;

public class ConfImageBuilderFactory {
    private static HashMap classMap = new HashMap();
    public static final String ZALMERIO_TYPE = "Zalmerio";
    public static final String TXEXPO_TYPE = "TxExpo";
    static {
	classMap.put(ZALMERIO_TYPE, "zalmerio.config.image.ConfImageXplgBuilder");
	classMap.put(TXEXPO_TYPE, "zalmerio.logic.config.image.LogicConfImageTxExpoBuilder");
    }

    public static ConfImageBuilderInitilizer getConfImageBuilderFactory(String type) {
	String className = (String)classMap.get(type);
	if(className == null)
	    return null;
	try {
	    return (ConfImageBuilderInitilizer)Class.forName(className).getDeclaredConstructor().newInstance();
	} catch(Exception e) {
	    return null;
	}
    }
}
