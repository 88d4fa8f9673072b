/*
 * Turns NetFlow export packets into delimited text messages and passes them to the shared
 * data-messages listener. handleEvent reads the version from the first two bytes: 5 takes a fixed
 * header with fixed 48-byte records, and any other value takes the v9 path. The v9 path parses a
 * 20-byte header, then walks the flowsets. Template flowsets (id 0) are decoded and stored in this
 * handler's FlowSet, keyed by template id and sender. Data flowsets are cut into records using the
 * matching template. Field definitions are loaded once from a properties file into a static map
 * that all instances share. Header parsing sets the eventTime and header fields, and message
 * building reads them, so each packet's header must be parsed before its body.
 */
package zalmerio.netflow.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.ZalmerioDataMessage;
import zalmerio.eye.data.util.listeners.ZalmerioDataMessagesListener;
import zalmerio.eye.util.ZalmerioUtil;

public class ZalmerioNetFlowServerEventHandler {

	protected static final Logger log = Logger.getLogger(ZalmerioNetFlowServerEventHandler.class);

	public static final String FIELDS_PROP_PATH = Configuration.ZALMERIO_ROOT_PATH
			+ "conf/general/flowSetFields.properties";

	public static final String PROP_PREFIX = "field.key.";

	public static final String PROP_TYPE_PREFIX = "field.key.type.";

	/**
	 * Serves as the v9 header length and as the base of the v5 record offset (20+4=24).
	 */
	public static final int HEADER_BYTE_SIZE = 20;

	public static final int RECORD_BYTE_SIZE_VER5 = 48;

	/**
	 * 05 is an octal literal equal to 5; only index 0 is compared, so every other version goes
	 * down the v9 path.
	 */
	public static final int[] SUPORRTED_VERSIONS = { 05, 9 };
	
	/**
	 * Appended after every field, the last one included, so each header and record string ends
	 * with the separator.
	 */
	private static final String keySeperator = Configuration.getInstance().getPropertiesManager()
				.getProperty("listeners.netflow.seperator", "NET_FLOW_SEPERATOR");

	private String sourceId;

	private String sourceName;

	private int version;

	private ZalmerioDataMessagesListener zalmerioDataMessagesListener;

	/**
	 * Set only after a successful load, so a failed load is tried again by the next constructor.
	 */
	private static boolean isInit = false;

	private static Map<Short, FlowSetField> fields;

	private FlowSet flowSets;

	private long eventTime;

	private String header;
	
	/**
	 * Shared by the missing-template and bad-template logs, which together log at most once every
	 * 30 seconds.
	 */
	private long lastErrorTime = -1;

	public ZalmerioNetFlowServerEventHandler(String sourceName, String sourceId, int version) {
		this.sourceId = sourceId;
		this.version = version;
		this.sourceName = sourceName;
		this.zalmerioDataMessagesListener = ZalmerioDataMessagesListener.getInstance();
		this.flowSets = new FlowSet();
		if (!isInit) {
			initProperties();
		}
	}

	/**
	 * Tries ids 1 through prop.size(), counting every entry, type keys included: a file with name
	 * and type keys for ids 1 and 2 has size 4, so ids 1 to 4 are tried and 3 and 4 are skipped as
	 * absent. A missing type becomes "".
	 */
	public static void initProperties() {
		Properties prop = new Properties();
		InputStream input = null;

		try {
			input = new FileInputStream(FIELDS_PROP_PATH);

			prop.load(input);
			fields = new HashMap<Short, FlowSetField>();
			for (short i = 1; i <= prop.size(); i++) {
				Object fieldName = prop.get(PROP_PREFIX + i);
				if (fieldName != null) {
					String fieldNameStr = (String) fieldName;
					Object fieldType = prop.get(PROP_TYPE_PREFIX + i);
					String fieldTypeStr = "";
					if (fieldType != null) {
						fieldTypeStr = (String) fieldType;
					}
					fields.put(new Short(i), new FlowSetField(fieldNameStr, fieldTypeStr, i));
				}
			}
			isInit = true;
		} catch (FileNotFoundException e) {
			log.error("Fileds property file not found in path: " + FIELDS_PROP_PATH, e);
			return;
		} catch (IOException e) {
			log.error("Fileds property file is found corupted in path: " + FIELDS_PROP_PATH, e);
			return;
		}
	}

	/**
	 * Reports false whatever isInit holds.
	 */
	public boolean isInitialized() {
		return false;
	}

	public void handleEvent(byte[] bytes, int length, InetAddress adres) {
		if (checkLogVersion(bytes) == SUPORRTED_VERSIONS[0]) {
			String header = formatMessageHeaderVer5(bytes);
			// one message per flow record (the header's count), each a 48 bytes record after the 24 bytes header
			int count = ByteBuffer.wrap(bytes, 2, 2).getShort();
			// Example: with count 2, the records are copied from bytes 24–71 and 72–119, and each
			// message is the header string followed by one record.
			String[] messages = new String[count];
			for (int i = 0; i < count; i++) {
				int start = HEADER_BYTE_SIZE + 4 + i * RECORD_BYTE_SIZE_VER5;
				messages[i] = header + formatMessageBodyVer5(Arrays.copyOfRange(bytes, start, start + RECORD_BYTE_SIZE_VER5));
			}
			sendZalmerioMessage(eventTime, adres.getHostName(), messages, 4);
		} else {
			// Kept in a field because decodeFlowSets and decodeTemplate read it for every template
			// and record.
			header = formatMessageHeaderVer9(bytes);
			// Passes only the bytes after the 20-byte header, up to the received length, which
			// leaves out the stale bytes at the end of the buffer.
			decodeFlowSets(Arrays.copyOfRange(bytes, HEADER_BYTE_SIZE, length), adres);
		}
	}

	private void sendZalmerioMessage(long timestamp, String sourceDevice, String message, int version) {
		sendZalmerioMessage(timestamp, sourceDevice, new String[] { message }, version);
	}

	/**
	 * Both the "[seconds000]" prefix and the message time come from the eventTime field; for
	 * example, eventTime 12 gives "[12000]" and a time of 12000.
	 */
	private void sendZalmerioMessage(long timestamp, String sourceDevice, String[] messages, int version) {
		for (String msg : messages) {
			String ptrnMessage = "XPLG:[" + eventTime + "000] [" + sourceDevice + "] " + msg;
			ZalmerioDataMessage dataMessage = new ZalmerioDataMessage(version, sourceId, eventTime*1000, ptrnMessage);
			zalmerioDataMessagesListener.message(dataMessage);
		}
	}

	/**
	 * Each flowset starts with a 2-byte id and a 2-byte length that counts those 4 bytes; for
	 * example, a length of 28 reads a 24-byte body and adds 28 to byteNum. A length of 4 or less
	 * advances 4 bytes only. The loop ends once byteNum reaches the data length.
	 */
	private void decodeFlowSets(byte[] data, InetAddress srcAddrs) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int byteNum = 0;
		boolean hasbytesLeft = true;
		try {
			do {
				short flowSetId = in.readShort();
				short flowSetLength = in.readShort();
				if (flowSetLength > 4) {
					flowSetLength = (short) (flowSetLength - 4);
					// An oversized length, or fewer than 4 bytes left for a flowset header
					// (EOFException from readShort), ends in the catch below and drops the rest of
					// the packet; templates added so far stay.
					if (flowSetLength > in.available()) {
						throw new IOException("FlowSet length " + flowSetLength + " exceeds remaining packet bytes " + in.available());
					}
					byte[] bytes = new byte[flowSetLength];
					in.readFully(bytes, 0, flowSetLength);
					byteNum += flowSetLength;
					byteNum += 4;
					if (flowSetId == 0) {
						if (log.isInfoEnabled())
							log.info("flow set recieved!");
						flowSets.addTemplates(decodeTemplate(bytes, srcAddrs, header));
					} else if (flowSetId == 1) {
						if (log.isInfoEnabled())
							log.info("OPTION flow set recieved!");
					} else {
						// Keying by sender as well as id keeps the same template id from two
						// exporters apart.
						TemplateKey key = new TemplateKey(flowSetId, srcAddrs);
						FlowSetTemplate tempalte = flowSets.getTemplateByKey(key);
						if (tempalte != null) {
							// one message per record of the flowset; the bytes left after the last record are padding
							int recordLength = 0;
							// The record length is the sum of the template's field lengths: fields
							// of 4, 4 and 2 give 10, so a 24-byte body yields 2 records and 4
							// leftover bytes. A length of 0 yields no events.
							for (FlowSetField field : tempalte.getFieldsOrder())
								recordLength += field.getFieldLength();
							String[] events = new String[recordLength > 0 ? bytes.length / recordLength : 0];
							for (int i = 0; i < events.length; i++)
								events[i] = tempalte.decodeData(Arrays.copyOfRange(bytes, i * recordLength, (i + 1) * recordLength), header);
							sendZalmerioMessage(eventTime*1000, srcAddrs.getHostName(), events, 4);
						}else{
							// Logs at most once every 30 seconds, sharing lastErrorTime with
							// decodeTemplate.
							if(lastErrorTime == -1 || System.currentTimeMillis() - lastErrorTime > 30000){
								lastErrorTime = System.currentTimeMillis();
								log.error("Data FlowSet recived with no Template FlowSet id\n"+ ZalmerioUtil.bytesToHex(bytes));
							}
						}
					}
				} else {
					byteNum += 4;
				}
				hasbytesLeft = !checkEOF(byteNum, data.length);
			} while (hasbytesLeft);
		} catch (IOException e) {
			log.error("Faild format netflow packet from: "+sourceName+"Packet (number of bytes read: " + byteNum + "):\n" + ZalmerioUtil.bytesToHex(data), e);
			return;
		}
	}

	/**
	 * Each template record holds an id, a field count and count×4 field bytes, so byteNum grows by
	 * 4+count×4 per template. Any exception, running out of bytes included, ends the loop and
	 * returns the templates parsed before it.
	 */
	public Map<TemplateKey, FlowSetTemplate> decodeTemplate(byte[] data, InetAddress srcAddrs, String header) throws IOException {
		Map<TemplateKey, FlowSetTemplate> templates = new HashMap<TemplateKey, FlowSetTemplate>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int byteNum = 0;
		boolean eof = false;
		do {
			try {
				short templateId = in.readShort();
				short fieldsCount = in.readShort();
				// Rejects a negative count, or one needing more bytes than remain, before
				// allocating the buffer.
				if (fieldsCount < 0 || fieldsCount * 4 > in.available()) {
					throw new IOException("Template field count " + fieldsCount + " exceeds remaining template bytes " + in.available());
				}
				byte[] templateBytes = new byte[fieldsCount * 4];
				in.readFully(templateBytes);
				byteNum += templateBytes.length;
				// The static fields map lets the template resolve field ids read from its bytes.
				FlowSetTemplate template = FlowSetTemplate.decodeFields(templateId, fieldsCount, header, templateBytes, fields);
				TemplateKey key = new TemplateKey(templateId, srcAddrs);
				if (log.isInfoEnabled())
					log.info("Template parsed (id: " + templateId + " | src adrs: " + srcAddrs);

				template.setMyKey(key);

				templates.put(key, template);
				byteNum += 4;
				eof = checkEOF(byteNum, data.length);
			} catch (Exception e) {
				eof = true;
				if(lastErrorTime == -1 || System.currentTimeMillis() - lastErrorTime > 30000){
					lastErrorTime = System.currentTimeMillis();
					log.error("Faild format netflow template from: "+sourceName+"Packet (number of bytes read: " + byteNum + "):\n" + ZalmerioUtil.bytesToHex(data), e);
				}
			}
		} while (!eof);

		return templates;
	}

	/**
	 * Counting past the data length also counts as the end.
	 */
	private boolean checkEOF(int bytesRead, int dataLength) {
		if (bytesRead >= dataLength)
			return true;
		else
			return false;
	}

	/**
	 * Reads two shorts and four ints from offset 0; the third and fourth ints are masked to
	 * unsigned, and the fourth becomes eventTime. A packet shorter than 20 bytes returns the
	 * fields read so far and may leave eventTime from the previous packet.
	 */
	private String formatMessageHeaderVer9(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		try {
			sb.append(in.readShort());
			sb.append(keySeperator);
			sb.append(in.readShort());
			sb.append(keySeperator);
			sb.append(in.readInt() & 0xFFFFFFFFL);
			sb.append(keySeperator);
			eventTime = in.readInt() & 0xFFFFFFFFL;
			sb.append(eventTime);
			sb.append(keySeperator);
			sb.append(in.readInt());
			sb.append(keySeperator);
			sb.append(in.readInt());
			sb.append(keySeperator);
		} catch (IOException e) {
			log.error("");
		}

		return sb.toString();
	}

	/**
	 * Reads bytes 0–1 as a big-endian signed short, ByteBuffer's default order.
	 */
	private int checkLogVersion(byte[] bytes) {

		ByteBuffer buff = ByteBuffer.wrap(new byte[] { (bytes[0]), (bytes[1]) });
		return buff.asShortBuffer().get();
	}

	/**
	 * Reads fixed offsets 0–23 with big-endian ByteBuffers; bytes 8–11 become eventTime, which
	 * later feeds the message prefix.
	 */
	private String formatMessageHeaderVer5(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		try {
			// version
			ByteBuffer buff = ByteBuffer.wrap(new byte[] { (bytes[0]), (bytes[1]) });
			sb.append(buff.asShortBuffer().get());
			sb.append(keySeperator);
			// count
			buff = ByteBuffer.wrap(new byte[] { (bytes[2]), (bytes[3]) });
			sb.append(buff.asShortBuffer().get());
			sb.append(keySeperator);
			// sysUpTime
			buff = ByteBuffer.wrap(new byte[] { bytes[4], bytes[5], bytes[6], bytes[7] });
			long sysUpTime = buff.getInt();
			sb.append(sysUpTime);
			sb.append(keySeperator);
			// unix_secs
			buff = ByteBuffer.wrap(new byte[] { bytes[8], bytes[9], bytes[10], bytes[11] });
			long secs = buff.getInt();
			this.eventTime = secs;
			sb.append(secs);
			sb.append(keySeperator);

			buff = ByteBuffer.wrap(new byte[] { bytes[12], bytes[13], bytes[14], bytes[15] });
			long nsecs = buff.order(ByteOrder.BIG_ENDIAN).getInt() & 0xFFFFFFFFL;
			sb.append(nsecs);
			sb.append(keySeperator);
			// 16 - 19
			buff = ByteBuffer.wrap(new byte[] { bytes[16], bytes[17], bytes[18], bytes[19] });
			sb.append(buff.asIntBuffer().get());
			sb.append(keySeperator);
			// engine type+id
			buff = ByteBuffer.wrap(new byte[] { bytes[20], bytes[21] });
			sb.append(buff.asShortBuffer().get());
			sb.append(keySeperator);
			// sampling
			buff = ByteBuffer.wrap(new byte[] { bytes[22], bytes[23] });
			sb.append(buff.asShortBuffer().get());
			sb.append(keySeperator);

		} catch (BufferUnderflowException e) {
			log.error("Error formating NetFlow version 5 header" + e);
		}
		return sb.toString();
	}

	/**
	 * Emits a 48-byte record at fixed offsets, starting with two dotted addresses. Masked fields
	 * come out unsigned, so bytes FF FF at 32–33 print 65535, not -1. Byte 36 is not emitted,
	 * bytes 37–39 print as signed values, and bytes 44–45 print unsigned.
	 */
	private String formatMessageBodyVer5(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		ByteBuffer buff = null;

		sb.append(getDecodeIPAddress(new byte[] { bytes[0], bytes[1], bytes[2], bytes[3] }));
		sb.append(keySeperator);
		sb.append(getDecodeIPAddress(new byte[] { bytes[4], bytes[5], bytes[6], bytes[7] }));
		sb.append(keySeperator);
		// 8 - 11
		buff = ByteBuffer.wrap(new byte[] { bytes[8], bytes[9], bytes[10], bytes[11] });
		sb.append(buff.asIntBuffer().get());
		sb.append(keySeperator);
		// 12 - 13
		buff = ByteBuffer.wrap(new byte[] { bytes[12], bytes[13] });
		sb.append(buff.asShortBuffer().get());
		sb.append(keySeperator);
		// 14 - 15
		buff = ByteBuffer.wrap(new byte[] { bytes[14], bytes[15] });
		sb.append(buff.asShortBuffer().get());
		sb.append(keySeperator);
		// 16 - 19
		buff = ByteBuffer.wrap(new byte[] { bytes[16], bytes[17], bytes[18], bytes[19] });
		sb.append(buff.asIntBuffer().get() & 0xFFFFFFFFL);
		sb.append(keySeperator);
		// 20 - 23
		buff = ByteBuffer.wrap(new byte[] { bytes[20], bytes[21], bytes[22], bytes[23] });
		sb.append(buff.asIntBuffer().get() & 0xFFFFFFFFL);
		sb.append(keySeperator);
		// 24 - 27
		buff = ByteBuffer.wrap(new byte[] { bytes[24], bytes[25], bytes[26], bytes[27] });
		sb.append(buff.asIntBuffer().get() & 0xFFFFFFFFL);
		sb.append(keySeperator);

		// 28 - 31
		buff = ByteBuffer.wrap(new byte[] { bytes[28], bytes[29], bytes[30], bytes[31] });
		sb.append(buff.asIntBuffer().get() & 0xFFFFFFFFL);
		sb.append(keySeperator);
		// 32 - 33
		buff = ByteBuffer.wrap(new byte[] { bytes[32], bytes[33] });
		sb.append(buff.asShortBuffer().get() & 0xFFFF);
		sb.append(keySeperator);
		// 34 - 35
		buff = ByteBuffer.wrap(new byte[] { bytes[34], bytes[35] });
		sb.append(buff.asShortBuffer().get() & 0xFFFF);
		sb.append(keySeperator);

		sb.append(bytes[37]);
		sb.append(keySeperator);
		sb.append(bytes[38]);
		sb.append(keySeperator);
		sb.append(bytes[39]);
		sb.append(keySeperator);

		buff = ByteBuffer.wrap(new byte[] { bytes[40], bytes[41] });
		sb.append(buff.asShortBuffer().get() & 0xFFFF);
		sb.append(keySeperator);

		buff = ByteBuffer.wrap(new byte[] { bytes[42], bytes[43] });
		sb.append(buff.asShortBuffer().get() & 0xFFFF);
		sb.append(keySeperator);

		sb.append(bytes[44] & 0xFF);
		sb.append(keySeperator);
		sb.append(bytes[45] & 0xFF);
		sb.append(keySeperator);

		buff = ByteBuffer.wrap(new byte[] { bytes[46], bytes[47] });
		sb.append(buff.asShortBuffer().get());
		sb.append(keySeperator);

		return sb.toString();
	}

	private String getDecodeIPAddress(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			sb.append(bytes[i] & 0xFF);
			if (i < 3) {
				sb.append(".");
			}
		}

		return sb.toString();
	}

	public FlowSet getFlowSet() {
		return flowSets;
	}

	/**
	 * Turns each pair of hex digits into one byte, so "0aff" gives {0x0A, 0xFF}; an odd-length
	 * string makes charAt(i + 1) throw on the last digit.
	 */
	public byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
}
