package zalmerio.eye.data.log.winevent;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.util.ZalmerioUtil;

/**
 * Wraps registry reads through an ZalmeRioAdvapi32 instance, locally or on a remote machine. The
 * state kept in phkKey makes an instance unfit for concurrent use.
 */
public class ZalmeRioRegistry
{
	protected ZalmeRioAdvapi32 advapi = null;
    protected String machineName = null;
	protected String subKey = null;
	protected WinReg.HKEY hkey = WinReg.HKEY_LOCAL_MACHINE;
	protected WinReg.HKEYByReference phkKey = null;


	public ZalmeRioRegistry()
	{
		advapi = ZalmeRioAdvapi32.INSTANCE;
	}


	public ZalmeRioRegistry( ZalmeRioAdvapi32 advapi )
	{
		this.advapi = advapi;
	}


	public ZalmeRioRegistry( ZalmeRioAdvapi32 advapi, String machineName )
	{
		this.advapi = advapi;
		this.setMachineName( machineName );
	}


	public ZalmeRioAdvapi32 getAdvapi()
	{
		return advapi;
	}


	public void setAdvapi(ZalmeRioAdvapi32 advapi)
	{
		this.advapi = advapi;
	}


	/**
	 * Reads a string value from the registry. Returns null if the key or the value does not exist.
	 * The handle is always closed afterwards.
	 */
	public String getRegistryValue( WinReg.HKEY hkey, String key, String value ) throws Exception
	{
		String result = null;
		WinReg.HKEY remoteKey = null;

		try
		{
			if ( connect( hkey ) )
			{
				// Locally the sub key opens under the given root; remotely it opens under the
				// handle returned by RegConnectRegistry, which is kept in remoteKey and closed below.
				if ( machineName != null )
				{
					remoteKey = phkKey.getValue();
					phkKey = new WinReg.HKEYByReference();
				}
				if ( this.registryKeyOpen( (machineName == null) ? hkey : remoteKey, phkKey, key ) )
				{
					if ( registryValueExists( phkKey.getValue(), value ))
					{
						// A value found to exist may still be of a type not handled below, and
						// that case throws.
						int type = registryGetKeyType( phkKey.getValue(), value );

						if ( type == WinNT.REG_EXPAND_SZ ){
			        		result = Advapi32Util.registryGetExpandableStringValue(
			        				phkKey.getValue(), value );
							// The expandable value is expanded again here, with the variables of
							// this process, so any %NAME% still left is replaced.
							result = expandEnvironmentVariables(result);
						}
			        	else if (( type == WinNT.REG_SZ ) || ( type == WinNT.REG_DWORD))
			        	{
			        		result = Advapi32Util.registryGetStringValue( phkKey.getValue(), value );
			        	}
			        	else{
			        		throw new Exception("Invalid RegistryValueType: "+ type);
			        	}
					}
				}
			}
		}
		finally{
			try{
				// Runs on every path, including a throw, so the opened key handle is released; a
				// failed close is only printed and never hides the result.
				close();
			}
			catch( Exception e){
				System.out.println("handle close is in valid "+key+" , "+value);
			}
			if ( remoteKey != null )
			{
				Advapi32.INSTANCE.RegCloseKey( remoteKey );
			}
		}
		return result;
	}

	/**
	 * Manually expand environment variables, given as %VARIABLE%
	 */
	protected String expandEnvironmentVariables(String text)
	{
		// Each %NAME% whose variable is unset stays as it is. For example, "%SystemRoot%\x.dll"
		// becomes "C:\Windows\x.dll" when SystemRoot is "C:\Windows".
		Pattern pat = Pattern.compile("%([^%]+)%");
		Matcher m = pat.matcher(text);
		String result = text;
		while( m.find() ){
			String name = m.group(1);
			if (name != null){
				String env = System.getenv(name);
				if (env != null){
					result = ZalmerioUtil.replaceAll(result, "%"+name+"%", env);
				}
			}
		}
		return result;
    }


	/**
	 * Prepares the handle for the given root key; for a remote machine opens a connection to its registry.
	 *
	 * @return true if connected, false if the remote registry was not found.
	 * @throws Win32Exception If the connect to the remote computer was unsuccessful.
	 */
	protected boolean connect(WinReg.HKEY hkey) throws Exception
    {
		if (advapi == null){
			throw new IllegalArgumentException("No ZalmeRioAdvapi32 was defined");
		}
		int rc;
		// A new reference is made on every connect, so close() never sees a handle left over from
		// an earlier call.
		phkKey = new WinReg.HKEYByReference();

		if ( machineName == null )
		{
			// With no machine name, nothing is opened; the caller's root key is used directly.
			this.hkey = hkey;
			return true;
		}
		else
		{
			rc = advapi.RegConnectRegistry( machineName, hkey, phkKey );
		}

		switch (rc)
		{
        case W32Errors.ERROR_SUCCESS:
        case W32Errors.ERROR_INSUFFICIENT_BUFFER:
        case W32Errors.ERROR_MORE_DATA:
			{
				this.hkey = hkey;
				return true;
			}
		// False means the remote registry was not found, and getRegistryValue then returns null.
		case W32Errors.ERROR_FILE_NOT_FOUND:
			{
				return false;
			}
		default:
			throw new Win32Exception( rc );
		}
	}


    /**
     * Closes the Handle to the Registry entry
     * @throws Exception on error
     */
    protected void close() throws Exception{
    	// Expects connect() to have run first, since phkKey is null before that.
    	if ((phkKey.getValue() != null) && (phkKey.getValue() != WinBase.INVALID_HANDLE_VALUE))
    	{

			int rc = Advapi32.INSTANCE.RegCloseKey(phkKey.getValue());
			if (rc != W32Errors.ERROR_SUCCESS)
			{
				throw new Win32Exception(rc);
			}
    	}
    }


    /**
     * Open existent key by absoulteName in the registry
     *
	 * @param hKey the root key to open from
	 * @param phKey not used; the opened handle is stored in phkKey
	 * @param absoluteName the sub key to open
	 * @return true if the key was opened, false if it does not exist
	 */
	protected boolean registryKeyOpen( WinReg.HKEY hKey, WinReg.HKEYByReference phKey, String absoluteName ) throws Exception
	{
		if( (phkKey == null) ) {
			phkKey = new WinReg.HKEYByReference();
		}

		// The result is written into phkKey; a remote root handle is held apart by the caller, so
		// close() releases only the opened sub key.
		int rc = advapi.RegOpenKeyEx( hKey, absoluteName, 0, WinNT.KEY_READ, phkKey );

		switch (rc) {
		case W32Errors.ERROR_SUCCESS:
			return true;
		case W32Errors.ERROR_FILE_NOT_FOUND:
			return false;
		default:
			throw new Win32Exception(rc);
		}
	}


	/**
	 * Returns the name of the target computer, or null for the local computer.
	 */
	public String getMachineName()
	{
		return machineName;
	}


	/**
	 * This method defines the name of the target computer during the connection. If the name is null or an empty string,
	 * the local computer is used.
	 *
	 * @param machineName The name of the target computer for the connection.
	 */
	public void setMachineName( String machineName )
	{
		// An empty name is stored as null, which means the local computer.
		if( (machineName != null) && (machineName.length() == 0) ) {
			machineName = null;
		}

		this.machineName = machineName;
	}


	/**
	 * Returns the root key of the last connection.
	 */
	public WinReg.HKEY getHkey()
	{
		return hkey;
	}


	/**
	 * Sets the root key.
	 *
	 * @param hkey The root key.
	 */
	public void setHkey( WinReg.HKEY hkey )
	{
		this.hkey = hkey;
	}


	public int registryGetKeyType( WinReg.HKEY hKey, String value ) throws Exception {
		IntByReference lpcbData = new IntByReference();
		IntByReference lpType = new IntByReference();
		// The call passes no buffer and asks only for the type, so ERROR_INSUFFICIENT_BUFFER is
		// expected and accepted.
		int rc = advapi.RegQueryValueEx(hKey, value, 0, lpType, (char[])null, lpcbData);

		if ((rc != W32Errors.ERROR_SUCCESS) && (rc != W32Errors.ERROR_INSUFFICIENT_BUFFER)) {
			throw new Win32Exception(rc);
		}
		return lpType.getValue();
	}


	public boolean registryValueExists( WinReg.HKEY hKey, String value) throws Exception
	{
		IntByReference lpcbData = new IntByReference();
		IntByReference lpType = new IntByReference();
		// ERROR_FILE_NOT_FOUND means the value is missing and gives false. Any other error throws.
		int rc = Advapi32.INSTANCE.RegQueryValueEx(hKey, value, 0, lpType, (char[])null, lpcbData);
		switch (rc) {
		case W32Errors.ERROR_SUCCESS:
		case W32Errors.ERROR_INSUFFICIENT_BUFFER:
		case W32Errors.ERROR_MORE_DATA:
			return true;
		case W32Errors.ERROR_FILE_NOT_FOUND:
			return false;
		default:
			throw new Win32Exception(rc);
		}
	}

	public static void main( String[] args ) throws Exception
	{
		try{
            ZalmeRioRegistry reg = new ZalmeRioRegistry( ZalmeRioAdvapi32.INSTANCE );
            String dataKey = "SYSTEM\\CurrentControlSet\\Services\\EventLog\\Application\\Microsoft-Windows-CAPI2";
            String dataDesc = "EventMessageFile";
            String msg = reg.getRegistryValue( WinReg.HKEY_LOCAL_MACHINE, dataKey, dataDesc );

            System.out.println("msg = "+ msg);
		}
		catch (Throwable t) {
            t.printStackTrace();
        }
	}
}
