/*
 * Keeps a reference to a listener account by id, together with a type, version, template id,
 * suspended flag and optional scheduled operation, and maps these to and from a
 * ListenerAccountInfo XML element. setConfiguration reads the attributes and an optional
 * ScheduleOp child, and getConfiguration writes them back under the same attribute names. The
 * referenced account is looked up in the AddressBook singleton on every call rather than held, so
 * getListenerAccount, getSummary and getName follow whatever the address book holds at that
 * moment. updateFromListenerAccount fills the fields from an account, using the account id for
 * both id and listenerAccountId.
 */
package zalmerio.eye.media.listeners;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.XMLUtil;

public class ListenerAccountInfo {

	public static final String LISTENER_ACCOUNT_INFO_TAG = "ListenerAccountInfo";
	
	public static final String ID_ATT = "id";
	public static final String TYPE_ATT = "type";
	public static final String LISTENER_ACCOUNT_ID_ATT = "listenerAccountId";
	public static final String VERSION_ATT = "version";
	public static final String ATT_TEMPLATE_ID = "templateId";
	
	protected String id;
	protected String type;
	protected String listenerAccountId;
	protected int version = 0;
	protected XpoScheduledOperation schedOp;
	/**
	 * Neither XML method reads or writes this flag, so it is kept only in memory.
	 */
	protected boolean suspended = false;
	protected String templateId;
	
	public void setConfiguration(Element elem){
		id = XMLUtil.getAttribute(elem, ID_ATT, null);
		type = XMLUtil.getAttribute(elem, TYPE_ATT, null);
		// A missing attribute gives an empty string rather than null, so getConfiguration later
		// writes listenerAccountId back as an empty attribute.
		this.listenerAccountId = XMLUtil.getAttribute(elem, LISTENER_ACCOUNT_ID_ATT, "");
		// A missing version attribute yields 1 here, although a freshly built object starts at 0.
		this.version = XMLUtil.getAttribute(elem, VERSION_ATT, 1);
		this.templateId = XMLUtil.getAttribute(elem, ATT_TEMPLATE_ID, null);
		
		// When there is no ScheduleOp child, schedOp is left as it was rather than cleared.
		Element jobElem = XMLUtil.getFirstElementByTagName(elem, "ScheduleOp");
		if (jobElem != null){
			schedOp = new XpoScheduledOperation();
			schedOp.setConfiguration(jobElem);
			schedOp.setExternal(true);
			
			// This lookup uses the listenerAccountId read above, so the attribute reads must come
			// first.
			ListenerAccount account = getListenerAccount();
			// if it's set up on multi processor, tag it
			if (account != null){
				String processingNode = account.getProcessingNode();
				// A processing node made only of whitespace does not mark the operation as
				// multi-processor.
				if ((processingNode != null) && (processingNode.trim().length() > 0)){
					schedOp.setMultiProcessor(true);
				}
			}
		}
	}
	
	public Element getConfiguration(Document doc){
		Element listenerAccountInfoElem = doc.createElement(LISTENER_ACCOUNT_INFO_TAG);
		
		if (id != null){
			listenerAccountInfoElem.setAttribute(ID_ATT, id);
		}
		
		if (type != null){
			listenerAccountInfoElem.setAttribute(TYPE_ATT, type);
		}

		if (listenerAccountId != null){
			listenerAccountInfoElem.setAttribute(LISTENER_ACCOUNT_ID_ATT, listenerAccountId);
		}
		
		// include templateId, if any
		if ((this.getTemplateId() != null) && (this.getTemplateId().length() > 0)){
			listenerAccountInfoElem.setAttribute(ATT_TEMPLATE_ID, this.getTemplateId());
		}
		
		// Version is written every time, even when it is 0.
		listenerAccountInfoElem.setAttribute(VERSION_ATT, String.valueOf(version));
		
		if (schedOp != null){
			Element e = schedOp.getConfiguration(doc);
			if (e != null){
				listenerAccountInfoElem.appendChild(e);
			}
		}
		
		return listenerAccountInfoElem;
	}
	
	/**
	 * Returns null when the id is null, when the address book has no such account, or when the
	 * account found is not a ListenerAccount.
	 */
	public ListenerAccount getListenerAccount(){
		if (listenerAccountId != null){
			Account listenerAccount = AddressBook.getInstance().getAccountById(listenerAccountId);
			if (listenerAccount instanceof ListenerAccount){
				return (ListenerAccount)listenerAccount;			
			}
		}
		return null;
	}

	public void updateFromListenerAccount(ListenerAccount listenerAccount){
		setId(listenerAccount.getId());
		setType(listenerAccount.getType());
		setVersion(listenerAccount.getVersion());
		setListenerAccountId(listenerAccount.getId());		
	}
	
	public void updateFromExtraData(HashMap extraData) {		
	}
	
	// UI methods	
	public String getSummary(){		
		ListenerAccount listenerAccount = this.getListenerAccount();
		if (listenerAccount != null){
			return listenerAccount.getSummary();
		}
		else{
			return "N/A";
		}		
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	// get the name from the original listener account
	public String getName(){
		if (listenerAccountId != null){
			// Unlike getListenerAccount, any Account type can supply the name here.
			Account listenerAccount = AddressBook.getInstance().getAccountById(listenerAccountId);
			if (listenerAccount != null){
				return listenerAccount.getAccountName();
			}
		}
		return "N/A";
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getListenerAccountId() {
		return listenerAccountId;
	}
	public void setListenerAccountId(String listenerAccountId) {
		this.listenerAccountId = listenerAccountId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public XpoScheduledOperation getSchedOp() {
		return schedOp;
	}

	public void setSchedOp(XpoScheduledOperation schedOp) {
		this.schedOp = schedOp;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}	
	
}
