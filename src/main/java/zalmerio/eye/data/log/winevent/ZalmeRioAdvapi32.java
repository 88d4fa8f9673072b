package zalmerio.eye.data.log.winevent;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.win32.W32APIOptions;

/**
 * Adds RegConnectRegistry to the JNA Advapi32 binding, using the Unicode variants of the
 * functions.
 */
public interface ZalmeRioAdvapi32 extends Advapi32 {

	/**
	 * Loaded when the interface is first used; failure to load Advapi32 surfaces at that point.
	 */
	ZalmeRioAdvapi32 INSTANCE = Native.loadLibrary("Advapi32", ZalmeRioAdvapi32.class,
			W32APIOptions.UNICODE_OPTIONS);

	/**
	 * Establishes a connection to a predefined registry handle on another
	 * computer.
	 * 
	 * @param machineName
	 *            Pointer to a null-terminated string specifying the name of the
	 *            remote computer. This parameter should be of the form
	 *            \\computername. If this parameter is NULL or an empty string,
	 *            the local computer name will be used.<br>
	 *            If this parameter is specified and a predefined registry
	 *            handle is specified in hKey, the returned handle can be used
	 *            only for registry operations; it cannot be used for operations
	 *            that affect the Service Control Manager (SCM), such as
	 *            starting or stopping services.
	 * @param key
	 *            Predefined registry handle; this cannot be a handle that was
	 *            opened using RegConnectRegistry. This cannot be a key on the
	 *            HKEY_PERFORMANCE_DATA branch.
	 * @param result
	 *            Receives the handle to the key on the remote computer.
	 * @return If the function succeeds, the return value is ERROR_SUCCESS.
	 */
	public int RegConnectRegistry(String machineName, WinReg.HKEY key, WinReg.HKEYByReference result);

}
