/*
 * Reads message text from a DLL's message table through the JNA bindings. openDllFile maps the DLL
 * as a data file, formatMessage fills a message with parameters, and closeDllFile releases the
 * module. Calls must follow that order, and the module handle must stay open while formatting.
 */
package zalmerio.eye.data.log.winevent;

import com.sun.jna.Pointer;
import com.sun.jna.StringArray;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.PointerByReference;

public class ZalmeRioKernel32Util {

	protected ZalmeRioKernel32 kernel32 = ZalmeRioKernel32.INSTANCE;

	public ZalmeRioKernel32Util() {
	}

	public ZalmeRioKernel32Util(ZalmeRioKernel32 kernel32) {
		this.kernel32 = kernel32;
	}

	public WinDef.HMODULE openDllFile(String dll) throws Exception {
		return kernel32.LoadLibraryEx(dll, null, ZalmeRioKernel32.LOAD_LIBRARY_AS_DATAFILE | ZalmeRioKernel32.DONT_RESOLVE_DLL_REFERENCES);
	}

	public void closeDllFile(WinDef.HMODULE hModule) throws Exception {
		kernel32.FreeLibrary(hModule);
	}

	public String formatMessage(WinDef.HMODULE hModule, int messageId, String[] parameters) throws Exception {
		String result = null;
		StringArray arr = null;
		// Null parameters become empty wide strings; with no parameters at all, arr stays null and
		// the message's insert markers are left unformatted.
		if (parameters != null && parameters.length > 0) {
			WString[] strArr = new WString[parameters.length];
			for (int i = 0; i < strArr.length; i++) {
				strArr[i] = new WString(parameters[i] == null ? "" : parameters[i]);
			}
			arr = new StringArray(strArr);
		}
		Kernel32 lib = kernel32;
		PointerByReference pref = new PointerByReference();
		// ALLOCATE_BUFFER makes the system allocate the output, which is why the pointer is
		// released with LocalFree after the text is copied.
		int flags = WinBase.FORMAT_MESSAGE_ALLOCATE_BUFFER | WinBase.FORMAT_MESSAGE_FROM_HMODULE;
		if (arr == null) {
			flags |= WinBase.FORMAT_MESSAGE_IGNORE_INSERTS;
		} else {
			flags |= WinBase.FORMAT_MESSAGE_ARGUMENT_ARRAY;
		}
		Pointer p = null;
		// A null module looks the id up in the system message table instead of a DLL.
		if (hModule == null) {
			flags |= WinBase.FORMAT_MESSAGE_FROM_SYSTEM;
		} else {
			p = hModule.getPointer();
		}

		lib.FormatMessage(flags, p, messageId, 0, pref, (int) 0, arr);
		// A failed FormatMessage leaves the pointer null, and the method then returns null.
		result = pref.getValue() == null ? null : pref.getValue().getWideString(0);
		if (pref.getValue() != null) {
			lib.LocalFree(pref.getValue());
		}
		return result;
	}

	/**
	 * Demonstrates the flow on one DLL message: open the DLL, pad and format the parameters, print
	 * the text and close the module.
	 */
	public static void main(String[] args) throws Exception {

		WinDef.HMODULE mod = null;
		ZalmeRioKernel32Util util = new ZalmeRioKernel32Util();
		try {
			String dll = "C:\\WINDOWS\\system32\\adtschema.dll";
			int messageId = 5145;
			String parameters[] = new String[] { "S-1-5-18", "WINDOWSDESKTOP$", "ZALMERIO", "0x00000000000003E7",
					"0x00000000000028B8", "C:\\Windows\\System32\\taskeng.exe", "%%1936", "0x0000000000000324", "" };

			for (int i = 0; i < 1; i++) {
				mod = util.openDllFile(dll);
				System.out.println("mod = " + mod);
				String msg = null;
				parameters = EventLogHelper.padParameters(parameters);
				msg = util.formatMessage(mod, messageId, parameters);

				System.out.println("msg = " + msg);
				util.closeDllFile(mod);
			}
			System.out.println();

		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			util.closeDllFile(mod);
		}
	}

	public ZalmeRioKernel32 getKernel32() {
		return kernel32;
	}

	public void setKernel32(ZalmeRioKernel32 kernel32) {
		this.kernel32 = kernel32;
	}

}
