/*
 * String values naming the message types: alert, info and tip.
 */
package zalmerio.eye.system;

public class SystemMessageConstats
{        
    public static final String ALERT_TYPE="alert";	
    public static final String INFO_TYPE="info";    
    public static final String TIP_TYPE="tip";
}
