/*
 * Formats Windows message-table strings from a resource DLL through a JNA kernel32 binding.
 * openDllFile loads the module, formatMessage turns the string parameters into a native pointer
 * array, and formatMessage0 calls FormatMessage, copies the returned wide string and frees the
 * native buffer; closeDllFile releases the module. When useTypesFormat is on, the unfilled message
 * text is fetched first and scanned for inserts written as %n!x!, and those parameters are passed
 * as single-byte UTF-8 strings instead of UTF-16. Scan results are cached in a static map shared
 * by all instances, keyed by module pointer and message id, and the whole map is replaced once it
 * grows past a size limit.
 */
package zalmerio.eye.data.log.winevent;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.StringArray;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZalmeRioKernel32Util {

    /**
     * Defaults to the shared binding instance; the second constructor or setKernel32 can swap in
     * another implementation.
     */
    protected ZalmeRioKernel32 kernel32 = ZalmeRioKernel32.INSTANCE;

    public ZalmeRioKernel32Util() {

    }

    public ZalmeRioKernel32Util(ZalmeRioKernel32 kernel32) {
        super();
        this.kernel32 = kernel32;
    }

    public boolean isUseTypesFormat() {
        return useTypesFormat;
    }

    public void setUseTypesFormat(boolean useTypesFormat) {
        this.useTypesFormat = useTypesFormat;
    }

    /**
     * With the default false, formatMessage passes every parameter as a wide string and never
     * scans the message text.
     */
    protected boolean useTypesFormat = false;

    /**
     * Shared by every instance of this class. It caches one scan result per module and message id,
     * including results that found no typed insert.
     */
    static Map<String, MessageTypes> keysEventIdsToMessage = new HashMap<String, MessageTypes>();

    /**
     * Group 1 is the insert number and group 2 the format letters, so "%3!s!" yields "3" and "s".
     */
    static Pattern pat = Pattern.compile("%(\\d+)!(\\w+)!");

    /**
     * Checked after each new cache entry. With 10000, the entry that makes the size 10001 triggers
     * a reset of the whole map.
     */
    protected int maxKeysEventIdsToMessage = 10000;

    public int getMaxKeysEventIdsToMessage() {
        return maxKeysEventIdsToMessage;
    }

    public void setMaxKeysEventIdsToMessage(int maxKeysEventIdsToMessage) {
        this.maxKeysEventIdsToMessage = maxKeysEventIdsToMessage;
    }

    public WinDef.HMODULE openDllFile(String dll) throws Exception {
        // DONT_RESOLVE_DLL_REFERENCES | LOAD_LIBRARY_AS_DATAFILE
        return kernel32.LoadLibraryEx(dll, null, 3);
    }

    public void closeDllFile(WinDef.HMODULE hModule) throws Exception {
        kernel32.FreeLibrary(hModule);
    }

    /**
     * A null or empty parameter array sends a null argument pointer, which makes formatMessage0
     * take its no-argument branch.
     */
    public String formatMessage(WinDef.HMODULE hModule, int messageId, String[] parameters) throws Exception {
        Pointer pointerArrayMemory = null;
        if (parameters != null && parameters.length > 0) {
            MessageParametersPointer pointer = new MessageParametersPointer(parameters);
            if (isUseTypesFormat()) {
                MessageParametersTypesPointer typesPointer = new MessageParametersTypesPointer(parameters);
                // These must be set before getParametersPointer, because getMessageTypes uses them
                // both to build the cache key and to re-format the message without arguments.
                typesPointer.messageId = messageId;
                typesPointer.mod = hModule;
                pointer = typesPointer;
            }
            pointerArrayMemory = pointer.getParametersPointer();
        }

        return formatMessage0(hModule, messageId, pointerArrayMemory);
    }

    /**
     * FormatMessage writes the address of a buffer it allocates into pref. Its return value is
     * ignored, so a failure shows up only as a null result.
     */
    private String formatMessage0(WinDef.HMODULE hModule, int messageId, Pointer pointerArrayMemory) throws Exception {
        String result = null;
        ZalmeRioKernel32 lib = kernel32;
        PointerByReference pref = new PointerByReference();

        // The flag word depends on two things: whether an argument array is supplied and whether a
        // module handle is given. With a null module, a null source pointer is passed.
        int flags = 0x0800 | 0x0100;
        if (pointerArrayMemory == null) {
            flags |= 0x00000200;
        } else {
            flags |= 0x00002000;
        }
        Pointer p = null;
        if (hModule == null) {
            flags |= 0x00001000;
        } else {
            p = hModule.getPointer();
        }
        lib.FormatMessage(flags, p, messageId, 0, pref,
                0, pointerArrayMemory);

        // The text must be copied into a Java string before LocalFree releases the native buffer
        // it lives in.
        result = pref.getValue() == null ? null : pref.getValue().getWideString(0);
        if (pref.getValue() != null) {
            lib.LocalFree(pref.getValue());
        }
        return result;
    }

    /**
     * Manual run that formats one event id from a fixed DLL path with a sample parameter list and
     * prints the module handle and the result.
     */
    public static void main(String[] args) throws Exception {

        WinDef.HMODULE mod = null;
        ZalmeRioKernel32Util util = new ZalmeRioKernel32Util();
        try {

            String dll = "C:\\workspace\\git\\ZalmeRioCenterUI\\env\\bin\\dlls\\Microsoft-Windows-Security-Auditing\\adtschema.dll";
            int messageId = 4688;

            String[] parameters = { "S-1-5-18", "WINDOWSDESKTOP$", "ZALMERIO", "0x00000000000003E7", "0x00000000000028B8",
                    "C:\\Windows\\System32\\taskeng.exe", "%%1936", "0x0000000000000324", "" };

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

    class MessageParametersPointer {

        String[] parameters;

        public MessageParametersPointer(String[] parameters) {
            super();
            this.parameters = parameters;
        }

        /**
         * Null entries become empty strings. A null or empty array returns null rather than an
         * empty native array.
         */
        public Pointer getParametersPointer() {
            StringArray arr = null;
            if (parameters != null && parameters.length > 0) {
                WString[] strArr = new WString[parameters.length];
                for (int i = 0; i < strArr.length; i++) {
                    strArr[i] = new WString(parameters[i] == null ? "" : parameters[i]);
                }
                arr = new StringArray(strArr);
            }
            return arr;
        }
    }

    /**
     * Inner class, so it can call the enclosing formatMessage0 and read the instance's cache size
     * limit.
     */
    class MessageParametersTypesPointer extends MessageParametersPointer {

        WinDef.HMODULE mod;

        int messageId;

        public MessageParametersTypesPointer(String[] parameters) {
            super(parameters);
        }

        /**
         * Example key: the module pointer's text plus "_4688", or just "_4688" for a null module.
         * On a miss, any Throwable is swallowed, leaving types null and caching that outcome so
         * the message is not re-formatted again. A null return means no typed insert was found,
         * and the caller then falls back to plain wide strings.
         */
        protected MessageTypes getMessageTypes() {
            String key = (mod == null ? "" : mod.getPointer()) + "_" + messageId;
            MessageTypes messageTypes = keysEventIdsToMessage.get(key);
            if (messageTypes == null) {
                messageTypes = new MessageTypes();
                String message = "";
                try {
                    message = formatMessage0(mod, messageId, null);
                    if (message == null) {
                        message = "";
                    } else if (message.contains("!")) {
                        Matcher matcher = pat.matcher(message);
                        while (matcher.find()) {

                            if (messageTypes.types == null) {
                                // Sized by the parameter count of the call that first fills this
                                // cache entry; later calls with a different count rely on the
                                // bound check in getParametersPointer.
                                messageTypes.types = new int[parameters.length];
                            }
                            String indexStr = matcher.group(1);
                            String typeStr = matcher.group(2);
                            if (indexStr != null && typeStr != null && indexStr.length() > 0) {
                                try {
                                    int index = Integer.parseInt(indexStr);
                                    // Every matched insert is marked 1 whatever its format
                                    // letters, so "%2!s!" with three parameters gives types
                                    // {0,1,0}.
                                    int type = 1;
                                    // An index above the array length, or an insert numbered 0,
                                    // is not stored; insert 0 raises an exception that is
                                    // swallowed.
                                    if (index <= messageTypes.types.length) {
                                        messageTypes.types[index - 1] = type;
                                    }
                                } catch (Exception e) {
                                }

                            }
                        }
                    }
                } catch (Throwable e) {
                }
                messageTypes.message = message;

                keysEventIdsToMessage.put(key, messageTypes);

                // The map is replaced rather than trimmed, so the entry just stored is dropped as
                // well.
                if (keysEventIdsToMessage.size() > getMaxKeysEventIdsToMessage()) {
                    keysEventIdsToMessage = new HashMap<String, MessageTypes>();

                }
            }

            return messageTypes.types == null ? null : messageTypes;
        }

        @Override
        public Pointer getParametersPointer() {
            // Each parameter gets its own native block. The argument array holds only their
            // addresses, for example 3 × 8 = 24 bytes with 64-bit pointers, with no trailing null
            // entry.
            Memory pointerArrayMemory = null;
            if (parameters != null && parameters.length > 0) {
                MessageTypes messageTypes = getMessageTypes();
                if (messageTypes == null) {
                    return super.getParametersPointer();
                }

                Pointer[] stringPointers = null;
                stringPointers = new Pointer[parameters.length];
                String[] strArr = new String[parameters.length];
                for (int i = 0; i < strArr.length; i++) {
                    String s = parameters[i] == null ? "" : parameters[i];
                    Pointer p = null;
                    // The length check covers a cached types array that is shorter than the
                    // current parameter list.
                    if (i < messageTypes.types.length && messageTypes.types[i] > 0) {
                        if (messageTypes.types[i] == 1) { // for now just support type 1
                            p = getNativeString(s);
                        }
                    }
                    if (p == null) {
                        p = getDefaultType(s);
                    }
                    stringPointers[i] = p;
                }
                final Pointer[] keptPointers = stringPointers;
                pointerArrayMemory = new Memory(Native.POINTER_SIZE * stringPointers.length) {
                    // Keeps the per-parameter memory reachable as long as the argument array.
                    @SuppressWarnings("unused")
                    private final Pointer[] parameterMemory = keptPointers;
                };
                pointerArrayMemory.write(0, stringPointers, 0, stringPointers.length);
            }
            return pointerArrayMemory;
        }

        protected Pointer getDefaultType(String parameter) {
            // UTF-16LE bytes plus a two-byte terminator, so "ab" needs 4 + 2 = 6 bytes.
            byte[] byteArray = parameter.getBytes(StandardCharsets.UTF_16LE);
            Memory memory = new Memory(byteArray.length + 2);
            memory.write(0, byteArray, 0, byteArray.length);
            memory.setShort(byteArray.length, (short) 0);
            return memory;
        }

        protected Pointer getNativeString(String parameter) {
            // UTF-8 bytes plus one zero byte, so "é" needs 2 + 1 = 3 bytes.
            byte[] byteArray = parameter.getBytes(StandardCharsets.UTF_8);
            Memory memory = new Memory(byteArray.length + 1);
            memory.write(0, byteArray, 0, byteArray.length);
            memory.setByte(byteArray.length, (byte) 0);
            return memory;

        }
    }

    /**
     * One cache entry per module and message id. A null types array means the scan found no typed
     * insert.
     */
    static class MessageTypes {
        // 1 marks a parameter that appears as %{number}!type! in the message string
        int types[];
        String message;
    }

}
