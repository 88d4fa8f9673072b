/*
 * Gathers AccountInfo objects into a map keyed by each account's id and renders the whole set as
 * one "Accounts" XML element or as a line-broken text list. The map is a raw HashMap, and getAsXml
 * casts its keys to String and its values to AccountInfo, so a map passed to the second
 * constructor must hold those types. Iteration follows HashMap order, so the order of children and
 * lines is not fixed.
 */
package zalmerio.support.basic;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class AccountsInfoResultData implements SupportResultData {
	public static final String ACCOUNTS_DATA_TAG = "Accounts";
	
	private static final long serialVersionUID = 6934374374482438132L;

	/**
	 * Maps account id to AccountInfo. It is null only if null was passed to the constructor, and
	 * then every render method returns null.
	 */
	HashMap accountsData;
	
	public AccountsInfoResultData() {
		super();
		accountsData = new HashMap();
	}

	/**
	 * Keeps the caller's map reference itself, so later changes made through either side are seen
	 * by both.
	 */
	public AccountsInfoResultData(HashMap accountsData) {
		super();
		this.accountsData = accountsData;
	}
	
	public void addAccountInfo(AccountInfo info) {
		// The id is the key, so adding a second account with the same id replaces the first.
		accountsData.put(info.getId(), info);
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.support.SupportResultData#getAsXml(org.w3c.dom.Document)
	 */
	@Override
	public Element getAsXml(Document doc) {
		// A null map gives null rather than an element, while an empty map gives an empty Accounts
		// element.
		if (accountsData == null)
			return null;
		Element elem = doc.createElement(ACCOUNTS_DATA_TAG);
		for (Iterator it = accountsData.keySet().iterator(); it.hasNext(); ) {
			String id = (String)it.next();
			AccountInfo info = (AccountInfo)accountsData.get(id);
			Element e = info.getAsXml(doc);
			// A child element that comes back null is skipped instead of being appended.
			if (e != null)
				elem.appendChild(e);
		}
		return elem; 
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Delegates to HashMap.toString, which calls each AccountInfo.toString, e.g. "{a1=id: a1,
		// name: main, ...}".
		if (accountsData == null)
			return null;
		return accountsData.toString();
	}

	/* (non-Javadoc)
	 * @see zalmerio.support.SupportResultData#toHtml()
	 */
	@Override
	public String toHtml() {
		if (accountsData == null)
			return null;
		StringBuffer sb = new StringBuffer();
		sb.append("Accounts:");
		for (Iterator it = accountsData.values().iterator(); it.hasNext(); ) {
			AccountInfo info = (AccountInfo)it.next();
			// The buffer already holds "Accounts:", so this check is true on every pass and every
			// account, including the first, is preceded by "<br>": "Accounts:<br>id: a1, ...".
			if (sb.length() > 0)
				sb.append("<br>");
			sb.append(info.toString());
		}
		return sb.toString();
	}
}
