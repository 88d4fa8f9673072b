/*
 * Loads brain configuration from a database. setConfiguration reads Account elements to pick the
 * master and online accounts, creates one DB builder per section and registers the section
 * builders in the shared repository. loadConfiguration then connects with the master account and
 * has each builder read its section over that one connection. Afterwards every transaction
 * paradigm that is not a sub-transaction is optimized in the repository. isConfigurationChanged
 * polls the transaction, routine and edge builders. reset restores HSQLDB server properties,
 * installs a fresh account and resets the builders' counters.
 */
package zalmerio.logic.brain.admin.db;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.BrainConfigurationBuilder;
import zalmerio.logic.brain.admin.db.actions.DBActionsBuilder;
import zalmerio.logic.brain.admin.db.edge.DBEdgesParadigmBuilder;
import zalmerio.logic.brain.admin.db.filters.DBDataFiltersBuilder;
import zalmerio.logic.brain.admin.db.functions.DBFunctionsBuilder;
import zalmerio.logic.brain.admin.db.general.DBGeneralBuilder;
import zalmerio.logic.brain.admin.db.routine.DBRoutinesParadigmBuilder;
import zalmerio.logic.brain.admin.db.rules.DBRulesBuilder;
import zalmerio.logic.brain.admin.db.transaction.DBTransactionsParadigmBuilder;
import zalmerio.logic.brain.configRepository.BrainDataFilterConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainEdgeConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainRoutineConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainTransactionConfigBuilder;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class DBBrainConfigurationBuilder extends BrainConfigurationBuilder {
	/**
	 * Master account, taken from the Account element whose datatype is masterDb; every connection
	 * this class opens uses it.
	 */
	protected DBAccount account;
	/**
	 * Account from the onlineDb element; this class only stores it here and in the repository and
	 * never connects with it.
	 */
	protected DBAccount dataOnlineAccount;
	/**
	 * All section builders stay null until setConfiguration runs; the load loop and resetCounters
	 * skip null ones.
	 */
	protected DBRoutinesParadigmBuilder routinesParadigmBuilder;
	protected DBTransactionsParadigmBuilder transactionsParadigmBuilder;
	protected DBEdgesParadigmBuilder edgesBuilder;
	protected DBFunctionsBuilder functionsBuilder;
	protected DBGeneralBuilder generalBuilder;
	protected DBRulesBuilder rulesBuilder;
	protected DBActionsBuilder actionsBuilder;
	protected DBDataFiltersBuilder dataFiltersBuilder;
	
	@Override
	public void loadConfiguration() {
		// Loads with no atomic configuration manager; only the data filter builder receives that
		// argument.
		loadConfiguration(null);
	}

	@Override
	public void loadConfiguration(AtomicConfigurationManager atomicConfigManager) {
		// If the first connect fails, the accounts are refreshed from the AddressBook and one more
		// attempt is made. If that also fails, the method returns without loading any section.
		DBMedia db = new DBMedia();
		if (!db.connect(account)) {
			reloadAccount();
			if (!db.connect(account)) {
				return;
			}
		}
		// Sections load one after another over the same connection, general first and data filters
		// last.
		if (generalBuilder != null) {
			generalBuilder.loadConfiguration(db);
		}
		if (actionsBuilder != null) {
			actionsBuilder.loadConfiguration(db);
		}
		if (rulesBuilder != null) {
			rulesBuilder.loadConfiguration(db);
		}
		if (transactionsParadigmBuilder != null) {
			transactionsParadigmBuilder.loadConfiguration(db);
		}
		if (routinesParadigmBuilder != null) {
			routinesParadigmBuilder.loadConfiguration(db);
		}
		if (functionsBuilder != null) {
			functionsBuilder.loadConfiguration(db);
		}
		if (edgesBuilder != null) {
			edgesBuilder.loadConfiguration(db);
		}
		if (dataFiltersBuilder != null) {
			dataFiltersBuilder.loadConfiguration(db, atomicConfigManager);
		}
		// The connection is closed before the optimization pass, which receives no connection.
		db.close();
		//optimizing transactions
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		Collection col = rep.getTransactionsParadigms();
		Iterator iter = col.iterator();
		while(iter.hasNext()){
			TransactionParadigm tran = (TransactionParadigm)iter.next();
			// Only top-level paradigms are passed to optimizeTransactionParadigm; sub-transactions
			// are skipped.
			if(!tran.isSubTransaction()){
				rep.optimizeTransactionParadigm(tran);
			}
		}
	}

	@Override
	public void saveConfiguration() {
	}

	@Override
	public void setConfiguration(Element elem){
		// Each Account child is looked up by its id in the AddressBook when it has one. Otherwise
		// it is built from the element's own attributes.
		List list = XMLUtil.getChildsElementsByTagName(elem,"Account");
		DBAccount dba = null;
		for(int i=0;i<list.size();i++){
			Element accountElem = (Element)list.get(i);
			// Cleared each pass so an account from the previous element is never reused.
			dba = null;
			if(accountElem!=null){
				if(accountElem.hasAttribute("id")){
					dba = (DBAccount)AddressBook.getInstance().getAccountById(accountElem.getAttribute("id"));
				}
				if(dba==null){
					dba = new DBAccount();
					dba.setConfiguration(accountElem);	
				}
				// Only masterDb and onlineDb are kept. Any other value, or a missing attribute
				// (which yields an empty string), leaves the account unused. A later element of
				// the same datatype replaces an earlier one.
				String type = accountElem.getAttribute("datatype");
				if(type.equals("masterDb")){
					account = dba;
					BrainConfigurationRepository.getRepository().setDbDataAccount(dba);
				}else if(type.equals("onlineDb")){
					dataOnlineAccount = dba;
					BrainConfigurationRepository.getRepository().setDbOnlineAccount(dba);
				}
				
			}
		}
		// Builders are recreated on every call, replacing any built before, and are then handed to
		// the repository by updateConfigRepository.
		generalBuilder = new DBGeneralBuilder();
		actionsBuilder = new DBActionsBuilder();
		rulesBuilder = new DBRulesBuilder();
		transactionsParadigmBuilder = new DBTransactionsParadigmBuilder();
		routinesParadigmBuilder = new DBRoutinesParadigmBuilder();
		functionsBuilder = new DBFunctionsBuilder();
		edgesBuilder = new DBEdgesParadigmBuilder();
		dataFiltersBuilder = new DBDataFiltersBuilder();
		updateConfigRepository();
	}
	/**
	 * Replaces each account with the AddressBook's current entry for the same id, so the retry in
	 * loadConfiguration uses that entry. An account without an id, or with no matching entry, is
	 * kept as it is.
	 */
	protected void reloadAccount(){
		DBAccount dba = null;
		if(account!=null && account.getId()!=null){
			dba = (DBAccount)AddressBook.getInstance().getAccountById(account.getId());
			if(dba!=null){
				account = dba;
				BrainConfigurationRepository.getRepository().setDbDataAccount(dba);
			}
		}
		if(dataOnlineAccount!=null && dataOnlineAccount.getId()!=null){
			dba = (DBAccount)AddressBook.getInstance().getAccountById(dataOnlineAccount.getId());
			if(dba!=null){
				dataOnlineAccount = dba;
				BrainConfigurationRepository.getRepository().setDbOnlineAccount(dba);
			}
		}
	}
	public Element getConfiguration(Document doc) {
		return null;
	}

	@Override
	public BrainEdgeConfigBuilder getEdgesBuilder() {
		return edgesBuilder;
	}

	@Override
	public BrainRoutineConfigBuilder getRoutinesBuilder() {
		return routinesParadigmBuilder;
	}

	@Override
	public BrainTransactionConfigBuilder getTransactionsBuilder() {
		return transactionsParadigmBuilder;
	}

	@Override
	public BrainDataFilterConfigBuilder getDataFiltersBuilder() {
		return dataFiltersBuilder;
	}

	@Override
	public boolean isConfigurationChanged() {
		// Returns false when the master account cannot connect. Because of the short-circuiting
		// ||, once one builder reports a change the remaining builders are not queried.
		DBMedia db = new DBMedia();
		if (!db.connect(account)) {
			return false;
		}
		boolean result = transactionsParadigmBuilder.isConfigurationChanged(db);
		result = result||routinesParadigmBuilder.isConfigurationChanged(db);
		result = result||edgesBuilder.isConfigurationChanged(db);
		db.close();
		return result;
	}

	@Override
	public boolean reset() {
		// resetDb runs first, while account still holds the loaded database type. Then account
		// becomes a blank one with id xpologicDB, which reloadAccount can later look up in the
		// AddressBook.
		boolean result = resetDb();
		account = new DBAccount();
		account.setId("xpologicDB");
		resetCounters();
		return result;
	}
	public boolean resetDb(){
		// Only HSQLDB accounts are affected. server.properties is overwritten from
		// server.properties.orig when that file exists, and the transaction builder's logic key is
		// reset. A failed copy is logged, and the method still returns true.
		if(account!=null && account.getDatabaseType()!=null && account.getDatabaseType().equals("hsqldb")){
			File f;
			try {
				f = new File(Configuration.ZALMERIO_ROOT_PATH+"hsqldb/server.properties.orig");
				if(f.exists()){
					FileUtil.copy(f.getAbsolutePath(), Configuration.ZALMERIO_ROOT_PATH+"hsqldb/server.properties",true);
				}
			} catch (Exception e) {
				log.error("failed to copy file "+Configuration.ZALMERIO_ROOT_PATH+"hsqldb/server.properties",e);
			} 
			transactionsParadigmBuilder.resetLogicKey();
		}
		return true;
	}
	/**
	 * Calls resetCounter on each section builder that has been created.
	 */
	private void resetCounters(){
		if (generalBuilder != null) {
			generalBuilder.resetCounter();
		}
		if (actionsBuilder != null) {
			actionsBuilder.resetCounter();
		}
		if (rulesBuilder != null) {
			rulesBuilder.resetCounter();
		}
		if (transactionsParadigmBuilder != null) {
			transactionsParadigmBuilder.resetCounter();
		}
		if (routinesParadigmBuilder != null) {
			routinesParadigmBuilder.resetCounter();
		}
		if (functionsBuilder != null) {
			functionsBuilder.resetCounter();
		}
		if (edgesBuilder != null) {
			edgesBuilder.resetCounter();
		}
		if (dataFiltersBuilder != null) {
			dataFiltersBuilder.resetCounter();
		}
	}
}
