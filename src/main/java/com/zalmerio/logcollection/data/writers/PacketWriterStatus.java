/*
 * Records the outcome of one writer operation: the writer's key, an integer status code and an
 * ordered list of text messages. Status 1 means ok and 2 means error, as read by isOk and isError.
 * The default status 0 is neither ok nor error. Callers build one status per operation and add a
 * message for each problem they find.
 */
package com.zalmerio.logcollection.data.writers;

import java.util.LinkedList;
import java.util.List;

public class PacketWriterStatus {

		
		protected String writerKey;
		
		protected int status = 0;
		
		protected int state = 1;
		
		/**
		 * Messages keep the order they were added in. getMessages returns a new array and
		 * getMessagesList a new LinkedList, so changing either result leaves this list untouched.
		 */
		protected List messages = new LinkedList();
		
		protected boolean tolerateFailure = false;
		
		public PacketWriterStatus(String writerKey) {
			setWriterKey(writerKey);
		}
		
		/**
		 * Used when the outcome is already known, for example 1 after a successful commit or 2
		 * after a failed one.
		 */
		public PacketWriterStatus(String writerKey, int status) {
			setWriterKey(writerKey);
			setStatus(status);
		}

		public boolean isOk() {
			return getStatus() == 1;
		}
		public boolean isError() {
			return getStatus() == 2;
		}

		public void addMessage(String msg) {
			messages.add(msg);
		}
		
		public void clearMessages() {
			messages.clear();
		}
		
		public String[] getMessages() {
			return (String[]) messages.toArray(new String[messages
							.size()]);
		}
		public List getMessagesList() {
			return new LinkedList(messages);
		}
		
		/**
		 * @return the writerKey
		 */
		public String getWriterKey() {
			return writerKey;
		}
		/**
		 * @param writerKey the writerKey to set
		 */
		public void setWriterKey(String writerKey) {
			this.writerKey = writerKey;
		}
		/**
		 * @return the status
		 */
		public int getStatus() {
			return status;
		}
		/**
		 * @param status the status to set
		 */
		public void setStatus(int status) {
			this.status = status;
		}
		/**
		 * @return the tolerateFailure
		 */
		public boolean isTolerateFailure() {
			return tolerateFailure;
		}
		/**
		 * @param tolerateFailure the tolerateFailure to set
		 */
		public void setTolerateFailure(boolean tolerateFailure) {
			this.tolerateFailure = tolerateFailure;
		}
		
		
	}
