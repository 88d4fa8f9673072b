/*
 * Fills issue data from a stored snapshot that is looked up by id through the SnapshotManager
 * singleton. setSnapshotId enables the description and attachment options when the snapshot
 * exists. updateData looks the snapshot up again and formats its first MAX_RECORDS_SIZE entries as
 * description text. When requested, it also exports the snapshot's log view as a zip attachment.
 * The log view taken from the snapshot is disposed at the end of every update.
 */
package zalmerio.eye.issuetracking.ui.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.issuetracking.ui.DefaultIssueUpdateHandler;
import zalmerio.eye.issuetracking.util.IssueTrackingAttachment;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.snapshot.Snapshot;
import zalmerio.eye.snapshot.SnapshotManager;
import zalmerio.eye.util.LbmUtil;

public class SnapshotIssueUpdateHandler extends DefaultIssueUpdateHandler {
	protected String snapshotId = null;

	public SnapshotIssueUpdateHandler() {
	}

	public SnapshotIssueUpdateHandler(String snapshotId){
		setSnapshotId(snapshotId);
	}
	
	/**
	 * A missing id or snapshot leaves text and attachments untouched. Exceptions from the update
	 * are logged and not rethrown.
	 */
	protected void updateData() {
		if (snapshotId != null && snapshotId.length() > 0) {
			SnapshotManager mgr = SnapshotManager.getInstance();
			Snapshot snap = mgr.getSnapshot(snapshotId);
			if (snap != null) {
				try {
					updateData(snap);
				} catch (Exception e) {
					log.error("Failed to update snapshot issue Data", e);
				}
			}
		}
	}

	/**
	 * Text and attachment are built from the same log view, which is disposed in the finally block
	 * whether formatting and export succeed or fail.
	 */
	protected void updateData(Snapshot snap) {
		LogBrowsingManager lbm = snap.getLogView();
		if (lbm != null) {
			try {
				RecordMask mask = lbm.getRecordMask();
				// Only the first MAX_RECORDS_SIZE entries reach the description; the export below
				// works from the whole view.
				RecordsMaskTableModel RMModel = lbm.getFirstEntries(MAX_RECORDS_SIZE);
				if (RMModel != null) {
					StringBuffer buffer = new StringBuffer();
					List recordsList = RMModel.getRecords();
					if (recordsList != null) {
						for (int i = 0; i < recordsList.size(); i++) {
							Record rec = (Record) recordsList.get(i);
							// Unlike the selected-rows handler, every record adds a line here,
							// even when its formatted text is empty.
							String line = LbmUtil.getFormatedRecord(rec, mask);
							buffer.append(line);
							buffer.append("\n");
						}
					}
					setText(buffer.toString());
				}
				// Runs even when no table model was returned, so an attachment can exist without
				// description text.
				if (isAddDataAsAttachments()) {
					ExportFlow flow = new ExportFlow();
					flow.setLogBrowsingManager(lbm);
					flow.setTransformer(TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_TAB));
					try {
						File f = flow.execute(true);						
						if (f != null) {
							IssueTrackingAttachment attach = new IssueTrackingAttachment();
							attach.setFullPath(f.getAbsolutePath());
							attach.setName(snap.getName() + ".zip");
							attachments = new ArrayList();
							attachments.add(attach);
						}
					} catch (Exception e) {
						log.error("Failed to export all snapshot data tot file", e);
					}
				}
			} finally {
				if (lbm != null) {
					lbm.dispose();
				}
			}
		}
	}

	public String getSnapshotId() {
		return snapshotId;
	}

	/**
	 * Only ever enables options. Clearing the id or naming a missing snapshot does not disable
	 * options enabled earlier.
	 */
	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
		if (snapshotId != null && snapshotId.length() > 0) {
			SnapshotManager mgr = SnapshotManager.getInstance();
			Snapshot snap = mgr.getSnapshot(snapshotId);
			if (snap != null) {
				setAtachmentsEnabled(true);
				setDescriptionDataEnabled(true);
			}
		}
	}

	public String getAddDataAsAttachmentsMessage() {
		return "Attach snapshot records zip file to bug";
	}

	public String getAddDataToDescriptionMessage() {
		return "Add snapshot records to end of bug description";
	}
}
