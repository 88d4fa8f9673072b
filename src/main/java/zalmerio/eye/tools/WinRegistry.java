package zalmerio.eye.tools;

import org.apache.log4j.Logger;

/**
 * This is utility class that access information from windows regestry through
 * the native WinRegistry library.
 * 
 */
public class WinRegistry {
    static Logger log = Logger.getLogger(WinRegistry.class);

    /**
     * This is just an object to lock the regestry on calls
     */
    static protected Object lock = new Object();

    static boolean isLibLoaded;

    static
    {
        // Stays false unless loading the native library succeeds.
        isLibLoaded = false;
        try
        {
            System.loadLibrary("WinRegistry");
            isLibLoaded = true;

        }
        catch (Throwable e)
        {
            if(log.isDebugEnabled()) {
                log.debug("Error load library WinRegistry", e);
            }
        }
    }

    /**
     * Returns true if the WinRegistry native library was loaded.
     * 
     * @return
     */
    public static boolean canBeUsed()
    {
        return isLibLoaded;
    }

	/**
	 * Returns value of registery parameter, or null if the native library is
	 * not available.
	 * 
	 * @param machineName
	 *            Machine to ask the registry
	 * @param regPath
	 *            This is registry path to the key
	 * @param regKey
	 *            name of the variable
	 * @return string representation the winreg variable
	 */
	public static String getRegValue(String machineName, String regPath, String regKey)
	{
        // Guards the native call. Without this check, calling getValue with no loaded library
        // would throw UnsatisfiedLinkError.
        if(!canBeUsed())
            return null;
            
        return getValue(machineName, regPath, regKey);
	}
	
	
    /**
     * Implemented in the WinRegistry native library.
     */
    protected native static String getValue(String machineName, String regPath, String regKey);
	

	/**
	 * Test only
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String args[]) throws Exception
	{
		new WinRegistry();

        // An empty machine name is passed through to the native call as is.
        System.out.println("input " + getRegValue("", "SOFTWARE\\JavaSoft\\Java Runtime Environment\\1.4", "JavaHome"));

		System.exit(0);
	}
}
