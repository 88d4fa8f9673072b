/*
 * Reads fixed-width records whose layout is a list of ProtocolField byte widths, returning each
 * record as a string with delim after every field. readLine takes the widths first to last going
 * forward, and prevLine takes them last to first going backward, then reverses the collected bytes
 * to restore field order. goNextLine and goPrevLine move over one record through these methods and
 * then adjust currentLineNumber.
 */
package zalmerio.eye.data.inputs.protocols;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import zalmerio.eye.data.inputs.io.LinearFileDynamicByteReader;
import zalmerio.eye.util.ZalmerioUtil;

public class LinearFileDynamicByteProtocolsReader extends LinearFileDynamicByteReader {
	
	protected ProtocolField[] fields = null;
	protected String delim = "*;*";
	
	public ProtocolField[] getFields() {
		return fields;
	}

	public void setFields(ProtocolField[] fields) {
		this.fields = fields;
	}

	public String readLine() throws IOException {
		int c = -1;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if ( bomChars > 0 && getPointer() == 0L ) {
			seek( bomChars );
		}
		
		// Example: widths 2 and 3 with data "abcde" give "ab*;*cde*;*". If the data ends
		// mid-record the call returns null, and the bytes already read stay consumed. The
		// delimiter uses the platform default charset, not enc.
		for ( int i=0; i<fields.length; i++) {
			for ( int j=0; j<fields[i].getCharNumber(); j++ ) {
	        	c = readByte();
	        	if ( c == -1 ) {
	        		return null;
	        	} else {
	        		out.write( c );
	        	}
			}
			out.write( delim.getBytes() );
		}
		
		// The counter advances only when it is known (non-negative) and line tracking is on.
		if ( currentLineNumber >= 0 && updateLines ) {
			currentLineNumber++;
		}
		if ( enc == null ) {
			return out.toString();
		} else {
			return out.toString( enc );
		}
	}

	public String prevLine() throws IOException {
		if ( getPointer() == 0 ) {
			return null;
		}
		int c = -1;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Walks fields from last to first. Each reversed delim is written before its reversed field
		// bytes so that the reversal below restores field order, with a trailing delim.
		byte delimBytes[] = delim.getBytes();
		ZalmerioUtil.reverse( delimBytes );
		for ( int i=fields.length; --i>=0; ) {
			out.write( delimBytes );
			for ( int j=0; j<fields[i].getCharNumber(); j++ ) {
	        	c = prevByte();
	        	if ( c == -1 ) {
	        		return null;
	        	} else {
	        		out.write( c );
	        	}
			}
		}
		// Unlike readLine, this decrement checks neither updateLines nor the counter's sign.
		currentLineNumber--;
		byte strBytes[] = out.toByteArray();
		ZalmerioUtil.reverse( strBytes );
		if ( enc == null ) {
			return new String( strBytes );
		} else {
			return new String( strBytes, enc );
		}
	}
	
	public boolean goNextLine() throws IOException {
		boolean result = ( readLine() != null ); 
		// Cancels readLine's increment, which happened only if currentLineNumber was non-negative.
		if ( result && updateLines ) {
			currentLineNumber--;
		}
		return result;
	}
	
	public boolean goPrevLine() throws IOException {
		boolean result = ( prevLine() != null ); 
		// Cancels prevLine's unconditional decrement when line tracking is on.
		if ( result && updateLines ) {
			currentLineNumber++;
		}
		return result;
	}

	public String getDelim() {
		return delim;
	}

	public void setDelim(String delim) {
		this.delim = delim;
	}
}
