/*
 * Checked exception for packet writer failures that may carry an int error code; the code stays 0
 * unless it is given to the message-and-code constructor or to setError.
 */
package com.zalmerio.logcollection.data.writers;

public class PacketWriterException extends Exception {

	private static final long serialVersionUID = 615861894934192910L;

	protected int error;
	
	public PacketWriterException() {
		super();
	}

	public PacketWriterException(String message, Throwable cause) {
		super(message, cause);
	}

	public PacketWriterException(String message) {
		super(message);
	}

	public PacketWriterException(String message, int error) {
		super(message);
		
		this.error = error;
	}	
	
	public PacketWriterException(Throwable cause) {
		super(cause);
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}	
}
