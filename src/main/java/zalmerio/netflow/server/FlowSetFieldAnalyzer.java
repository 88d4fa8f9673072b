/*
 * Converts raw field bytes of a flow record into values. getAnalyzeFieldValue dispatches on an
 * analyze type to IP, MAC, string or timestamp text. getFieldValue reads plain numeric fields
 * straight from the record stream according to their length. One stateless instance is created
 * lazily by getInstance.
 */
package zalmerio.netflow.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import zalmerio.eye.util.ZalmerioUtil;

public class FlowSetFieldAnalyzer {

	private static FlowSetFieldAnalyzer instance;

	private FlowSetFieldAnalyzer(){
		
	}
	
	/**
	 * The null check is not synchronized; because the class has no fields, any extra instance
	 * created by a race behaves identically.
	 */
	public static FlowSetFieldAnalyzer getInstance(){
		if (instance == null){
			instance = new FlowSetFieldAnalyzer();
		}
		return instance;
	}
	
	/**
	 * An analyze type matching none of the four names yields null.
	 */
	public Object getAnalyzeFieldValue(String fieldType, byte[] value){
		Object result = null;		
		
		if (fieldType.equals("IP")){
			result = getDecodeIPAddress(value);
		}
		else if (fieldType.equals("MAC")){
			result = getDecodeMACAddress(value);
		}
		else if (fieldType.equals("STRING")){
			// new String(byte[]) decodes with the platform default charset.
			return new String(value);
		}
		else if (fieldType.equals("TIMESTAMP")){
			return convertTimestampToDate(value);
		}
		return result;
	}
	
	/**
	 * A 4-byte value is read as a big-endian int, and any other length as a short from the first
	 * two bytes. The number is taken as milliseconds since the epoch and formatted in the JVM
	 * default time zone. For example, 00 00 03 E8 gives 1000 ms, printed as 01/01/1970
	 * 00:00:01.000 in UTC. Fewer than two bytes throws BufferUnderflowException.
	 */
	public String convertTimestampToDate(byte[] value){
		int nTime;
		ByteBuffer buff = ByteBuffer.wrap( value );
		if (value.length == 4){
			nTime = buff.getInt();
		}
		else {
			nTime = buff.getShort();
		}
		Date d = new Date(nTime);
		
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");

		return df.format(d);
	}
	
	/**
	 * Each byte becomes two lowercase hex digits joined by colons, so 6 bytes give 17 characters,
	 * within the initial capacity of 18.
	 */
	public Object getDecodeMACAddress(byte[] value){
		StringBuilder sb = new StringBuilder(18);
	    for (byte b : value) {
	        if (sb.length() > 0)
	            sb.append(':');
	        sb.append(String.format("%02x", b));
	    }
	 
	    return sb.toString();
	}
	
	public String getDecodeIPAddress(byte[] bytes){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			sb.append(bytes[i] & 0xff);
			if (i < 3){
				sb.append(".");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Reads an unsigned flow set field value of the given length from the stream;
	 * lengths other than 1, 2, 3, 4 and 8 are returned as a hex string.
	 */
	public Object getFieldValue(DataInputStream value, short fieldLength) throws IOException{
		if (fieldLength == 1){
			return value.readUnsignedByte();
		}
		if (fieldLength == 2){
			// The result type varies by length: lengths 1 and 3 give Integer, while 2, 4 and 8
			// give Long. Here 0xFFFF becomes 65535L rather than -1.
			return value.readShort() & 0xffffL;
		}
		if (fieldLength == 3){
			byte[] bytes = new byte[3];
			value.read(bytes);
			// The three bytes are combined big-endian, so 01 02 03 gives 66051. A short read
			// leaves the missing bytes at zero.
			return (bytes[0] & 0xff) << 16 | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff);
		}
		if (fieldLength == 4){
			return value.readInt() & 0xffffffffL;
		}
		if (fieldLength == 8){
			// Eight-byte values are not masked and stay signed.
			return value.readLong();
		}
		if (fieldLength < 0){
			throw new IOException("Invalid field length: " + fieldLength);
		}
		// Any other non-negative length, including 0, is read into a byte array and rendered as
		// hex.
		byte[] bytes = new byte[fieldLength];
		value.read(bytes);
		return ZalmerioUtil.bytesToHex(bytes);
	}
	
	/**
	 * Masking with 0xFF turns the signed byte -1 into 255.
	 */
	public int unsignedByteToInt(byte b) {
	    return b & 0xFF;
	}
}
