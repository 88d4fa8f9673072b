/*
 * Reads Windows event log records through native Advapi32 calls loaded with JNA and copies each
 * one into an EventLogRecord. connect() must run first, because it loads the library through
 * init() and opens the handle h that every read and dispose() use. next(), previous() and get()
 * all delegate to read(), and differ only in the flag value and record number they pass. dispose()
 * closes the handle once and is also called on finalization.
 */
package zalmerio.eye.data.log.winevent;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public class EventLogReader {
	/**
	 * Byte size of the fixed record structure; read() uses it as the first buffer size and grows
	 * the buffer only when the native call asks for more.
	 */
	protected static long EVENT_SIZE = new WinNT.EVENTLOGRECORD().size();

	protected WinNT.HANDLE h = null;
	protected String logName = null;
	protected String server = null;
	protected ZalmeRioAdvapi32 Advapi32_INSTANCE = null;

	public EventLogReader() {
		super();
	}

	public EventLogReader(String server, String logName) {
		this.logName = logName;
		this.server = server;
	}

	/**
	 * Wraps the loaded library with synchronizedLibrary so native calls through it are serialized.
	 * If loading returns null, the shared ZalmeRioAdvapi32.INSTANCE is used instead.
	 */
	protected void init() {
		Advapi32_INSTANCE = Native.loadLibrary("Advapi32",
				ZalmeRioAdvapi32.class, W32APIOptions.UNICODE_OPTIONS);
		if (Advapi32_INSTANCE != null) {
			Advapi32_INSTANCE = (ZalmeRioAdvapi32) Native
					.synchronizedLibrary(Advapi32_INSTANCE);
		}
		if (Advapi32_INSTANCE == null) {
			Advapi32_INSTANCE = ZalmeRioAdvapi32.INSTANCE;
		}
	}

	public EventLogReader(String logName) {
		this.logName = logName;
	}

	public void connect() throws Exception {
		init();
		if (logName != null) {
			// When logName is null no log is opened, h stays null and the check below throws.
			h = Advapi32_INSTANCE.OpenEventLog(server, logName);
		}

		// The error code is taken right after the open so the message describes that failure; a
		// null or empty server is reported as localhost.
		int rc = Kernel32.INSTANCE.GetLastError();
		if (h == null) {
			throw new Exception("Failed to connect to machine "
					+ ((server != null && server.length() != 0) ? server
							: "localhost") + " with log name " + logName
					+ ", reason: " + Kernel32Util.formatMessage(rc) + " (" + rc
					+ ")");
		}
	}

	public void dispose() {
		if (h != null) {
			// Locks on the handle and checks it again so that concurrent dispose calls close it
			// once and leave h null.
			synchronized (h) {
				if (h != null) {
					Advapi32_INSTANCE.CloseEventLog(h);
					h = null;
				}
			}
		}
	}

	protected void finalize() throws Throwable {
		super.finalize();
		dispose();
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	protected boolean validate() throws Exception {
		if (h != null) {
			return true;
		}
		throw new Exception("Event log reader is not connected");
	}

	public int size() throws Exception {
		// A reader that is not connected reports zero records instead of throwing.
		if (this.h == null) {
			return 0;
		}
		IntByReference sizeRef = new IntByReference();
		Advapi32_INSTANCE.GetNumberOfEventLogRecords(this.h, sizeRef);
		return sizeRef == null ? 0 : sizeRef.getValue();
	}

	public int getOldestRecord() throws Exception {
		IntByReference pnBytesRead = new IntByReference();
		// Whatever the variable's name, it receives the oldest record number; -1 signals that the
		// call failed.
		if (Advapi32_INSTANCE.GetOldestEventLogRecord(this.h, pnBytesRead)) {
			return pnBytesRead.getValue();
		}
		return -1;
	}

	public EventLogRecord next() throws Exception {
		return read(0, 5);
	}

	public EventLogRecord previous() throws Exception {
		return read(0, 9);
	}

	public EventLogRecord get(int pos) throws Exception {
		return get(pos, true);
	}

	public EventLogRecord get(int pos, boolean forward) throws Exception {
		// Flag 2 is always set and 4 or 8 is added by direction, so get(3, true) passes 6 and
		// get(3, false) passes 10.
		return read(pos, 2 | (forward ? 4 : 8));
	}

	protected EventLogRecord read(int recordNumber, int readFlags)
			throws Exception {
		EventLogRecord result = new EventLogRecord();

		IntByReference pnBytesRead = new IntByReference();
		IntByReference pnMinNumberOfBytesNeeded = new IntByReference();

		Memory buffer = new Memory(EVENT_SIZE);

		// The native record number is one more than the position given, so get(0) asks for record
		// 1 and next() and previous() pass 1.
		recordNumber++;

		if (!Advapi32_INSTANCE.ReadEventLog(h, readFlags, recordNumber, buffer,
				(int) buffer.size(), pnBytesRead, pnMinNumberOfBytesNeeded)) {
			int rc = Kernel32.INSTANCE.GetLastError();
			// Only a too-small buffer leads to a retry with the size the call reported; any other
			// failure returns null.
			if (rc != WinNT.ERROR_INSUFFICIENT_BUFFER) {
				return null;
			}

			buffer = new Memory(pnMinNumberOfBytesNeeded.getValue());
			if (!Advapi32_INSTANCE.ReadEventLog(h, readFlags, recordNumber,
					buffer, (int) buffer.size(), pnBytesRead,
					pnMinNumberOfBytesNeeded)) {
				return null;
			}
		}
		int dwRead = pnBytesRead.getValue();
		Pointer pevlr = buffer;
		if (dwRead > 0) {
			Advapi32Util.EventLogRecord logRecord = new Advapi32Util.EventLogRecord(
					pevlr);
			WinNT.EVENTLOGRECORD record = logRecord.getRecord();

			result.setRecordNumber(logRecord.getRecordNumber());
			result.setEventId(logRecord.getEventId());
			result.setSource(logRecord.getSource());
			result.setCategory(record.EventCategory.intValue());
			result.setEventType(record.EventType.intValue());
			result.setTimeGenerated(record.TimeGenerated.longValue());
			result.setTimeWritten(record.TimeWritten.longValue());
			result.setStrings(logRecord.getStrings());

			String sid = "";

			if (record.UserSidLength.intValue() != 0) {
				ByteBuffer sidBuffer = pevlr.getByteBuffer(
						record.UserSidOffset.intValue(),
						record.UserSidLength.intValue());
				sidBuffer.position(0);
				byte[] dst = new byte[record.UserSidLength.intValue()];
				sidBuffer.get(dst);
				sid = Advapi32Util
						.convertSidToStringSid(new WinNT.PSID(dst));
			}
			result.setUser(sid);

			// Between the fixed structure and the SID, or the strings when there is no SID, lie
			// NUL-separated names. The second piece is the computer name, and an empty string is
			// used when there are fewer than two pieces.
			ByteBuffer names = pevlr
					.getByteBuffer(
							record.size(),
							(record.UserSidLength.intValue() != 0 ? record.UserSidOffset
									.intValue() : record.StringOffset
									.intValue())
									- record.size());
			names.position(0);

			CharBuffer namesBuf = names.asCharBuffer();
			String[] splits = namesBuf.toString().split("\000");
			if (splits != null && splits.length > 1) {
				result.setComputerName(splits[1]);
			} else {
				result.setComputerName("");
			}
		} else {
			// Zero bytes read is handled like a failed read.
			return null;
		}

		return result;
	}
}
