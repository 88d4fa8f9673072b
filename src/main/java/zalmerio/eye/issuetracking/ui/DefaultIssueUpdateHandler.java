/*
 * Sends one create-issue request to a tracker's client, optionally appending held record text to
 * the description element and passing held attachments along. addIssue runs the steps in order:
 * the updateData hook, rewriting the client's current UI elements, building and sending the action
 * request, then storing any returned result. Its finally block then drops the text and deletes the
 * attachment files from disk, whether or not the send succeeded. Text and attachments are per-call
 * state set through setters beforehand, while the result stays until it is replaced.
 */
package zalmerio.eye.issuetracking.ui;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.issuetracking.IssueTracking;
import zalmerio.eye.issuetracking.IssueTrackingClient;
import zalmerio.eye.issuetracking.util.IssueTrackingAttachment;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionRequest;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionResult;

/**
 * Default issue handler. General one-way update, text and attachments are
 * sent by issue tracking client
 */

public class DefaultIssueUpdateHandler {

	protected Logger log = Logger.getLogger(this.getClass());

	protected static final int MAX_RECORDS_SIZE = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsInt(
					"issue.tracking.defaultMaxRowsToCopy", 100);

	protected String text = null;

	protected List attachments = null; // is List of IssueTrackingAttachment
										// that can be added to issue

	protected boolean addDataAsAttachments = false;

	protected String addDataAsAttachmentsMessage = "Attach data zip file to bug";

	protected boolean addDataToDescription = false;

	protected String addDataToDescriptionMessage = "Add records text to end of bug description";

	// Result of the create action returned by the client
	protected IssueTrackingClientActionResult result = null;

	protected boolean atachmentsEnabled = false;

	protected boolean descriptionDataEnabled = false;

	protected String descriptionTemplate = null;

	/**
	 * Create new issue in issue tracking from current data
	 */
	public void addIssue(IssueTracking tracker) {
		// Because cleanup sits in finally, text and attachment files are gone after every call,
		// even one that throws, so each addIssue needs fresh setText and setAttachments calls.
		try {
			updateData();

			IssueTrackingClient client = tracker.getClient();
			// With no client nothing is sent, but cleanup still runs.
			if (client != null) {
				// Edits the client's current element list before the request is built; the request
				// itself carries only the action type and attachments, not the description.
				updateIssueClient(client);
				addClientIssue(client);
			}
		} finally {
			clear();
		}
	}

	protected void addClientIssue(IssueTrackingClient client) {
		IssueTrackingClientActionRequest actionRequest = new IssueTrackingClientActionRequest();
		actionRequest.setActionType("createIssue");
		// A null list leaves the request's attachments at whatever the request holds by default.
		if (attachments != null) {
			actionRequest.setAttachments(attachments);
		}
		IssueTrackingClientActionResult result = client
				.doAction(actionRequest);
		// A null result keeps the result of an earlier call, so getResult does not reset per call.
		if (result != null) {
			setResult(result);
		}
	}

	protected void setResult(IssueTrackingClientActionResult result) {
		this.result = result;
	}

	public IssueTrackingClientActionResult getResult() {
		return result;
	}

	/**
	 * Hook for subclasses to fill text and attachments before the client is touched; empty here.
	 */
	protected void updateData() {
	}

	protected void updateIssueClient(IssueTrackingClient client) {
		if (client == null) {
			return;
		}

		// The elements are cast to IssueTrackingUIElement below, so any other element type throws
		// ClassCastException.
		List list = client.getCurrentActionElements();
		if (list != null) {
			updateIssueTrackingList(list);
		}
	}

	/**
	 * Update client elements with data, i.e. bug description
	 */
	protected void updateIssueTrackingList(List elements) {
		// Nothing changes unless text is set and the add-to-description flag is on; then every
		// element whose key equals description, ignoring case, gets the text.
		if (text != null && isAddDataToDescription()) {
			for (int i = 0; i < elements.size(); i++) {
				IssueTrackingUIElement element = (IssueTrackingUIElement) elements
						.get(i);
				if (element.getKey() != null
						&& element.getKey().equalsIgnoreCase("description")) {
					String desc = element.getValue();
					if (desc == null) {
						desc = "";
					}

					// double every '\' and remove all '$' chars in the added text
					String txt = text.replaceAll("\\\\", "\\\\\\\\");
					txt = txt.replaceAll("\\$", "");

					// A null description counts as empty, so the result then starts with a
					// newline; for example, description Crash plus text a\b $1 gives Crash, a
					// newline, then a\\b 1.
					desc += "\n" + txt;
					element.setValue(desc);
				}
			}
		}
	}

	protected void clear() {
		text = null;
		clearAttachments();
	}

	protected void clearAttachments() {
		// Each attachment's file is deleted from disk before the list is dropped, so files handed
		// in through setAttachments are used up by one addIssue call.
		if (attachments != null) {
			for (int i = 0; i < attachments.size(); i++) {
				IssueTrackingAttachment attachment = (IssueTrackingAttachment) attachments
						.get(i);
				File f = new File(attachment.getFullPath());
				if (f.exists()) {
					// The boolean result of delete is ignored, and the list is dropped either way.
					f.delete();
				}
			}

		}
		attachments = null;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List getAttachments() {
		return attachments;
	}

	public void setAttachments(List attachments) {
		this.attachments = attachments;
	}

	public boolean isAddDataAsAttachments() {
		return addDataAsAttachments;
	}

	public void setAddDataAsAttachments(boolean addDataAsAttachments) {
		this.addDataAsAttachments = addDataAsAttachments;
	}

	public String getAddDataAsAttachmentsMessage() {
		return addDataAsAttachmentsMessage;
	}

	public boolean isAtachmentsEnabled() {
		return atachmentsEnabled;
	}

	public void setAtachmentsEnabled(boolean atachmentsEnabled) {
		this.atachmentsEnabled = atachmentsEnabled;
	}

	public boolean isAddDataToDescription() {
		return addDataToDescription;
	}

	public void setAddDataToDescription(boolean addDataToDescription) {
		this.addDataToDescription = addDataToDescription;
	}

	public String getAddDataToDescriptionMessage() {
		return addDataToDescriptionMessage;
	}

	public boolean isDescriptionDataEnabled() {
		return descriptionDataEnabled;
	}

	public void setDescriptionDataEnabled(boolean descriptionDataEnabled) {
		this.descriptionDataEnabled = descriptionDataEnabled;
	}

	public String getDescriptionTemplate() {
		return descriptionTemplate;
	}

	public void setDescriptionTemplate(String descriptionTemplate) {
		this.descriptionTemplate = descriptionTemplate;
	}

}
