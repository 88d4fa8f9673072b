/*
 * Extends the JNA Kernel32 binding with LoadLibraryEx and FreeLibrary, plus the two loader flags
 * used to map a DLL for reading its resources without running its code.
 */
package zalmerio.eye.data.log.winevent;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

public interface ZalmeRioKernel32 extends Kernel32 {

	public static final int LOAD_LIBRARY_AS_DATAFILE = 0x00000002;
	public static final int DONT_RESOLVE_DLL_REFERENCES = 0x00000001;

	public static ZalmeRioKernel32 INSTANCE = Native.loadLibrary("kernel32",
			ZalmeRioKernel32.class, W32APIOptions.UNICODE_OPTIONS);

	WinDef.HMODULE LoadLibraryEx(String lpFileName, WinNT.HANDLE hFile, int dwFlags);

	boolean FreeLibrary(WinDef.HMODULE hLibModule);

}
