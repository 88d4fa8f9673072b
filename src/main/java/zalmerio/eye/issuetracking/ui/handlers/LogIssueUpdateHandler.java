/*
 * Builds issue-report data from rows selected in a log view. The constructor and setters store the
 * browsing manager and the selected row indexes, and each change recomputes which options are
 * enabled. updateData formats each selected record into a text line and sets the joined lines as
 * the description text. When attachments are requested, it feeds the same lines to a
 * StringSimpleBuilder to build a new log view. It then exports that view with ExportFlow and
 * stores the resulting file as the only attachment.
 */
package zalmerio.eye.issuetracking.ui.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.StringSimpleBuilder;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.issuetracking.ui.DefaultIssueUpdateHandler;
import zalmerio.eye.issuetracking.util.IssueTrackingAttachment;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.util.LbmUtil;

public class LogIssueUpdateHandler extends DefaultIssueUpdateHandler{
	protected LogBrowsingManager lbm  = null;
	/**
	 * Holds Integer positions into the model's record list; updateData casts each element to
	 * Integer and uses it directly as a list index.
	 */
	protected List selectedRowIndexes = new ArrayList();
	
	public LogIssueUpdateHandler(){		
	}
	
	public LogIssueUpdateHandler(LogBrowsingManager lbm, List selectedRowIndexes){
		this();
		this.lbm = lbm;
		this.selectedRowIndexes = selectedRowIndexes;
		updateEnabled();
	}	

	/**
	 * Options are enabled only when there is a manager with a model and at least one selected row.
	 * The else branch disables two flags but leaves the add-to-description flag as it was.
	 */
	protected void updateEnabled() {
		if (lbm != null && lbm.getLogEyeModel() != null && selectedRowIndexes != null && selectedRowIndexes.size() > 0) {
			setDescriptionDataEnabled(true);
			setAtachmentsEnabled(true);
			setAddDataToDescription(true);
		}else{
			setDescriptionDataEnabled(false);
			setAtachmentsEnabled(false);
		}
	}

	public LogBrowsingManager getLbm() {
		return lbm;
	}

	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
		updateEnabled();
	}

	public List getSelectedRowIndexes() {
		return selectedRowIndexes;
	}

	public void setSelectedRowIndexes(List selectedRowIndexes) {
		this.selectedRowIndexes = selectedRowIndexes;
		updateEnabled();
	}

	/**
	 * Does nothing unless the same conditions checked in updateEnabled hold, so an empty selection
	 * leaves the previous text and attachments in place.
	 */
	protected void updateData() {
		if (lbm != null && lbm.getLogEyeModel() != null && selectedRowIndexes != null && selectedRowIndexes.size() > 0) {
			List lines = new ArrayList();
			try {
				RecordsMaskTableModel RMModel = lbm.getLogEyeModel().getRecordsMaskTableModel();
				RecordMask mask = lbm.getRecordMask();
				StringBuffer buffer = new StringBuffer();
				List recordsList = RMModel.getRecords();
				if (recordsList != null) {
					// An index outside the record list throws inside the try block. setText is
					// then skipped, but lines keeps the records formatted before the failure.
					for (int i = 0; i < selectedRowIndexes.size(); i++) {
						Integer selectedRowIndx = (Integer) selectedRowIndexes.get(i);
						Record rec = (Record) recordsList.get(selectedRowIndx.intValue());
						String line = LbmUtil.getFormatedRecord(rec, mask);
						// Null or empty formatted lines are left out of both the text and the
						// attachment, so three selected rows can yield fewer than three lines.
						if (line != null && line.length() > 0) {
							buffer.append(line);
							buffer.append("\n");
							lines.add(line);
						}
					}
				}
				setText(buffer.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Runs even if the text step failed, using whatever lines were gathered before the
			// exception.
			if (isAddDataAsAttachments() && lines.size() > 0) {
				StringSimpleBuilder builder = new StringSimpleBuilder();
				String[] arr = (String[])lines.toArray(new String[lines.size()]);
				builder.setEvents(arr);
				builder.addRecordPattern("{string}");
				try {
					builder.updateBuilder();
					LogBrowsingManager l = builder.getLogBrowserManager();
					if (l != null) {
						ExportFlow flow = new ExportFlow();
						flow.setLogBrowsingManager(l);
						flow.setTransformer(TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_TAB));
						File f  = flow.execute(true);
						if(f!=null){
							IssueTrackingAttachment attach = new IssueTrackingAttachment();
							attach.setFullPath(f.getAbsolutePath());
							// The zip name comes from the original view's name, not from the
							// builder's temporary view.
							attach.setName(lbm.getName()+".zip");
							// Replaces any earlier list, so repeated updates keep a single
							// attachment. When the export returns no file, the old list stays
							// unchanged.
							attachments = new ArrayList();
							attachments.add(attach);
						}
					}
				} catch (Exception e) {
					log.error("Failed to update log attachments", e);
				}
			}
		}
	}

	public String getAddDataAsAttachmentsMessage() {
		return "Attach log records zip file to bug";
	}

	public String getAddDataToDescriptionMessage() {
		return "Add selected records to end of bug description";
	}
	
}
