/*
 * Reads events straight from a saved binary event log file by parsing its layout; the file may be
 * on disk or an entry of a zip archive, named as archivePath?entryName. connect0() opens the file
 * and checks the header in readInfo(), which supplies the header length, end offset, oldest record
 * number and event count. It then places the reader just after the header. A record's length is
 * read at its start and also in the four bytes just before the next position, so next() walks
 * forward with readRec(), while prev() and goTo() step backward using that trailing length. The
 * inherited counter, lastRec and oldestRecord track the position; goToEnd() and getEventsCount()
 * hold the inherited lock and connect lazily.
 */
package zalmerio.eye.data.log.winevent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import zalmerio.config.Configuration;
import zalmerio.eye.data.inputs.io.LinearFileDynamicByteReader;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.util.FileUtil;

public class JNAFileWinEventInputSource extends JNAWinEventInputSource {
	protected LinearFileDynamicByteReader reader;
	protected int headerLength = -1;
	protected int eventsCount = -1;
	protected int footerOffset = -1;

	public void connect0() {
		String machine = this.machineName;
		// A machine named localhost is passed to the helper as an empty string.
		if (machine != null && machine.equals("localhost")) {
			machine = "";
		}
		initEventLogHelper(machine);

		try {
			ZalmeRioFileWrapper f = null;
			// A question mark splits the log name into an archive path and an entry name. The
			// entry is matched without regard to case, and the archive is closed again before the
			// entry is wrapped, so entry stays null when nothing matches.
			int index = getLogName().indexOf("?");
			if (index != -1) {
				String pathName = getLogName().substring(0, index);
				String innerPathName = getLogName().substring(index + 1);

				ZipFile zipFile = new ZipFile(new File(pathName), ZipFile.OPEN_READ);

				ZipEntry entry = null;
				try {
					for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
						entry = (ZipEntry) e.nextElement();
						if (entry.getName().toLowerCase().equals(innerPathName.toLowerCase())) {
							break;
						}

						entry = null;
					}
				} finally {
					zipFile.close();
				}

				if (entry != null) {
					f = new InnerZipFile(pathName, entry);
					f.setOffline(true);
				}
			} else {
				f = new ZalmeRioFileWrapper(new File(getLogName()));
			}

			if (f == null) {
				connected = false;
				return;
			}

			f.setOffline(true);
			if (!f.exists()) {
				connected = false;
				return;
			}

			reader = new LinearFileDynamicByteReader();
			reader.setUpdateLines(false);
			reader.setFile(f);

			// readInfo() replaces this zero with the oldest record number from the header.
			this.oldestRecord = 0;

			readInfo(f);

			eventLogHelper.updateExternalDirs();

			connected = true;
			reader.seek(headerLength);

			// A positive counter left from before a reconnect is cleared and handed to seekToLine
			// to move back to that position.
			if (connected && counter > 0) {
				int tmp = counter;
				counter = 0;
				seekToLine(tmp);
			}

			return;
		} catch (Exception e) {
			// The failure is logged only once, since writeToLog stays false afterwards; close0()
			// resets all position state.
			if (writeToLog) {
				log.error("Failed to connect machine " + machine + " with log name " + logName, e);
			}

			writeToLog = false;
			connected = false;
			close0();
		}
	}

	/**
	 * Consumes the whole header as twelve 4-byte values, 0x30 bytes in all, which leaves the
	 * reader at the first record. Any other first four values throw, and connect0() turns that
	 * into a failed connection.
	 */
	protected boolean readInfo(File file) throws Exception {
		byte[] bytes = new byte[4];
		int bytesRead = reader.read(bytes);
		int hex1 = FileUtil.readInt(bytes, true);

		bytesRead = reader.read(bytes);
		int hex2 = FileUtil.readInt(bytes, true);

		bytesRead = reader.read(bytes);
		int hex3 = FileUtil.readInt(bytes, true);

		bytesRead = reader.read(bytes);
		int hex4 = FileUtil.readInt(bytes, true);

		// header: size 0x30, signature "LfLe", version 1.1
		if (hex1 == 0x30 && hex2 == 0x654c664c && hex3 == 0x00000001 && hex4 == 0x00000001) {
			headerLength = hex1;

			// The fifth value is skipped; the sixth is the offset where the records end, which
			// next() and goTo() use as their stopping point.
			bytesRead = reader.read(bytes);
			bytesRead = reader.read(bytes);
			footerOffset = FileUtil.readInt(bytes, true); // end offset

			bytesRead = reader.read(bytes);
			int nextIndex = FileUtil.readInt(bytes, true); // next record number

			bytesRead = reader.read(bytes);
			int fileLength = FileUtil.readInt(bytes, true); // oldest record number

			bytesRead = reader.read(bytes);
			bytesRead = reader.read(bytes);
			bytesRead = reader.read(bytes);
			bytesRead = reader.read(bytes);
			FileUtil.readInt(bytes, true);

			// For example, a next record number of 120 and an oldest of 20 give 100 events.
			eventsCount = nextIndex - fileLength;
			oldestRecord = fileLength;

			return true;
		} else {
			throw new IllegalArgumentException("Invalid file format - " + file);
		}
	}

	protected EventLogRecord next() {
		if (this.reader != null) {
			try {
				long p = this.reader.getPointer();
				// A pointer still inside the header is moved to the first record; the end check
				// still uses the pointer taken before that move.
				if (p < this.headerLength) {
					reader.seek(headerLength);
				}

				if (p >= footerOffset) {
					lastRec = null;
				} else {
					lastRec = readRec();
				}
			} catch (Exception e) {
				if (writeToLog) {
					log.error("Failed to get next window event", e);
				}
				lastRec = null;
			}
		} else {
			lastRec = null;
		}

		return lastRec;
	}

	protected EventLogRecord prev() {
		if (this.reader != null) {
			try {
				long p = this.reader.getPointer();
				if (p <= headerLength) {
					lastRec = null;
				} else {
					// The four bytes before the pointer hold the previous record's length, so
					// jumping back by that length lands on the record's start.
					reader.seek(p - 4);
					int recLen = reader.readInt(true);
					if (recLen <= 0) {
						lastRec = null;
						return lastRec;
					}

					reader.seek(p - recLen);
					lastRec = readRec();
					// Seeking back again after the read leaves the pointer at that record's start,
					// so repeated calls keep moving backward.
					reader.seek(p - recLen);
				}
			} catch (Exception e) {
				if (writeToLog) {
					log.error("Failed to get previous window event", e);
				}
				lastRec = null;
			}
		} else {
			lastRec = null;
		}

		return lastRec;
	}

	/**
	 * Parses one record at the pointer and always ends with the pointer at the record's end, as
	 * given by its length field, so the next call starts on a record boundary.
	 */
	protected EventLogRecord readRec() throws Exception {
		if (reader == null) {
			return null;
		}

		long currP = reader.getPointer();
		int len = reader.readInt(true);

		reader.readHex(true, 4);
		int numMsg = reader.readInt(true);
		long created = reader.readInt(true);
		long writtenDate = reader.readInt(true);
		int eventId = reader.readInt(true);
		int evtType = reader.readShort(false);
		int numStrings = reader.readShort(false);

		int cat = reader.readInt(true);

		reader.readInt(true);

		long stringOffset = reader.readInt(true);

		int userSidLength = reader.readInt(true);
		long userSidOffset = reader.readInt(true);

		reader.readInt(true);

		long dataOffset = reader.readInt(true);

		String sourceName = "";
		String computerName = "";
		String userName = "";
		EventLogRecord result;
		long p = reader.getPointer();
		long end = currP + len;

		// The fixed fields above take 56 bytes, so headerRead is 56 and toRead covers the variable
		// part up to the data offset plus two bytes. A data offset of 200, for example, gives 146
		// bytes. A negative value, or one past the record length, throws.
		long headerRead = p - currP;
		long toRead = (dataOffset + 2) - headerRead;
		if (toRead < 0 || toRead > len - headerRead) {
			throw new IllegalArgumentException("Invalid event record at offset " + currP);
		}

		ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
		// Reads in chunks of at most 8192 bytes and stops early at end of input, so read may be
		// smaller than toRead.
		while (dataOut.size() < toRead) {
			byte[] chunk = new byte[(int) Math.min(toRead - dataOut.size(), 8192)];
			int n = reader.read(chunk);
			if (n <= 0) {
				break;
			}
			dataOut.write(chunk, 0, n);
		}
		byte[] readBytes = dataOut.toByteArray();
		int read = readBytes.length;

		ArrayList list = new ArrayList();

		if (read > 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int count = 0;
			int i = 0;
			// UTF-16LE strings separated by a double zero byte: source name,
			// computer name (followed by the user SID), then the event strings
			while (i < read - 1) {

				byte[] inBytes;
				// Bytes are taken in pairs, so a zero pair ends a string only on a two-byte
				// boundary.
				if (readBytes[i] == 0 && readBytes[i + 1] == 0) {
					i++;
					i++;

					inBytes = out.toByteArray();

					// Empty strings are dropped while the two names are read; once event strings
					// begin, empty ones are kept until numStrings have been collected.
					if (inBytes.length > 0 || (count >= 2 && list.size() < numStrings)) {
						String str = new String(inBytes, "UTF-16LE");
						if (count == 0) {
							sourceName = str;
							count++;
							out = new ByteArrayOutputStream();
							continue;
						}

						if (count == 1) {
							computerName = str;
							count++;
							out = new ByteArrayOutputStream();
							// The raw SID bytes start at userSidOffset, userSidLength bytes long,
							// and the event strings start at the string offset.
							if (userSidLength > 0) {
								// Header offsets count from the record start, so subtracting
								// headerRead turns them into indexes in readBytes; a SID at offset
								// 120, for example, starts at index 64. With no SID nothing is
								// copied and userName stays empty.
								i = (int) (userSidOffset - headerRead);
							}
							for (int j = 0; j < userSidLength && i < read; j++) {
								out.write(readBytes[i++]);
							}
							inBytes = out.toByteArray();
							if (inBytes.length > 0) {
								String sid = ConvertByteToStringSid(inBytes);
								userName = sid;

							}
							// Jumps directly to the first event string, skipping any bytes between
							// the SID and the strings.
							i = (int) (stringOffset - headerRead);
							out = new ByteArrayOutputStream();
							continue;
						}

						list.add(str);
						if (list.size() >= numStrings) {
							out = new ByteArrayOutputStream();
							break;
						}
					}

					out = new ByteArrayOutputStream();
				} else {
					out.write(readBytes[i++]);
					out.write(readBytes[i++]);
				}
			}

			// Bytes left without a closing zero pair become one final string.
			byte[] inBytes = out.toByteArray();
			if (inBytes.length > 0) {
				String str = new String(inBytes, "UTF-16LE");
				list.add(str);
			}
		}

		p = reader.getPointer();
		// Skips the binary data and the trailing length, so the pointer ends at currP + len.
		if (end > p) {
			reader.seek(end);
		}

		result = new EventLogRecord(numMsg, created, writtenDate, eventId, evtType, cat, sourceName, computerName,
				userName, (String[]) list.toArray(new String[list.size()]));

		return result;
	}

	public void goToEnd() {
		synchronized (lock) {
			if (!isConnected()) {
				connect0();
			}

			if (!isConnected()) {
				return;
			}

			try {
				// The end offset is read as unsigned. counter is set to the event count so that
				// goTo() treats the pointer as sitting after the last record.
				reader.seek(footerOffset & 0xffffffffl);
				counter = getEventsCount();
			} catch (Exception e) {
				log.error("Failed to go to end", e);
			}

			lastRec = null;
		}
	}

	protected void close0() {
		try {
			// Errors from disposing the reader are ignored, and the helper is closed in any case.
			if (reader != null) {
				reader.dispose();
			}
		} catch (Exception e) {
		} finally {
			if (eventLogHelper != null) {
				eventLogHelper.closeAll();
			}
		}

		reader = null;
		connected = false;
		lastRec = null;
		oldestRecord = 0;
		counter = 0;
	}

	public int getEventsCount() {
		// Returns 0 when the source cannot be used or a lazy connect fails; otherwise it returns
		// the count computed from the header.
		if (!canBeUsed()) {
			return 0;
		}

		synchronized (lock) {
			if (!isConnected()) {
				connect0();
			}

			if (!isConnected()) {
				return 0;
			}

			try {
				return eventsCount;
			} catch (Exception e) {
				return 0;
			}
		}
	}

	/**
	 * Moves so that the record with absolute number line becomes lastRec, from whichever start
	 * point is nearest. After oldestRecord is subtracted, a target behind counter but in its upper
	 * half is reached by walking back from the pointer, and other targets behind it by restarting
	 * at the header. A target ahead, in the far half of the remaining records, is reached by
	 * walking back from the end. For example, with counter 10, target 8 walks back and target 3
	 * restarts at the header.
	 */
	protected void goTo(long line) {
		if (reader == null) {
			lastRec = null;
			return;
		}

		try {
			line -= oldestRecord;
			int c = counter;
			boolean forward = true;

			if (line == c) {
				return;
			}
			if (line < c) {
				if (line > c / 2) {
					forward = false;
				} else {
					reader.seek(headerLength);
					c = 0;
				}
			} else {
				if (counter < 0) {
					reader.seek(headerLength);
					c = 0;
				} else if (line > counter + (getEventsCount() - counter) / 2) {
					reader.seek(footerOffset & 0xffffffffl);
					c = getEventsCount();
					forward = false;
				}
			}

			long p = reader.getPointer();

			if (forward) {
				for (int i = c; i < line - 1 && p < footerOffset; i++) {
					int len = reader.readInt(true);
					if (len > 4) {
						reader.seek(p + len);
					}
					p = reader.getPointer();
				}
			} else {
				// Steps back c - line + 1 records by their trailing lengths, stopping at the
				// header.
				for (int i = c; i >= line && p > headerLength; i--) {
					reader.seek(p - 4);
					int len = reader.readInt(true);
					if (len > 4) {
						reader.seek(p - len);
					}
					p = reader.getPointer();
				}
			}

			// Relative position 0 means before the first record, so nothing is read.
			if (line == 0) {
				reader.seek(headerLength);
				lastRec = null;
			} else {
				lastRec = next();
			}

			return;
		} catch (Exception e) {
			// On failure the position is reset and the source reconnected; the error is logged
			// only when oldestRecord is below line - 1.
			try {
				counter = 0;
				connect0();

				if (oldestRecord < line - 1) {
					if (writeToLog) {
						log.error(
								"Failed to go to line " + (line - 1) + " in window event for host " + this.machineName
										+ " from type logName , oldestRecord = " + oldestRecord,
								e);
					}
				}
				return;
			} catch (Exception e1) {
				if (writeToLog) {
					log.error("Failed to go to line " + (line - 1) + " in window event for host " + this.machineName
							+ " from type logName , oldestRecord = " + oldestRecord, e);
				}
				lastRec = null;
			}
		}
	}

	/**
	 * Always returns an empty host name for records read from a file.
	 */
	protected String getEventHostNameForRecord(EventLogRecord rec) {
		String hostname = null;
		hostname = "";

		return hostname;
	}

	/**
	 * Builds the text form S-revision-authority-subauthorities. Byte 0 is printed as is, bytes 2
	 * to 7 are combined high byte first and kept to their low 40 bits, and each further complete
	 * group of four bytes is read low byte first as an unsigned number. Bytes
	 * 1,1,0,0,0,0,0,5,18,0,0,0, for example, give S-1-5-18; fewer than 8 bytes give an empty
	 * string.
	 */
	private String ConvertByteToStringSid(byte[] sidBytes) throws Exception {
		if (sidBytes.length < 8) {
			return "";
		}
		StringBuffer strSid = new StringBuffer();
		strSid.append("S-");
		int first = sidBytes[0] & 0xFF;
		strSid.append(first);
		int count = sidBytes[1] & 0x0102;

		long iVal = ((sidBytes[7] & 0xFF)) + ((long) (sidBytes[6] & 0xFF) << 8)
				+ ((long) (sidBytes[5] & 0xFF) << 16) + ((long) (sidBytes[4] & 0xFF) << 24)
				+ ((long) (sidBytes[3] & 0xFF) << 32) + ((long) (sidBytes[2] & 0xFF) << 40);
		iVal = iVal & 0xffffffffffl;
		strSid.append("-");
		strSid.append(iVal);
		for (int i = 8; i + 3 < sidBytes.length; i += 4) {
			int subauthority = (sidBytes[i] & 0xFF) + ((sidBytes[i + 1] & 0xFF) << 8)
					+ ((sidBytes[i + 2] & 0xFF) << 16) + ((sidBytes[i + 3] & 0xFF) << 24);
			strSid.append("-");
			strSid.append(subauthority & 0xffffffffL);
		}

		return strSid.toString();
	}

	/**
	 * Connects to a sample file and prints the event count and the first event's first eight
	 * fields; field 1 is taken as seconds and multiplied by 1000 for Date.
	 */
	public static void main(String[] args) throws Exception {
		Configuration.getInstance();

		JNAFileWinEventInputSource input = new JNAFileWinEventInputSource();
		input.setInputSource("", "c:/workspace/test/AppEvent.Evt", "Application");
		input.connect();
		System.out.println("num = " + input.getEventsCount());
		System.currentTimeMillis();
		int count = 0;

		Object[] data = input.nextEvent();

		System.out.println("line number = " + input.getEventNumber());
		if (data != null && data[1] != null && data[1].toString().length() > 0) {
			System.out.println("date = " + new Date(Long.parseLong(data[1].toString()) * 1000l));
		}
		for (int i = 0; data != null && i < 8; i++) {
			System.out.println(i + " = " + data[i]);
		}

		input.dispose();
		System.exit(0);
	}
}
