/*
 * Finds, among a reader adapter's writers, the first file, database or SSH writer and exposes that
 * writer's location info. Each get...PacketWriter method scans the writer list in order and
 * returns the first instance of the requested class. It returns null when the adapter, its list or
 * a match is missing. The matching get...LocationInfo methods build on these lookups and pass the
 * same null through.
 */
package com.zalmerio.logcollection.admin.helpers;

import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.data.writers.DbPacketWriter;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.data.writers.SshPacketWriter;
import com.zalmerio.logcollection.locations.db.DbLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.ssh.SSHLocationInfo;

import java.util.List;

public class ReaderAdapterHelper {

	public static FilePacketWriter getFilePacketWriter(ReaderAdapter ca) {
		if (ca != null) {
			List list = ca.getWriters();
			if (list != null) {
				for (int i=0; i<list.size(); i++) {
					// Elements are cast to PacketWriter, so the list must hold only writers; any
					// other element throws ClassCastException before the type test.
					PacketWriter writer = (PacketWriter)list.get(i);
					if (writer instanceof FilePacketWriter) {
						return (FilePacketWriter)writer;
					}
				}
			}
		}
		
		return null;
	}
	
	public static FileLocationInfo getFileLocationInfo(ReaderAdapter ca) {
		FilePacketWriter fpr = getFilePacketWriter(ca);
		// The file variant also requires the writer to report itself active, so an inactive file
		// writer yields null; the database and SSH variants below have no such check.
		if (fpr != null && fpr.isActive()) {
			return fpr.getFileLocationInfo();
		}
		
		return null;
	}
	
	public static DbPacketWriter getDbPacketWriter(ReaderAdapter ca) {
		if (ca != null) {
			List list = ca.getWriters();
			if (list != null) {
				for (int i=0; i<list.size(); i++) {
					PacketWriter writer = (PacketWriter)list.get(i);
					if (writer instanceof DbPacketWriter) {
						return (DbPacketWriter)writer;
					}
				}
			}
		}
		
		return null;
	}
	
	public static DbLocationInfo getDbLocationInfo(ReaderAdapter ca) {
		DbPacketWriter dbpr = getDbPacketWriter(ca);
		if (dbpr != null) {
			return dbpr.getDbLocationInfo();
		}
		
		return null;
	}
	
	public static SshPacketWriter getSshPacketWriter(ReaderAdapter ca) {
		if (ca != null) {
			List list = ca.getWriters();
			if (list != null) {
				for (int i=0; i<list.size(); i++) {
					PacketWriter writer = (PacketWriter)list.get(i);
					if (writer instanceof SshPacketWriter) {
						return (SshPacketWriter)writer;
					}
				}
			}
		}
		
		return null;
	}
	
	public static SSHLocationInfo getSshLocationInfo(ReaderAdapter ca) {
		SshPacketWriter sshPr = getSshPacketWriter(ca);
		if (sshPr != null) {
			return sshPr.getSshLocationInfo();
		}
		
		return null;
	}
}
