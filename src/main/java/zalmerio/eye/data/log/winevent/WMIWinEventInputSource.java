/*
 * Reads Windows event log records by running WMI scripts through a process-backed media, writing
 * their output to temp files and parsing it into rows of type, time in seconds, source, category,
 * event code, user, computer and message. connect0 runs an init script to learn the oldest and
 * newest record numbers. nextEvent and prevEvent then walk a buffered window of events, calling
 * updateData to re-query whenever the window is empty, used up or marked unfit by a seek. Two
 * modes share this path: a WQL query mode against Win32_NTLogEvent, and an agent file mode that
 * passes a semicolon-separated command to executable scripts and numbers events with a running
 * counter. Connecting, reading and most moves hold lock because they share the window, pointer and
 * position fields.
 */
package zalmerio.eye.data.log.winevent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;

import zalmerio.config.Configuration;
import zalmerio.eye.media.wmi.WMIMedia;
import zalmerio.eye.media.wmi.WMIProcessMedia;
import zalmerio.eye.media.wmi.WMIQuery;
import zalmerio.eye.util.DateUtil;

public class WMIWinEventInputSource extends AbstractWinEventInputSource {

	/**
	 * Both formats are shared, so each parse holds the format's lock; only dateFormat is set to
	 * GMT, in the static block.
	 */
	protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");;
	/**
	 * dateFormatFile keeps the JVM default zone, so in file mode the written time is read as local
	 * wall-clock time.
	 */
	protected static final SimpleDateFormat dateFormatFile = new SimpleDateFormat("yyyyMMddHHmmss");
	
	/**
	 * The format is comma-separated "code=name" pairs, where one code may list several names
	 * separated by semicolons, e.g. "1=Error;Err" maps both "error" and "err" to 1.
	 */
	protected static final String typesMapStr = Configuration.getInstance().getPropertiesManager().getProperty("wmiWinEvent.namesToTypes",
	        "0=Success,1=Error,2=Warning,4=Information,8=Audit Success,16=Audit Failure");

	/**
	 * Keyed by lowercased type name. It stays empty if the property is blank or any code fails to
	 * parse, and then updateData falls back to its built-in name chain.
	 */
	protected static HashMap typesMap = new HashMap();

	/**
	 * Guards the buffered window, pointer and position fields for the public calls that
	 * synchronize on it.
	 */
	protected Object lock = new Object();

	static {
		if (typesMapStr != null && typesMapStr.length() > 0) {
			HashMap map = new HashMap();
			try {
				String[] types = typesMapStr.split(",");
				if (types != null) {
					for (int i = 0; i < types.length; i++) {
						String typeStr = types[i];
						int index = typeStr.indexOf("=");
						// Entries without "=" or with an empty code are skipped; a non-numeric
						// code throws and drops the whole map.
						if (index > 0) {
							Integer type = new Integer(typeStr.substring(0, index));
							String value = typeStr.substring(index + 1);
							String[] names = value.split(";");
							if (names != null) {
								for (int j = 0; j < names.length; j++) {
									String name = names[j];
									// Names are stored lowercased because updateData looks them up
									// with the event's type lowercased.
									map.put(name.toLowerCase(), type);
								}
							}
						}
					}
				}
				typesMap = map;
			} catch (Exception e) {
				log.error("wmi failed to load typesMapStr" + typesMapStr);
			}
		}
		TimeZone timeZone = DateUtil.getTimeZone("GMT");
		dateFormat.setTimeZone(timeZone);
	}

	
	protected WMIMedia wmiMedia = null;

	/**
	 * Filled by initIndexes in ascending record order; only its first and last entries are read,
	 * for oldestRecord and newestRecord.
	 */
	protected IndexInfo[] indexes = null;

	/**
	 * The buffered window of WMILogEvent entries that nextEvent and prevEvent walk; updateData
	 * rebuilds it and close0 sets it to null.
	 */
	protected ArrayList data = new ArrayList();

	/**
	 * Record number of the last event returned or of the seek target; -1 means start of log and
	 * Integer.MAX_VALUE means end.
	 */
	protected int currentRecordNumber = -1;

	/**
	 * True after a seek whose target is not in the window, so the next read re-queries around
	 * currentRecordNumber instead of extending the window.
	 */
	protected boolean unfit = false;

	/**
	 * In query mode updateData raises this as newer records appear.
	 */
	protected int newestRecord = -1;

	/**
	 * Number of events kept on each side when the window is trimmed, and the span used in queries;
	 * connect0 multiplies it by ten in file mode.
	 */
	protected int maxRows = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("wmiWinEvent.maxRows", 100);

	protected File dir = new File(Configuration.ZALMERIO_ROOT_PATH + "temp/wmi/").getAbsoluteFile();

	/**
	 * Index in data of the event nextEvent returns next; prevEvent returns the one before it.
	 */
	protected int pointer = -1;

	/**
	 * Time of the last nextEvent, used to throttle re-queries at the end of the log to one per 500
	 * ms.
	 */
	protected long lastAccessTime = -1;

	/**
	 * One line pushed back by getLine, returned by the next readLine before the reader is read
	 * again.
	 */
	protected String lastLine = null;

	protected boolean isFile = false;

	/**
	 * available only in agent file mode
	 */
	protected int  eventsCount = 0;

	/**
	 * available only in agent file mode
	 */
	protected boolean skipEvent = false;

	/**
	 * available only in agent file mode
	 */
	protected long timeStartRead = -1;

	@Override
	public void connect() {
		// Closing first drops the old media and window, so a reconnect starts from a fresh init
		// query.
		synchronized (lock) {
			if (isConnected()) {
				close0();
			}
			connect0();
		}
	}

	public void connect0() {
		// Without the temp directory no script output can be written, so connect0 stops before
		// creating the media and the source stays unconnected.
		if (!dir.exists() && !dir.mkdirs()) {
			log.error("Failed to create directories for " + dir);
			return;
		}
		// close0 sets data to null, so a reconnect needs a new list.
		if (data == null) {
			data = new ArrayList();
		}
		wmiMedia = new WMIProcessMedia();
		wmiMedia.connect(authAccount, getMachineName());

		// Cleared here so isConnected stays false unless initIndexes finds at least one record.
		connected = false;
		if (logName != null && logName.length() > 0) {
			File f = new File(logName);
			// A "?" suffix is cut off before checking whether the log name is an existing file.
			int index = logName.indexOf("?");
			if (index != -1) {
				f = new File(logName.substring(0, index));
			}
			// File mode needs both a path-like log name and the exe init script under the root
			// config directory.
			if (f.exists() || logName.indexOf("/") != -1 || logName.indexOf("\\") != -1) {
				File f1 = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/scripts/win32/WinEventExeInit.vbs"); // used in exe mode
				isFile = f1.exists();
			}
		}

		try {
			if (isFile) { // agent file
				// File mode reads ten times the configured rows per query, e.g. 1000 for the
				// default 100.
				maxRows = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("wmiWinEvent.maxRows", 100) * 10;
				timeStartRead = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("wmiWinEvent.timeStartRead", -1);
			}
			initIndexes();
		} catch (Exception e) {
			log.error("Failed to init indexes", e);
		}
	}

	protected void initIndexes() throws Exception {
		if (wmiMedia == null) {
			return;
		}
		// The script writes into this temp file, which the finally block deletes even if the query
		// or the parse fails.
		File f = File.createTempFile("winEventWMI", ".txt", dir);
		try {
			WMIQuery query = new WMIQuery("conf/scripts/win32/WinEventInit.vbs", logName, null);
			boolean isScriptWritesToFile = false;
			if (isFile) {
				query = new WMIQuery("conf/scripts/win32/WinEventExeInit.vbs", logName, null);
				isScriptWritesToFile = true;
			}
			wmiMedia.executeWMIQuery(query, f, isScriptWritesToFile);
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			try {
				ArrayList list = new ArrayList();
				String line = null;
				boolean isStarted = false;
				int len = 0;
				while ((line = readLine(reader)) != null) {
					// In file mode, a "total = N" line before the result marker gives the event
					// count; the number is taken after the "total = " prefix.
					if (isFile && !isStarted && line.startsWith("total ")) {
						String numStr = line.substring("total = ".length()).trim();
						if (numStr.length() > 0) {
							eventsCount = Integer.parseInt(numStr);
						}
					}

					// Only lines after this marker are "index recordNumber" pairs; malformed pairs
					// are dropped silently.
					if (line.startsWith("****START RESULT***")) {
						isStarted = true;
					} else if (isStarted) {
						line = line.trim();
						if (line.length() > 0) {
							StringTokenizer tokens = new StringTokenizer(line);
							try {
								IndexInfo info = new IndexInfo();
								info.index = Integer.parseInt(tokens.nextToken());
								info.recordNumber = Integer.parseInt(tokens.nextToken());
								list.add(info);
								// len ends as the index of the last pair read and is used to
								// rebase all indexes.
								len = info.index;
							} catch (Exception e) {
							}
						}
					}
				}
				indexes = new IndexInfo[list.size()];
				// Pairs are stored reversed, so the last line read becomes indexes[0]; e.g. lines
				// "1 500", "2 499", "3 498" give len 3 and entries (0,498), (1,499), (2,500), so
				// oldestRecord is 498 and newestRecord is 500.
				for (int i = list.size(); --i >= 0;) {
					int j = list.size() - i - 1;
					IndexInfo info = (IndexInfo) list.get(i);
					info.index = len - info.index;
					indexes[isFile ? j : (j)] = info;
				}
				if (indexes.length > 0) {
					oldestRecord = indexes[0].recordNumber;
					newestRecord = indexes[indexes.length - 1].recordNumber;
					connected = true;
				}
			} catch (Exception e) {
				log.error("Failed to read result of initIndexes with query " + query.getQuery(), e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e1) {
					}
				}
			}
		} finally {
			f.delete();
		}
	}

	static class IndexInfo {
		int recordNumber = -1;
		int index = -1;
		String key;
	}

	protected void updateData(boolean forward) {
		// In query mode, backward reads stop once the current record reaches oldestRecord. Forward
		// reads, reads after a seek, and file-mode reads with a known oldest record always query.
		if (forward || unfit || (isFile && oldestRecord != -1) || (isFile == false && currentRecordNumber > oldestRecord)) {
			String cmd = createDataQuery(forward);
			File f = null;
			try {
				f = File.createTempFile("winEventWMIData", ".txt", dir);
				WMIQuery query = new WMIQuery("conf/scripts/win32/WinEvent.vbs", cmd, new String[] { "2" });
				boolean isScriptWritesToFile = false;
				if (isFile) {
					query = new WMIQuery("conf/scripts/win32/WinEventExe.vbs", cmd, new String[] {});
					isScriptWritesToFile = true;
				}
				query.setUnicode(isUnicode());
				String result = wmiMedia.executeWMIQuery(query, f, isScriptWritesToFile);

				int tmpRecord = newestRecord;
				int p = -1;
				ArrayList tmp = new ArrayList();

				// Unicode output is decoded as UTF-16LE; other output uses the platform charset.
				BufferedReader reader = isUnicode() ? new BufferedReader(new InputStreamReader(new FileInputStream(f),"UTF-16LE")) : new BufferedReader(new InputStreamReader(new FileInputStream(f)));
				try {
					ArrayList list = new ArrayList();
					String line = null;
					// Forward file-mode events are numbered from the counter of the current
					// position.
					int count = counter;
					while ((line = readLine(reader)) != null) {
						// Each event block is a fixed sequence of fields read by getLine; lines
						// outside blocks are ignored.
						if (line.startsWith("******START Event******")) {
							try {
								WMILogEvent event = new WMILogEvent();
								Object[] d = new Object[8];
								String Logfile = getLine(reader);
								if (Logfile == null || Logfile.length() == 0) {
									Logfile = "System";
								}
								String clGeneratedString = getLine(reader);
								String CategoryString = getLine(reader);
								String ComputerName = getLine(reader);
								// When the computer name is empty, the next field is read in its
								// place, shifting the remaining fields by one.
								if (ComputerName != null && ComputerName.length() == 0) {
									ComputerName = getLine(reader);
								}
								String EventCode = getLine(reader);

								String EventType = getLine(reader);
								String EventIdentifier = getLine(reader);
								String RecordNumberStr = getLine(reader);
								// A missing record number becomes 0 in file mode and -1 in query
								// mode, where the event is then dropped below.
								int recordNumber = RecordNumberStr == null || RecordNumberStr.length() == 0 ? (isFile ? 0 : -1) : Integer.parseInt(RecordNumberStr);
								String SourceName = getLine(reader);
								String TimeWritten = getLine(reader);
								long time = 0;
								if (TimeWritten != null && TimeWritten.length() > 0) {
								    int index = TimeWritten.indexOf(".");
								    // Everything from the first dot is cut, so only the 14-digit
								    // yyyyMMddHHmmss part is parsed.
								    TimeWritten = index == -1 ? TimeWritten : TimeWritten.substring(0,index);
									synchronized (dateFormat) {
										time = dateFormat.parse(TimeWritten).getTime();
									}
								}
								

								long recTimeWriting = time;
								
								// File mode re-parses the same text in the default zone, so the
								// stored time differs from the GMT value by the local offset.
								if (isFile) {
									synchronized (dateFormatFile) {
										recTimeWriting = dateFormatFile.parse(TimeWritten).getTime();
									}
								}

								String Type = getLine(reader);

								int type = -1;

								if (Type != null && Type.length() > 0) {
									// Configured names win; the built-in chain runs only when
									// typesMap is empty, and an unknown name leaves type at -1.
									if (typesMap != null && typesMap.size() > 0) {
										Integer typeInteger = (Integer) typesMap.get(Type.toLowerCase());
										if (typeInteger != null) {
											type = typeInteger.intValue();
										}
									} else {
										if (Type.equalsIgnoreCase("Success")) {
											type = 0;
										} else if (Type.equalsIgnoreCase("Error")) {
											type = 1;
										} else if (Type.equalsIgnoreCase("Warning")) {
											type = 2;
										} else if (Type.equalsIgnoreCase("Information")) {
											type = 4;
										} else if (Type.equalsIgnoreCase("Audit Success")) {
											type = 8;
										} else if (Type.equalsIgnoreCase("Audit Failure")) {
											type = 16;
										}
									}
								}

								String User = getLine(reader);
								String Message = getLine(reader);

								d[0] = new Integer(type);
								// Time is stored in whole seconds.
								d[1] = new Long(recTimeWriting / 1000);
								d[2] = SourceName == null ? "" : SourceName;
								d[3] = CategoryString == null ? "" : CategoryString;
								// A non-numeric event code throws, and the catch below skips the
								// event.
								d[4] = new Integer(EventCode == null || EventCode.length() == 0 ? "0" : EventCode);
								d[5] = User == null ? "" : User;
								d[6] = ComputerName == null ? "" : ComputerName;
								d[7] = Message == null ? "" : Message;

								event.recordNumber = recordNumber;
								// Only forward file reads number events here; other reads are
								// numbered after the reversal below.
								if (isFile && forward) {
									event.counter = count++;
								}
								event.data = d;
								if (isFile == false) {
									// Query mode drops events from other logs and events without a
									// record number.
									if (Logfile.equalsIgnoreCase(logName) == false || recordNumber < 0) {
										continue;
									}
								}
								// After a seek, this remembers where the target record sits so the
								// pointer can land on it.
								if (unfit && recordNumber == currentRecordNumber) {
									p = list.size();
								}
								if (isFile == false && recordNumber > newestRecord) {
									newestRecord = recordNumber;
								}
								// In file mode, drops the first parsed event when skipEvent was
								// set by a seek, goToEnd, nextEvent or the query builder; that
								// event has already taken a counter value.
								if (isFile && skipEvent) {
									skipEvent = false;
									continue;
								}
								list.add(event);
							} catch (Exception e) {
								e.printStackTrace();
								log.error("Failed to read line " + line, e);
								line = null;
							}
						} else {
							line = null;
						}
					}

					// The list is reversed into tmp below, so the seek position is mirrored to
					// match.
					if (isFile == false && unfit && p >= 0) {
						p = list.size() - 1 - p;
					}

					// A forward read keeps up to maxRows of the old tail and starts the pointer at
					// the first new event.
					if (forward && !unfit) {
						if (data.size() > maxRows) {
							tmp.addAll(data.subList(data.size() - maxRows, data.size()));
						} else {
							tmp.addAll(data);
						}
						p = tmp.size();
					}

					// Forward file results are kept in order; every other result is reversed, and
					// file-mode events are renumbered upward from counter in that reversed order.
					if (isFile && forward) {
						tmp.addAll(list);
					} else {
						count = counter;
						for (int i = list.size(); --i >= 0;) {
							tmp.add(list.get(i));
							if (isFile) {
								((WMILogEvent) list.get(i)).counter = count++;
							}
						}
					}

					// A backward read puts the new events first and keeps up to maxRows of the old
					// head after them. The pointer sits at the boundary, so prevEvent returns the
					// last new event.
					if (!forward && !unfit) {
						p = tmp.size();
						if (data.size() > maxRows) {
							tmp.addAll(data.subList(0, maxRows));
						} else {
							tmp.addAll(data);
						}
					}

					// With no position yet, the pointer goes to the current record if present,
					// else just after the last event with a smaller record number (after every
					// event in file mode). Without a usable current record, forward starts at 0
					// and backward at the end.
					if (p == -1) {
						if ((isFile && currentRecordNumber != -1 && currentRecordNumber != Integer.MAX_VALUE)
								|| (isFile == false && currentRecordNumber > 0 && currentRecordNumber < Integer.MAX_VALUE)) {
							p = 0;
							for (int i = 0; i < tmp.size(); i++) {
								WMILogEvent event = (WMILogEvent) tmp.get(i);
								if (currentRecordNumber == event.recordNumber) {
									p = i;
									break;
								} else if (isFile || currentRecordNumber > event.recordNumber) {
									p = i + 1;
								}
							}
						} else if (forward) {
							p = 0;
						} else {
							p = tmp.size();
						}
					}
				} catch (Exception e) {
					log.error("Failed to read result of initIndexes with query " + query.getQuery(), e);
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (Exception e1) {
						}
					}
				}
				// The window is replaced even when parsing failed partway, and unfit is cleared so
				// the next read continues from pointer.
				data = tmp;
				pointer = p;
				unfit = false;
				if (log.isDebugEnabled()) {
					log.debug("data size  " + data.size() + " , " + p + " with result " + result);
				}
			} catch (Exception e) {
				log.error("WMIWinEvent failed to update data with query " + cmd, e);
			} finally {
				if (f != null) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Fields are delimited by lines starting with "******". Continuation lines are joined without
	 * separators until the next such line, which is pushed back for the next call; then the prefix
	 * is stripped, the value trimmed, and the text "null" becomes null.
	 */
	protected String getLine(BufferedReader reader) throws Exception {
		String result = readLine(reader);
		if (result != null) {
			StringBuffer buffer = new StringBuffer(result);
			String tmp = null;
			while ((tmp = readLine(reader)) != null) {
				if (tmp.startsWith("******")) {
					lastLine = tmp;
					break;
				} else {
					buffer.append(tmp);
				}
			}
			result = buffer.toString();
		}

		if (result != null && result.startsWith("******")) {
			result = result.substring("******".length());
		}
		result = result == null ? null : result.trim(); 
		if (result != null && result.equalsIgnoreCase("null")) {
			return null;
		}

		return result;
	}

	/**
	 * Returns the pushed-back line first, so updateData's loop sees the event marker that the last
	 * field consumed.
	 */
	protected String readLine(BufferedReader reader) throws Exception {
		String result = lastLine;
		if (lastLine != null) {
			lastLine = null;
		} else {
			result = reader.readLine();
		}
		return result;
	}

	/**
	 * Builds a WQL filter around currentRecordNumber; e.g. with maxRows 100 and current 1000,
	 * forward gives "RecordNumber <1100 AND RecordNumber > 1000" and backward gives ">900 AND
	 * RecordNumber < 1000".
	 */
	protected String createDataQuery(boolean forward) {
		if (isFile) {
			return createFileDataQuery(forward);
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("select * from Win32_NTLogEvent where LogFile = '" + logName + "' ");
		long recNumber = -1;
		boolean moreThen = true;
		boolean doMiddle = false;
		long currNumber = currentRecordNumber;
		// For an empty or unfit window: from the end, fetch above newest minus 2*maxRows; from a
		// middle record, fetch maxRows either side; otherwise fetch below oldest plus 2*maxRows.
		if (data.size() == 0 || unfit) {
			if (currentRecordNumber > 0 && currentRecordNumber != oldestRecord) {
				if (currentRecordNumber == Integer.MAX_VALUE) {
					recNumber = newestRecord - maxRows * 2;
				} else {
					doMiddle = true;
				}
			} else {
				recNumber = oldestRecord + maxRows * 2;
				moreThen = false;
				// Lowering the bound by one keeps the oldest record inside the strict "greater
				// than" range.
				if (currNumber == oldestRecord) {
					currNumber--;
				}
			}
		} else if (forward) {
			recNumber = currentRecordNumber + maxRows;
			moreThen = false;
		} else {
			recNumber = currentRecordNumber - maxRows;
		}
		if (doMiddle) {
			buffer.append("AND RecordNumber > " + (currNumber - maxRows) + " AND RecordNumber < " + (currNumber + maxRows));
		} else {
			if (recNumber >= 0) {
				buffer.append("AND RecordNumber " + (moreThen ? ">" : "<") + recNumber);
			}
			// A current of -1 or Integer.MAX_VALUE adds no second bound.
			if (currNumber >= 0 && currNumber != Integer.MAX_VALUE) {
				buffer.append(" AND RecordNumber " + (moreThen ? "< " : "> ") + (currNumber));
			}
		}
		return buffer.toString();
	}

	/**
	 * Builds "logName;start;timeStartRead;asc|desc;maxRows;skip" for the exe script, starting at
	 * the current record, or at the oldest or newest for the start and end markers. On an empty or
	 * unfit window it also resets counter.
	 */
	protected String createFileDataQuery(boolean forward) {
		StringBuffer buffer = new StringBuffer();

		boolean skip = false;
		long currNumber = currentRecordNumber;
		if (data.size() == 0 || unfit) {
			// From the start marker, a backward read sets skip and counter restarts at 0. From the
			// end marker, counter becomes eventsCount and a forward read drops its first event.
			if (currentRecordNumber == -1) {
				currNumber = oldestRecord;
				if (!forward) {
					skip = true;
				}
				counter = 0;
			} else if (currentRecordNumber == Integer.MAX_VALUE) {
				currNumber = newestRecord;
				if (forward) {
					skipEvent = true;
				}
				counter = eventsCount;
			} else {
				if (currentRecordNumber == oldestRecord) {
					counter = 0;
				} else if (currentRecordNumber == newestRecord) {
					counter = eventsCount;
				}
				if (!forward) {
					skip = false;
				}
			}

		}
		
		long start = -1;
		long end = -1;
		if (forward) {
			start = currNumber;
			end = newestRecord;
		} else {
			start = currNumber;
			end = oldestRecord;
		}
		
		buffer.append(logName + ";" + start + ";" + timeStartRead + ";" + (forward ? "asc" : "desc") + ";" + maxRows + ";" + skip);
		return buffer.toString();
	}

	@Override
	public void dispose() {
		close0();
	}

	/**
	 * Once data is null here, only connect0 recreates it before any read.
	 */
	protected void close0() {
		if (wmiMedia != null) {
			wmiMedia.close();
		}
		wmiMedia = null;
		indexes = null;
		data = null;
	}

	@Override
	public int getEventsCount() {
		synchronized (lock) {
			if (isConnected() == false) {
				connect0();
			}

			if (isConnected() == false) {
				return 0;
			}
			if (isFile) {
				return eventsCount;
			}
			return 0;
		}
	}

	@Override
	public void goToEnd() {
		synchronized (lock) {
			if (isConnected() == false) {
				connect0();
			}

			if (isConnected() == false) {
				return;
			}
			// Marks the window unfit so the next read re-queries from the newest record.
			unfit = true;
			pointer = 0;
			currentRecordNumber = Integer.MAX_VALUE;
			counter = getEventsCount();
			skipEvent = true;
		}
	}

	@Override
	public long getEventNumber() {
		// File mode reports the current record number, and query mode reports oldestRecord plus
		// counter; both give -1 when counter is negative.
		if (isConnected() == false) {
			return -1;
		}
		if (isFile) {
			return counter < 0 ? -1 : currentRecordNumber;
		}
		return counter < 0 ? -1 : oldestRecord + counter;
	}

	protected WMILogEvent getEventAt(int index) {
		return (index < 0 || index >= data.size()) ? null : (WMILogEvent) data.get(index);
	}

	@Override
	public Object[] nextEvent() {
		synchronized (lock) {
			if (isConnected() == false) {
				connect0();
			}

			if (isConnected() == false) {
				return null;
			}

			long time = System.currentTimeMillis();
			// In query mode at the newest record, a call under 500 ms after the last one returns
			// null without re-querying.
			if (unfit || data.size() == 0 || pointer == data.size()) {
				if (unfit == false && lastAccessTime > 0 && isFile == false && currentRecordNumber >= newestRecord && time - lastAccessTime < 500) {
					lastAccessTime = time;
					return null;
				}
				updateData(true);
			}

			lastAccessTime = System.currentTimeMillis();
			if (data.size() == 0 || pointer >= data.size()) {
				return null;
			}
			WMILogEvent event = getEventAt(pointer);
			if (event != null) {
				currentRecordNumber = event.recordNumber;
				pointer++;
				if (isFile) {
					currentRecordNumber = event.recordNumber;
					counter = event.counter + 1;
					// Makes the next file-mode re-query drop its first event.
					skipEvent = true;
				} else {
					// counter counts events read so far, e.g. oldest 498 and record 500 give 3.
					counter = event.recordNumber - (int) oldestRecord + 1;
				}
				return getDataCopy(event);
			} else {
				currentRecordNumber = -1;
				return null;
			}
		}
	}

	protected Object[] getDataCopy(WMILogEvent event) {
		Object[] data = new Object[event.data.length];
		System.arraycopy(event.data, 0, data, 0, data.length);
		return data;
	}

	@Override
	public Object[] prevEvent() {
		synchronized (lock) {
			if (isConnected() == false) {
				connect0();
			}

			if (isConnected() == false) {
				return null;
			}

			// Re-queries backward only when unfit or at the window start.
			if (unfit || pointer == 0) {
				updateData(false);
			}
			if (pointer <= 0) {
				return null;
			}

			pointer--;
			WMILogEvent event = getEventAt(pointer);
			if (event != null) {
				currentRecordNumber = event.recordNumber;
				if (isFile) {
					counter = event.counter;
				} else {
					// One less than nextEvent would set for the same record, so the position lies
					// before it.
					counter = event.recordNumber - (int) oldestRecord;
				}
				return getDataCopy(event);
			} else {
				currentRecordNumber = -1;
				return null;
			}
		}
	}

	@Override
	public void seekEventNum(long eventNum) {
		if (isConnected() == false) {
			connect0();
		}

		if (isConnected() == false) {
			return;
		}

		// -1 jumps to oldestRecord with counter 0. In query mode a number past newestRecord goes
		// to the end; otherwise counter is clamped to zero or more.
		if (eventNum == -1) {
			if ((isFile && oldestRecord != -1) || (isFile == false && oldestRecord >= 0)) {
				goTo((int) oldestRecord);
				counter = 0;
			}
		} else if (isFile) {
			if (eventNum == Integer.MAX_VALUE) {
				goToEnd();
			} else {
				// skipEvent is set before goTo, so a buffered hit advances past the target.
				skipEvent = true;
				goTo((int) eventNum);
				if (eventNum == -1 | eventNum == oldestRecord) {
					counter = 0;
				}
			}
		} else if (eventNum > newestRecord) {
			goToEnd();
		} else {
			goTo((int) eventNum);
			counter = (int) (eventNum - oldestRecord);
			if (counter < 0) {
				counter = 0;
			}
		}
	}

	@Override
	public void seekToLine(int line) {
		synchronized (lock) {
			if (isConnected() == false) {
				connect0();
			}

			if (isConnected() == false) {
				return;
			}

			// A line past the range goes to the end. Otherwise file mode restarts at oldestRecord
			// and ignores line, while query mode maps line to oldestRecord + line.
			if (line > (isFile ? getEventsCount() : newestRecord - oldestRecord)) {
				goToEnd();
			} else if (isFile) {
				skipEvent = false;
				goTo((int) oldestRecord);
			} else {
				goTo((int) oldestRecord + line);
				counter = line;
			}
		}
	}

	/**
	 * Marks the window unfit unless recordNum lies between the first and last buffered records and
	 * matches one exactly. Then the pointer lands on it, or one past it in file mode when
	 * skipEvent is set.
	 */
	protected void goTo(int recordNum) {
		currentRecordNumber = recordNum;
		unfit = true;
		if (data.size() > 0) {
			if (getEventAt(0).recordNumber <= recordNum && getEventAt(data.size() - 1).recordNumber >= recordNum) {
				for (int i = 0; i < data.size(); i++) {
					if (((WMILogEvent) data.get(i)).recordNumber == recordNum) {
						pointer = i;
						unfit = false;
						if (isFile) {
							counter = ((WMILogEvent) data.get(i)).counter;
							if (skipEvent) {
								counter++;
								pointer++;
							}
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * One buffered event: its record number, its file-mode running position and the row that is
	 * returned as a copy.
	 */
	static class WMILogEvent {
		int recordNumber = -1;
		int counter = -1;
		Object[] data = null;
	}

	@Override
	public boolean isConnected() {
		return wmiMedia != null && connected;
	}

	public boolean isFile() {
		return isFile;
	}

	public void setFile(boolean isFile) {
		this.isFile = isFile;
	}

}
