/*
 * Answers a support query about accounts by looking each requested name and id up in the address
 * book, optionally verifying the found ones through their media, and returning one account-info
 * entry per name and per id plus a health state. setConfiguration fills the default name set, id
 * set and verify flag from XML attributes. A query's own objects override those defaults. After
 * processing, the names, ids and flag actually used are written back as comma-joined query
 * properties, and updateSupportData publishes the configured defaults as query data.
 */
package zalmerio.eye.support.handlers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Element;

import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.basic.AccountInfo;
import zalmerio.support.basic.AccountsInfoResultData;

public class AccountsInfoHandler extends SupportQueryHandler {
	
	public static final String ACCOUNT_NAMES_ATT     = "accountNames";
	public static final String ACCOUNT_IDS_ATT       = "accountIds";
	public static final String ACCOUNTS_SEP          = ",";
	public static final String VERIFY_ACCOUNTS_ATT   = "doVerify";
	
	/**
	 * Default sets used when the query supplies none; being sets, a name or id listed twice in the
	 * configuration is looked up once.
	 */
	protected HashSet accountNames = new HashSet();
	protected HashSet accountIds = new HashSet();
	protected boolean verifyAccounts = false;
	
	@Override
	protected void processSupportQuery(SupportQuery query) {
		double missingAccounts = 0;
		double unverifiedAccounts = 0;
		// Only a null query object falls back to the default; an empty set from the query is used
		// as is and reports nothing.
		HashSet accNames = (HashSet) query.getQueryObject(ACCOUNT_NAMES_ATT);
		if (accNames == null) {
			accNames = accountNames;
		}
		HashSet accIds = (HashSet) query.getQueryObject(ACCOUNT_IDS_ATT);
		if (accIds == null) {
			accIds = accountIds;
		}
		
		boolean doVerify = verifyAccounts;
		String verifyStr = (String) query.getQueryObject(VERIFY_ACCOUNTS_ATT);
		// A missing or empty string keeps the configured flag; any other value but exactly "true"
		// turns verification off, so "TRUE" or "yes" both give false.
		if (verifyStr != null && verifyStr.length() > 0) {
			doVerify = verifyStr.equals("true");
		}
		
		AddressBook addressBook = AddressBook.getInstance();
		Iterator it = accNames.iterator();
		MediaManager mediaMgr = MediaManager.newInstace();
		// Set back to false for each account, so an account that is not verified never reports the
		// result of the previous one.
		boolean verificationOk = false;
		AccountsInfoResultData accountsData = new AccountsInfoResultData();
		while (it.hasNext()) {
			String name = (String) it.next();
			verificationOk = false;
			Account acc = addressBook.getAccountByName(name);
			if (acc == null) {
				// report Missing
				AccountInfo accInfo = new AccountInfo("NA", name, null, "NA", doVerify, verificationOk, false);
				accountsData.addAccountInfo(accInfo);
				
				missingAccounts += 1;
				continue;
			}
			// Gated on the per-query doVerify, which falls back to the configured verifyAccounts.
			if (doVerify && acc.isVerifiable()) {
				// do verification
				Media med = mediaMgr.getMediaByAccount(acc);
				// Only AbstractMedia has its logging turned off before verify; other Media types
				// are verified unchanged.
				if (med instanceof AbstractMedia) {
					((AbstractMedia)med).setLogEnabled(false);
				}
				verificationOk = med.verify(acc);
				if (!verificationOk) {
					unverifiedAccounts += 1;
				}
			}
			AccountInfo accInfo = new AccountInfo(acc.getId(), acc.getAccountName(), acc.getDescription(), acc.getType(), doVerify, verificationOk, true);
			accountsData.addAccountInfo(accInfo);
		}
		
		// Ids go through the same steps as names, so an account requested both by name and by id
		// appears twice and, if absent, counts as missing twice.
		it = accIds.iterator();
		while (it.hasNext()) {
			String id = (String) it.next();
			verificationOk = false;
			Account acc = addressBook.getAccountById(id);
			if (acc == null) {
				// report Missing
				AccountInfo accInfo = new AccountInfo(id, "NA", null, "NA", doVerify, verificationOk, false);
				accountsData.addAccountInfo(accInfo);
				
				missingAccounts += 1;
				continue;
			}
			if (doVerify && acc.isVerifiable()) {
				// do verification
				Media med = mediaMgr.getMediaByAccount(acc);
				if (med instanceof AbstractMedia) {
					((AbstractMedia)med).setLogEnabled(false);
				}
				verificationOk = med.verify(acc);
				if (!verificationOk) {
					unverifiedAccounts += 1;
				}
			}
			AccountInfo accInfo = new AccountInfo(acc.getId(), acc.getAccountName(), acc.getDescription(), acc.getType(), doVerify, verificationOk, true);
			accountsData.addAccountInfo(accInfo);
		}
		
		// Health is 10 when anything failed, else 0; e.g. verifying with 0 missing and 2 failed
		// verifications gives 0 + 2 > 0, so 10.
		double healthState = (doVerify? missingAccounts + unverifiedAccounts : missingAccounts ) > 0 ? 10 : 0;
		
		queryResult.setHealthState((int) healthState);

		queryResult.setData(accountsData);
		
		// Uses the effective sets, so a query that relied on the defaults reports the configured
		// names and ids.
		createQueryData(accNames, accIds, doVerify);
		
	}
	
	/**
	 * Joins each set with commas in the set's iteration order, which HashSet does not fix:
	 * {"a","b"} may give "a,b" or "b,a". An empty or null set adds no property, but the verify
	 * flag is always added as "true" or "false".
	 */
	protected void createQueryData(HashSet accountNames, HashSet accountIds, boolean verifyAccounts) {
		String s = "";
		if (accountNames != null) {
			for (Iterator it = accountNames.iterator(); it.hasNext(); ) {
				String name = (String) it.next();
				if (s.length() > 0) {
					s += ACCOUNTS_SEP;
				}
				s += name;
			}
		}

		if (s.length() > 0) {
			queryResult.addQueryProperty(ACCOUNT_NAMES_ATT, s);
		}
		
		s = "";
		if (accountIds != null) {
			for (Iterator it = accountIds.iterator(); it.hasNext(); ) {
				String id = (String) it.next();
				if (s.length() > 0) {
					s += ACCOUNTS_SEP;
				}
				s += id;
			}
		}

		if (s.length() > 0) {
			queryResult.addQueryProperty(ACCOUNT_IDS_ATT, s);
		}
		
		queryResult.addQueryProperty(VERIFY_ACCOUNTS_ATT, String.valueOf(verifyAccounts));
	}

	@Override
	public void setConfiguration(Element elem) {
		// Values are added to the existing sets, never cleared, so configuring twice accumulates;
		// split does not trim, so "a, b" stores " b". A missing doVerify attribute means false.
		super.setConfiguration(elem);
		String value = XMLUtil.getAttribute(elem, ACCOUNT_NAMES_ATT, null);
		if (value != null) {
			String[] names = value.split(ACCOUNTS_SEP);
			for (int i = 0; i < names.length; i++) {
				accountNames.add(names[i]);
			}
		}
		value = XMLUtil.getAttribute(elem, ACCOUNT_IDS_ATT, null);
		if (value != null) {
			String[] ids = value.split(ACCOUNTS_SEP);
			for (int i = 0; i < ids.length; i++) {
				accountIds.add(ids[i]);
			}
		}
		verifyAccounts = XMLUtil.getAttribute(elem, VERIFY_ACCOUNTS_ATT, false);
	}

	@Override
	protected void updateSupportData() {
		HashMap queryData = new HashMap();
		queryData.put(ACCOUNT_NAMES_ATT, accountNames);
		queryData.put(ACCOUNT_IDS_ATT, accountIds);
		queryData.put(VERIFY_ACCOUNTS_ATT, verifyAccounts? "true" : "false");
		
		supportQuery.setQueryData(queryData);
	}
	

}
