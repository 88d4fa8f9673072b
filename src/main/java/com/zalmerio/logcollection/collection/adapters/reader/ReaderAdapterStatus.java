/*
 * Extends the adapter status with the latest status of each packet writer, keyed by writer key so
 * a newer status replaces an older one from the same writer. Writer results drive the adapter's
 * own status, its health check and its message list.
 */
package com.zalmerio.logcollection.collection.adapters.reader;

import com.zalmerio.logcollection.collection.CollectionAdapterStatus;
import com.zalmerio.logcollection.data.writers.PacketWriterStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ReaderAdapterStatus extends CollectionAdapterStatus {
	
	protected HashMap writersStatuses = new HashMap();
	
	/**
	 * An error is copied to the adapter status if it is the first writer status or its writer does
	 * not tolerate failure. A non-error resets adapter status 2 to 1 once no intolerant writer is
	 * at 2; for example, an adapter at 2 whose only writer at 2 is tolerant resets to 1.
	 */
	public void addWriterStatus(PacketWriterStatus status) {
		boolean hasWriterStatuses = !writersStatuses.isEmpty();
		writersStatuses.put(status.getWriterKey(), status);
		if(status.isError()) {
			if(!hasWriterStatuses || !status.isTolerateFailure()) {
				setStatus(status.getStatus());
			}
			return;
		}
		if(getStatus() != 2) return;
		Iterator it = writersStatuses.values().iterator();
		PacketWriterStatus pwStatus;
		boolean canResetStatus = true;
		while(it.hasNext()) {
			pwStatus = (PacketWriterStatus)it.next();
			if(pwStatus.getStatus() == 2 && !pwStatus.isTolerateFailure()) {
				canResetStatus = false;
				break;
			}
		}
		if(canResetStatus) {
			setStatus(1);
		}
	}
	
	protected PacketWriterStatus[] getPacketWritersStatuses() {
		List list = new LinkedList();
		Iterator it = writersStatuses.values().iterator();
		PacketWriterStatus status;
		while(it.hasNext()) {
			status = (PacketWriterStatus)it.next();
			list.add(status);
		}
		return (PacketWriterStatus[])list.toArray(new PacketWriterStatus[list.size()]);
	}
	
	//not synchronized
	@Override
	public boolean isOk() {
		// True only when every writer status is OK, and also true when there are no writers.
		boolean result = true;
		PacketWriterStatus[] writerStatuses = getPacketWritersStatuses();
		if(writerStatuses != null) {
			for(int i = 0; i < writerStatuses.length; i++) {
				if(!writerStatuses[i].isOk()) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * The adapter's own message comes first, followed by each writer's messages.
	 */
	public String[] getMessages() {
		List msgs = new LinkedList();
		if(message != null) {
			msgs.add(message);
		}
		PacketWriterStatus[] writerStatuses = getPacketWritersStatuses();
		if(writerStatuses != null) {
			for(int i = 0; i < writerStatuses.length; i++) {
				List wsMsgs = writerStatuses[i].getMessagesList();
				if(wsMsgs != null) {
					msgs.addAll(wsMsgs);
				}
			}
		}
		return (String[])msgs.toArray(new String[msgs.size()]);
	}
}
