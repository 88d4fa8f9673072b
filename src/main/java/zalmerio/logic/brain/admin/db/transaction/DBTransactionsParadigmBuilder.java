/*
 * Loads transaction paradigms from the database and writes them back, with their rules, alert
 * actions, member permissions, data filters and info properties, using SQL statements looked up by
 * name from SQLManager. Reading is incremental: the inherited counter holds the highest update
 * counter seen, createTransactionsParadigm fetches rows relative to it and raises it, and save,
 * update and delete increment it before writing. loadConfiguration merges what was read into the
 * shared BrainConfigurationRepository, and addRules and addActions resolve ids against that
 * repository, so rules and actions must already be loaded there. The inner TransactionsValidator
 * keeps a running sum of paradigm update times in a serialized key file, adjusted on every save
 * and delete.
 */
package zalmerio.logic.brain.admin.db.transaction;

import com.websina.util.ByteHex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.alert.TransactionAlertsPolicyInfo;
import zalmerio.logic.alert.TransactionsAlertManager;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.DBConfigurationBuilder;
import zalmerio.logic.brain.admin.db.actions.DBActionsBuilder;
import zalmerio.logic.brain.admin.db.rules.DBRulesBuilder;
import zalmerio.logic.brain.configRepository.BrainTransactionConfigBuilder;
import zalmerio.logic.exe.OnlineEngineControl;
import zalmerio.logic.filters.DataFilterManager;
import zalmerio.logic.rules.AbstractRule;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionParadigmInfo;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.util.LogicDBUtil;

/**
 * Fields and helpers that are used here but not declared here (counter, log, getMedia,
 * isConfigurationChanged) come from DBConfigurationBuilder, and they are shared by every method
 * below.
 */
public class DBTransactionsParadigmBuilder extends DBConfigurationBuilder implements BrainTransactionConfigBuilder, Serializable
{
	private static final long serialVersionUID = -6906585867620683168L;
	
	/**
	 * Module name for SQLManager lookups; every statement key in this class is resolved under this
	 * module for the given DBMedia.
	 */
	protected static final String TRANSACTION_PARADIGM_SQL_MODULE = "transactionParadigm"; 
	
	/**
	 * Location of the serialized LogicKey that TransactionsValidator reads on construction and
	 * rewrites after each key change.
	 */
	private static final String LOGIC_KEY_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/logic/logic.key";
	
	
	/**
	 * Built along with the builder, and its constructor reads the key file or creates it, so
	 * creating a builder touches the file system.
	 */
	private TransactionsValidator transValidator = new TransactionsValidator();
	
	
	
	/**
	 * Merges freshly read paradigms into the repository by id, in four cases: new and not in state
	 * 1, it is added, registered as a vertex and announced as created; new and in state 1, it is
	 * ignored; known and not in state 1, the existing object is overwritten in place; known and in
	 * state 1, only the state is copied and the deletion event fires. State 1 is the value
	 * deleteTransactionParadigm writes.
	 */
	public void loadConfiguration(DBMedia db) {
		TransactionParadigm[] transactions = createTransactionsParadigm(db);
		
		if (transactions != null) {
			
			BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
			
			for (int i = 0; i < transactions.length; i++) {
				TransactionParadigm oldParadigm=repository.getTransactionParadigmById(transactions[i].getId());
				if (oldParadigm == null) {
					if (transactions[i].getSystemState() != 1) {
						repository.addTransactionParadigm(transactions[i]);
						repository.addVertex(transactions[i]);
						
						transactions[i].fireParadigmCreated( ); // transaction is created
					}	
				} else if (transactions[i].getSystemState() != 1) {
					oldParadigm.set(transactions[i]); // transaction is updated
				} else {
					oldParadigm.setSystemState(transactions[i].getSystemState());
		        	
		            oldParadigm.fireParadigmDeleted( ); // transaction is deleted
				} 
			}
		}
		
	}

	
	/**
	 * Intentionally does nothing; writes go through save, createTransactionParadigm and the update
	 * and delete methods.
	 */
	public void saveConfiguration(DBMedia db) {
		
	}

	public TransactionParadigm[] createTransactionsParadigm(DBMedia db)
	{
		return createTransactionsParadigm( db, null );
	}
	
	/**
	 * Chooses the plain or session-filtered query, both bound with the current counter, and reads
	 * columns by position: 1 id, 2 name, 3 description, 4 system state, 5 update counter, 7
	 * application atomic id, 8 its data index, 9 transaction type. The result set is then enriched
	 * row by row through the add methods.
	 */
	public TransactionParadigm[] createTransactionsParadigm(DBMedia db, String sessionId)
	{
		boolean more = true;
		ArrayList list = new ArrayList();
		
		TransactionParadigm paradigm = null;
		
		// Kept because the loop below raises counter, and the error log should report the value
		// the query was run with.
		int oldCounter = counter; 
		
		// Called only for its effect; the returned value is not used.
		SiteManagment.getInstance().getZalmerioManagment(); 
		int maxTransactions = 0;
		
		int numLiveTransactions = 0;
		
		try
		{
			ResultSet rs;
			if (sessionId == null)
			{
				PreparedStatement pStatement = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"createTransactionsParadigm"));
				pStatement.setLong(1, counter);
				rs = pStatement.executeQuery();
			} else {
				PreparedStatement pStatement = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"createTransactionsParadigmForSession"));
				pStatement.setLong(1, counter);
				pStatement.setString(2, sessionId);
				rs = pStatement.executeQuery();
				
			}

			while (more = rs.next())
			{
				int id = rs.getInt(1);
				
				int newCounter = rs.getInt( 5 );
				// Raises counter to the highest value seen, so the next call binds a larger first
				// parameter; it never goes down here.
				if (newCounter > counter ) counter = newCounter;
				
				paradigm = new TransactionParadigm();
				paradigm.setId(String.valueOf(id));
				paradigm.setName(rs.getString( 2 ));
				String desc = rs.getString( 3 );
				// A null description is stored as an empty string, so callers never see null from
				// getDescription on loaded paradigms.
				if (desc == null)
					desc = "";
				paradigm.setDescription( desc );
				paradigm.setSystemState( rs.getInt( 4 ) );
				int atomicId = rs.getInt( 7 );
				// A stored id of 0 or less means no application name; the atomic fields are then
				// left unset, which createNewTransaction and updateTransaction write back as 0 and
				// 0.
				if (atomicId > 0)
				{
					paradigm.setApplicationNameAtomicId(String.valueOf(atomicId));
					paradigm.setApplicationNameAtomicDataIndex( rs.getInt( 8 ) );
				}
				if (paradigm.getSystemState() != 1)
					numLiveTransactions++;
				
				paradigm.setTransactionType(rs.getInt( 9 ));
				
				if (numLiveTransactions <= maxTransactions)
					list.add( paradigm ); 
					// loading before reaching the limit of transactions
					// if the limit is reached, all other transactions are ignored
				
			}

			rs.close();
			
		} catch (Exception e)
		{
			// Any failure while reading is logged and the paradigms read before it are still
			// enriched and returned.
			log.error("Failed to create transactions paradigm with counter " + oldCounter, e);
		}
		
		TransactionParadigm result[] = (TransactionParadigm[])list.toArray(new TransactionParadigm[list.size()]);
		// Each aspect is fetched with its own query per paradigm, so n paradigms cost about 5n
		// extra queries; status types and adapters are fixed and need none.
		for (int i = 0; i < result.length; i++)
		{
			addStatusTypes(db, result[i]);
			addStatusAdapters(db, result[i]);
			addRules(db, result[i]);
			addActions(db, result[i]);
			addPermissions(db, result[i]);
			addDataFilters(db, result[i]);
			addTransactionInfo(db, result[i]);
		}
		
		return result;
	}

	/**
	 * Status types are not stored in the database; every paradigm gets the same one-element set,
	 * and db is not used.
	 */
	protected void addStatusTypes(DBMedia db, TransactionParadigm paradigm)
	{
		Set types = new HashSet();
		
		// hard coded !!!
		types.add("Topology");
		
		paradigm.setStatusTypes(types);
		
	}

	/**
	 * Adapter types are likewise fixed: the same three entries, in this order, for every paradigm.
	 */
	protected void addStatusAdapters(DBMedia db, TransactionParadigm paradigm)
	{
		String[] adapters = new String[3];
		
		// hard coded !!!
		adapters[0] = "TOPOLOGY";
		adapters[1] = "TIME";
		adapters[2] = "DATA";
		
		paradigm.setStatusAdaptersTypes(adapters);
		
	}
	
	/**
	 * Links rule ids to the paradigm by looking each one up in the repository; ids with no rule
	 * there are skipped silently. The paradigm always gets a collection, empty if the query fails
	 * or finds nothing.
	 */
	protected void addRules(DBMedia db, TransactionParadigm paradigm)
	{
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		
		// build rules
		ArrayList list = new ArrayList();
		
		try
		{
			PreparedStatement stat;
			boolean more = true;
			stat = db.getConnection().prepareStatement(  SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"addTransactionParadigmRules") );
			// Paradigm ids are numeric strings here (from String.valueOf(int) or getLastId), so
			// parseInt is expected to succeed.
			stat.setInt(1,Integer.parseInt(paradigm.getId()));
			
			ResultSet rs = stat.executeQuery();
			while( more = rs.next() )
			{
				int ruleId = rs.getInt( 1 );
				TransactionRule rule = (TransactionRule)rep.getRule(String.valueOf(ruleId));
				if (rule != null)
					list.add(rule);
			}
			rs.close();
			stat.close();

		}
		catch( Exception e )
		{
			log.error("Failed to add rules for transaction "+paradigm,e);
		}

		// set rules to paradigm
		TransactionRuleCollection col = new TransactionRuleCollection();
		TransactionRule[] rules = (TransactionRule[])list.toArray(new TransactionRule[list.size()]);
		col.setRules(rules);
		
		paradigm.setRules(col);
	}
	
	protected void addActions(DBMedia db, TransactionParadigm paradigm)
	{
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		
		// build actions
		HashMap map = new HashMap();
		
		try
		{
			PreparedStatement stat;
			boolean more = true;
			stat = db.getConnection().prepareStatement(  SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"addTransactionParadigmActions") );
			stat.setInt(1,Integer.parseInt(paradigm.getId()));
			
			ResultSet rs = stat.executeQuery();
			while( more = rs.next() )
			{
				String actionId = String.valueOf( rs.getInt( 1 ) );
				AlertAction action = rep.getAlertAction(actionId);
				// An action row whose id has no AlertAction in the repository is dropped, so the
				// repository must already hold loaded actions.
				if (action == null) continue; // skip actions that are not in the repository
				
				int eventType = rs.getInt( 3 );
				int statusFrom = rs.getInt( 4 );
				int statusTo = rs.getInt( 5 );
				// Groups actions by event type and status change, e.g. event 2 from status 0 to 3
				// gives key "2_0_3"; updateTransactionActions splits this key back on "_" into the
				// three bound values.
				String key = eventType + "_" + statusFrom + "_" + statusTo;
				
				ArrayList list = (ArrayList)map.get(key);
				if (list == null)
				{
					list = new ArrayList();
					map.put(key,list);
				}
				list.add(action);				
			}
			rs.close();
			stat.close();

		}
		catch( Exception e )
		{
			log.error("Failed to add actions for transaction "+paradigm,e);
		}

		// Converts each grouped list into an array, so the paradigm's map holds String keys to
		// AlertAction[] values.
		HashMap resultMap = new HashMap();
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext())
		{
			String key = (String)iter.next();
			ArrayList list = (ArrayList)map.get(key);
			
			AlertAction[] actions = (AlertAction[])list.toArray(new AlertAction[list.size()]);
			resultMap.put(key,actions);
		}
		
		// set actions to paradigm
		paradigm.setActionsForEventsMap(resultMap);
	}
	
	/**
	 * Sorts permission rows into edit and view member sets by the type in column 2; rows of any
	 * other type are ignored, and duplicate names collapse in the sets.
	 */
	protected void addPermissions(DBMedia db, TransactionParadigm paradigm)
	{
		// Called only for its effect; the returned value is not used.
		BrainConfigurationRepository.getRepository();
		
		try
		{
			ModuleMemberPermissions perms = new ModuleMemberPermissions();
			
			Set editMembers = new HashSet();
			Set viewMembers = new HashSet();
			
			PreparedStatement stat;
			boolean more = true;
			stat = db.getConnection().prepareStatement(  SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"addTransactionParadigmPermissions") );
			stat.setInt(1,Integer.parseInt(paradigm.getId()));
			
			ResultSet rs = stat.executeQuery();
			while( more = rs.next() )
			{
				String type = rs.getString( 2 );
				String name = rs.getString( 3 );
				if ("edit".equals(type))
				{
					editMembers.add(name);
				} else if ("view".equals(type))
				{
					viewMembers.add(name);
				}
			}
			rs.close();
			stat.close();

			
			// Permissions are set only when at least one member was found, so a paradigm with no
			// rows keeps whatever permissions it already had.
			if (editMembers.size() > 0 || viewMembers.size() > 0)
			{
				perms.setEditMembers(editMembers);
				perms.setViewMembers(viewMembers);

				// set permissions to paradigm
				paradigm.setTransactionPermissions(perms);
			}
		}
		catch( Exception e )
		{
			log.error("Failed to add permissions for transaction "+paradigm,e);
		}
	}	
	
	
	/**
	 * Builds a map from routine paradigm id to the set of data filter ids assigned to it; a
	 * repeated pair is stored once.
	 */
	protected void addDataFilters(DBMedia db, TransactionParadigm paradigm)
	{
		BrainConfigurationRepository.getRepository();
		
		// build filters
		HashMap map = new HashMap();
		
		try
		{
			PreparedStatement stat;
			boolean more = true;
			stat = db.getConnection().prepareStatement(  SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"addTransactionParadigmFilters") );
			stat.setInt(1,Integer.parseInt(paradigm.getId()));
			
			ResultSet rs = stat.executeQuery();
			while( more = rs.next() )
			{
				String routineParadigmId = String.valueOf( rs.getInt( 1 ) );
				String dataFilterId = String.valueOf( rs.getInt( 2 ) );
				
				HashSet set = (HashSet)map.get(routineParadigmId);
				if (set == null)
				{
					set=new HashSet();
					map.put(routineParadigmId,set);
				}
				set.add(dataFilterId);
			}
			rs.close();
			stat.close();

		}
		catch( Exception e )
		{
			log.error("Failed to add data filters for transaction "+paradigm,e);
		}
		
		// set filters to paradigm
		paradigm.setFiltersForRoutinesMap(map);		
	}	
	
	
	/**
	 * Saves a paradigm and all its parts, then notifies the engine. The previous update time is
	 * read before updateTransaction increments counter, because updateKeyWithTransaction subtracts
	 * the old time and adds the new one. A paradigm without an id is inserted instead, and the
	 * engine is told only for paradigms that already had one.
	 */
	public void save(UITransactionParadigmBuilder builder,
			TransactionParadigm tran) {
		
		if (tran == null)
			return;
		
		String id = tran.getId(); 
		long lastTransactionUpdateTime = -1; 
		boolean runConfUpdateOnMonitor = false;
		if (id != null && id.trim().length() > 0) {
			lastTransactionUpdateTime = getTransactionUpdateTime( tran.getId() ); 
			runConfUpdateOnMonitor = true;
		}
		
		DBMedia db = getMedia();
		if (db != null) {
			TransactionParadigm oldTran = null;
			if (id!=null && id.trim().length()>0) {
				oldTran = BrainConfigurationRepository.getRepository().getTransactionParadigmById(id);
				// When the caller edited the repository instance itself, oldTran becomes null, so
				// deleteRules does nothing and existing rule rows are left before the rules are
				// saved again.
				if (tran == oldTran) oldTran = null; 
				
				updateTransaction(db, tran);
			} else {
				// A new paradigm takes the next counter value as its update counter, and its fixed
				// status types and adapters are set here because they are never stored.
				createNewTransaction( db, tran, ++counter );
				
				addStatusTypes(db, tran);
				addStatusAdapters(db, tran);
			}
			
			// update key with new transaction
			transValidator.updateKeyWithTransaction(tran, lastTransactionUpdateTime, false);
			
			updateTransactionRules(db, tran, oldTran);

			// Action rows are removed using the previously loaded paradigm's map when there is a
			// separate one, so actions dropped by the edit are deleted too; otherwise the new map
			// is used.
			if (oldTran != null && tran != oldTran) {
				deleteTransactionActions(db, oldTran);
			} else {
				deleteTransactionActions(db, tran);
			}

			updateTransactionActions(db, tran);
			
			updateTransactionPermissions(db, tran);
			
			updateTransactionFilters(db, tran);
			
			updateTransactionInfo(db, tran);
			
			// The shared connection is closed only after every step; most steps catch and log
			// their own failures, so one failing step does not stop the others.
			db.close();
		}
		
		if (runConfUpdateOnMonitor)
		{
			OnlineEngineControl.getInstance().getDefaultEngine().configurationChanged(tran.getId());
		}
	}

	// create new paradigm
	public void createTransactionParadigm(
			TransactionParadigm tran) {
		
		// Inserts a paradigm with update counter 0 and without incrementing counter; -1 is passed
		// to the key so nothing is subtracted before the new update time is added.
		DBMedia db = getMedia();
		if (db != null) {
			createNewTransaction( db, tran, 0 ); // first transaction has update time = 0
			
			addStatusTypes( db, tran );
			addStatusAdapters( db, tran );
						
			// update key with new transaction
			transValidator.updateKeyWithTransaction(tran, -1, false);
			
			db.close();
		}
	}

	
	
	// new transaction is created
	protected void createNewTransaction(DBMedia db, TransactionParadigm tran, int newCounter)
	{
		try
		{
			// Parameters 1 to 7 are name, description, update counter, creation time in
			// milliseconds, atomic id, data index and transaction type; the id is not bound
			// because the database assigns it.
			PreparedStatement pStatement = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"createNewTransactionParadigm"));
			
			pStatement.setString( 1, tran.getName() );
			pStatement.setString( 2, tran.getDescription() );
			pStatement.setInt( 3, newCounter ); // new update time
			pStatement.setLong( 4, System.currentTimeMillis() ); // create time
			if (tran.getApplicationNameAtomicId() != null)
			{
				pStatement.setInt( 5, Integer.parseInt(tran.getApplicationNameAtomicId()) );
				pStatement.setInt( 6, tran.getApplicationNameAtomicDataIndex() );
			} else
			{
				pStatement.setInt( 5, 0 );
				pStatement.setInt( 6, 0 );
			}
			pStatement.setInt( 7, tran.getTransactionType() );
			
			int result = pStatement.executeUpdate();
			pStatement.close();
			
			// The new id is read back only when the insert changed a row; on failure tran keeps
			// its old id, and later steps that parse it fail and log.
			if (result > 0)
			{
				// set id to transaction
				tran.setId(LogicDBUtil.getLastId(db,TRANSACTION_PARADIGM_SQL_MODULE,"getLastTransactionParadigmId"));
			}
		}
		catch (Exception e)
		{	
			log.error("Failed to create new transaction "+tran,e);
		}
	}

	
	// transaction is updated
	protected void updateTransaction(DBMedia db, TransactionParadigm tran)
	{
		try
		{
			PreparedStatement pStatement = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"updateTransactionParadigm"));
			
			pStatement.setString( 1, tran.getName() );
			pStatement.setString( 2, tran.getDescription() );
			// Each update takes a fresh counter value, so the row gets a higher update counter
			// than any row loaded so far; parameter 4 is the wall-clock update time.
			pStatement.setInt( 3, ++counter ); // update time
			pStatement.setLong( 4, System.currentTimeMillis() );
			if (tran.getApplicationNameAtomicId() != null)
			{
				pStatement.setInt( 5, Integer.parseInt(tran.getApplicationNameAtomicId()) );
				pStatement.setInt( 6, tran.getApplicationNameAtomicDataIndex() );
			} else
			{
				pStatement.setInt( 5, 0 );
				pStatement.setInt( 6, 0 );
			}
			pStatement.setInt( 7, tran.getTransactionType() );
			
			// The id is bound last, as parameter 8, to select the row being updated.
			pStatement.setInt(8, Integer.parseInt(tran.getId())); 
			
			int result=pStatement.executeUpdate();
			pStatement.close();
		}
		catch (Exception e)
		{
			log.error("Failed to update transaction "+tran,e);
		}
	}

	/**
	 * Removes the paradigm-to-rule links and then the rules themselves, but only when the old
	 * paradigm has at least one rule; a null paradigm deletes nothing.
	 */
	protected void deleteRules(DBMedia db, TransactionParadigm oldTran) {
		PreparedStatement pStatement;
		//delete all rules for transaction
		try
		{
			TransactionRule[] rules = oldTran == null ? null : oldTran.getRules().getRules();
			
			
			if (rules != null && rules.length > 0) {
				//delete transaction -> rules references
				pStatement = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"deleteRulesToTransactionParadigm"));
				pStatement.setInt(1, Integer.parseInt(oldTran.getId()) );
				int result = pStatement.executeUpdate();
				pStatement.close();
				
				//delete not relevant rules
				String query = SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"deleteTransactionParadigmRules");
				for (int i = 0; i < rules.length; i++) {
					if (i > 0)
						query += SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"deleteTransactionParadigmRules.1");
					query+=SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"deleteTransactionParadigmRules.2");
				}
				pStatement = db.getConnection().prepareStatement( query );
				for (int i = 0; i < rules.length; i++) 
					pStatement.setInt(i + 1, Integer.parseInt(rules[i].getId()) );
				result = pStatement.executeUpdate();
				pStatement.close();
			}
			
		}
		catch (Exception e)
		{
			log.error("Failed to delete rules for edge "+oldTran,e);
		}
	}
	
	// set rule for transaction
	protected void updateTransactionRules(DBMedia db, TransactionParadigm tran, TransactionParadigm oldTran)
	{	
		try
		{
			deleteRules(db, oldTran);
			
			// set new rules
			TransactionRule[] rules = tran.getRules().getRules();
			for (int i = 0; i < rules.length; i++) {
				
				createNewRule(db, (AbstractRule)rules[i]);
				updateTransactionRule(db, tran.getId(),rules[i].getId());
			}
		}
		catch (Exception e)
		{
			log.error("Failed to update rules for transaction "+tran,e);
		}
	}

	protected void createNewRule(DBMedia db, AbstractRule rule)
	{
		DBRulesBuilder.saveNewRule(db,rule);
	}
	
	// update rule for transaction
	protected void updateTransactionRule(DBMedia db, String paradigmId, String ruleId)
	{
		PreparedStatement stat;
		try
		{
			stat = db.getConnection().prepareStatement(   SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"updateTransactionParadigmRule") );

			stat.setInt(1, Integer.parseInt(ruleId) );
			stat.setInt(2, Integer.parseInt(paradigmId) );
			
			int result = stat.executeUpdate( );
			
			stat.close( );
		}
		catch (Exception e)
		{
			log.error("Failed to update rule for transaction "+paradigmId+" with rule "+ruleId,e);
		}
	}	
	
	/**
	 * Writes every action of every event key; an empty key and null array entries are skipped. A
	 * key with fewer than three "_" parts throws NoSuchElementException, which is not caught here.
	 */
	protected void updateTransactionActions(DBMedia db, TransactionParadigm tran)
	{
		// build actions
		Map map = tran.getActionsForEventsMap();
		
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext())
		{
			String key = (String)iter.next();
			if (key.length() > 0)
			{
				StringTokenizer tokens=new StringTokenizer(key,"_");
				// The first part is the event type that addActions placed first in the key.
				String statusId = tokens.nextToken();
				String statusFrom = tokens.nextToken();
				String statusTo = tokens.nextToken();

				AlertAction[] actions = tran.getActions(key);

				for (int i = 0; i < actions.length; i++) {
					if (actions[i] !=null)
						updateTransactionAction(db, tran, actions[i], statusId, statusFrom, statusTo);					
				}
			}
		}
	}
	
	/**
	 * Opens its own media, deletes the paradigm's action rows, and closes it; a null paradigm does
	 * nothing.
	 */
	public void deleteTransactionActions(TransactionParadigm tran) {
		if (tran == null)
			return;
		DBMedia db = getMedia();
		if (db != null) {
			deleteTransactionActions(db, tran);
			db.close();
		}
	}
	
	protected void deleteTransactionActions(DBMedia db, TransactionParadigm tran) {
		if (tran == null)
			return;
		try {
			Map map = tran.getActionsForEventsMap();
			
			// Link rows are deleted only when the paradigm has actions in its map, and then each
			// mapped action is deleted through DBActionsBuilder.
			if (map.size() > 0) {
				//delete transaction -> action connections
				PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"deleteTransactionParadigmActions") );
				stat.setInt(1, Integer.parseInt(tran.getId()) );
				int result = stat.executeUpdate();
				stat.close();
			}
			
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext())
			{
				String key = (String)iter.next();
				if (key.length() > 0)
				{
					AlertAction[] actions = tran.getActions(key);
					for (int i = 0; i < actions.length; i++) {
						DBActionsBuilder.deleteAction(db, actions[i]);
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error("Failed to delete actions for transaction "+tran,e);
		}
			
	}	

	/**
	 * Saves the action and then links it; failures here are printed to standard error rather than
	 * logged.
	 */
	protected void updateTransactionAction(DBMedia db, TransactionParadigm tran, AlertAction action, String statusId, String statusFrom, String statusTo)
	{	
		try
		{
			createNewAction(db, action);
			updateTransactionAction(db, tran.getId(),action.getId(), statusId, statusFrom, statusTo);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	protected void createNewAction(DBMedia db, AlertAction action)
	{
		DBActionsBuilder.saveNewAction(db,action);
	}
	
	// update action for transaction
	protected void updateTransactionAction(DBMedia db, String paradigmId, String actionId, String statusId, String statusFrom, String statusTo)
	{
		PreparedStatement stat;
		try
		{
			stat = db.getConnection().prepareStatement(  SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"updateTransactionParadigmAction") );

			// Binding order is action id, paradigm id, event type, status from, status to; all
			// five must be numeric strings.
			stat.setInt(1, Integer.parseInt(actionId) );
			stat.setInt(2, Integer.parseInt(paradigmId) );
			// statuses
			stat.setInt(3, Integer.parseInt(statusId) );
			stat.setInt(4, Integer.parseInt(statusFrom) );
			stat.setInt(5, Integer.parseInt(statusTo) );
			
			int result = stat.executeUpdate( );
			
			stat.close( );
		}
		catch (Exception e)
		{
			log.error("Failed to update action for transaction "+paradigmId+" with action "+actionId,e);
		}
	}
	
	
	// data filters
	public void updateTransactionFilters(TransactionParadigm tran) {
		
		DBMedia db = getMedia();
		if (db != null) {
			updateTransactionFilters(db, tran);
			
			db.close();
		}
	}
	
	/**
	 * Deletes all filter rows for the paradigm and writes back each assignment from its routine
	 * map.
	 */
	public void updateTransactionFilters(DBMedia db, TransactionParadigm tran) 
	{	
		deleteTransactionFilters(db, tran);
		
		Map map = tran.getFiltersForRoutinesMap();
		
		Iterator iter = map.keySet().iterator(); // get all the routines with set filters
		while (iter.hasNext()) 
		{
			String routineId = (String)iter.next();
			Set filters = tran.getRoutineFilters(routineId); // get the routine assigned filters 
			
			Iterator it = filters.iterator();
			while (it.hasNext())
			{
				String filterId = (String)it.next();
				if (filterId != null) 
				{
					// a filter is assigned to the routine
					// save the filter assignment 					
					FilterCollection fc = DataFilterManager.getInstance().getFilterCollection(filterId);

					
					// An assignment is written only when DataFilterManager knows the filter, the
					// filter has at least one check, and it is not transient.
					if (fc == null || fc.getFilters().size() == 0) continue; // do not save data filter assignment if the filter does not have data checks 
					// transient filters are not saved here
					if (fc != null && fc.isTransientFilter()) continue; 
					
					updateTransactionFilter(db, tran.getId(), routineId, filterId);
				}
			}
		}

	}
	
	protected void updateTransactionFilter(DBMedia db, String tranId, String routineId, String filterId)
	{
		try
		{
			PreparedStatement stat = db.getConnection().prepareStatement(  
					SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"createTransactionParadigmFilter") );

			stat.setInt(1, Integer.parseInt(tranId) );
			// A null or empty routine id is stored as -1.
			if (routineId != null && routineId.length() != 0)
				stat.setInt(2, Integer.parseInt(routineId));
			else
				stat.setInt(2, -1);

			stat.setInt(3, Integer.parseInt(filterId) );
			
			int result = stat.executeUpdate( );

			stat.close( );
		}
		catch (Exception e)
		{
			log.error("Failed to create filter for transaction "+tranId+" with filter "+filterId,e);
		}		
	}
	
	protected void deleteTransactionFilters(DBMedia db, TransactionParadigm tran) {
		if (tran == null)
			return;
		try {
			// delete first all transaction filters
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"deleteTransactionParadigmFilters") );
			stat.setInt(1, Integer.parseInt(tran.getId()) );
			int result = stat.executeUpdate();
			stat.close();
			
		}
		catch (Exception e)
		{
			log.error("Failed to delete filters for transaction "+tran,e);
		}
	}	
	
	/**
	 * Removes all permission rows for the paradigm, so updateTransactionPermissions can insert the
	 * full set afresh.
	 */
	protected void deleteTransactionPermissions(DBMedia db, TransactionParadigm tran) {
		if (tran == null)
			return;
		try {
			// delete first all transaction Permissions
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"deleteTransactionParadigmPermissions") );
			stat.setInt(1, Integer.parseInt(tran.getId()) );
			int result = stat.executeUpdate();
			stat.close();
			
		}
		catch (Exception e)
		{
			log.error("Failed to delete permissions for transaction "+tran,e);
		}
	}

	protected void createNewTransactionPermission(DBMedia db, TransactionParadigm tran, String type, String name) {
		if (tran == null)
			return;
		
		try
		{
			PreparedStatement stat = db.getConnection().prepareStatement(  SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"createNewTransactionParadigmPermission") );

			stat.setInt(1, Integer.parseInt(tran.getId()) );
			stat.setString(2, type);
			stat.setString(3, name);
			
			int result = stat.executeUpdate();

			stat.close( );
		}
		catch (Exception e)
		{
			log.error("Failed to create new permissions for transaction "+tran,e);
		}
	}
	
	// permissions
	public void updateTransactionPermissions(TransactionParadigm tran) {
		
		DBMedia db = getMedia();
		if (db != null) {
			updateTransactionPermissions(db, tran);
			db.close();
		}
	}
	
	/**
	 * Rewrites permissions from scratch: edit members first, then view members. Null permissions
	 * leave the paradigm with no permission rows at all.
	 */
	protected void updateTransactionPermissions(DBMedia db, TransactionParadigm tran) 
	{	
		deleteTransactionPermissions(db, tran);
		
		ModuleMemberPermissions perms = tran.getTransactionPermissions();
		if (perms != null)
		{
			Iterator iter = perms.getEditMembers().iterator();
			while (iter.hasNext())
			{
				String name=(String)iter.next();
				createNewTransactionPermission(db, tran, "edit", name);
			}
			
			Iterator iter1 = perms.getViewMembers().iterator();
			while (iter1.hasNext())
			{
				String name=(String)iter1.next();
				createNewTransactionPermission(db, tran, "view", name);
			}
		}
	}
	
	
	
	/**
	 * Marks the paradigm row with state 1 instead of removing it, gives it a new counter value and
	 * a timestamp, then deletes its rules and actions. The key then loses the paradigm's previous
	 * update time without gaining a new one.
	 */
	public void deleteTransactionParadigm(TransactionParadigm tran)
	{
		
		String id = tran.getId(); 
		long lastTransactionUpdateTime = -1; 
		if (id != null && id.trim().length() > 0) {
			lastTransactionUpdateTime = getTransactionUpdateTime( tran.getId() ); 
		}
		
		
		DBMedia db = getMedia();
		if (db != null) {
		
			try
			{
				PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"deleteTransactionParadigm"));

				// State 1 is what loadConfiguration, updateLogicKey and the key check treat as a
				// deleted paradigm.
				stat.setInt(1, 1);
				stat.setInt( 2, ++counter );
				stat.setLong(3, System.currentTimeMillis() ); 
					
				stat.setInt(4, Integer.parseInt(tran.getId()) ); 

				stat.executeUpdate();
				stat.close();			
				
				deleteRules(db, tran);
				deleteTransactionActions(db, tran);

				
			}
			catch (Exception e)
			{	
				log.error("Failed to delete transaction paradigm "+tran,e);
			}
		
			db.close();			
		}
		
		
		// update key without updated transaction: negative update
		transValidator.updateKeyWithTransaction(tran, lastTransactionUpdateTime, true);
	}	
	
	
	
	/*****************************************************
	 *  Transaction info parameters 
	 *  	
	 * ***************************************************/
	public void updateTransactionInfo(TransactionParadigm tran) {
		
		DBMedia db = getMedia();
		if (db != null) {
			updateTransactionInfo(db, tran);
			
			db.close();
		}
	}
	
	/**
	 * Deletes all info rows for the paradigm, then inserts one row for each property with a
	 * non-null value.
	 */
	public void updateTransactionInfo(DBMedia db, TransactionParadigm tran) 
	{	
		deleteTransactionInfo(db, tran);
		
		// save all properties
		Properties prop = tran.getTransactionInfo().getInfoProperties();
		
		Iterator iter = prop.keySet().iterator(); // get all the info keys
		while (iter.hasNext()) 
		{
			String key = (String)iter.next();
			String value = prop.getProperty(key);
			if (value != null) 
				updateTransactionInfo(db, tran.getId(), key, value);			
		}

	}

	
	protected void updateTransactionInfo(DBMedia db, String tranId, String key, String value)
	{
		try
		{
			PreparedStatement stat = db.getConnection().prepareStatement(  
					SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"createNewTransactionParadigmInfo") );

			stat.setInt(1, Integer.parseInt(tranId) );
			stat.setString(2, key);
			stat.setString(3, value);
			
			int result = stat.executeUpdate( );

			stat.close( );
		}
		catch (Exception e)
		{
			log.error("Failed to add info parameter for transaction "+tranId+" with key " + key + " and value " + value,e);
		}		
	}	
	
	protected void deleteTransactionInfo(DBMedia db, TransactionParadigm tran) {
		if (tran == null)
			return;
		try {
			// delete first all transaction info parameters
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"deleteTransactionParadigmInfo") );
			stat.setInt(1, Integer.parseInt(tran.getId()) );
			int result = stat.executeUpdate();
			stat.close();
			
		}
		catch (Exception e)
		{
			log.error("Failed to delete transaction info parameters for transaction "+tran,e);
		}
	}
	
	
	/**
	 * Reads key and value rows into a new info object; an "alertsPolicy" entry is also parsed and
	 * registered with the alert manager under the paradigm id. The info object is set even when
	 * the query fails.
	 */
	protected void addTransactionInfo(DBMedia db, TransactionParadigm paradigm)
	{
		TransactionParadigmInfo info = new TransactionParadigmInfo( );
		
		try
		{
			PreparedStatement stat;
			boolean more = true;
			stat = db.getConnection().prepareStatement(  SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"addTransactionParadigmInfo") );
			stat.setInt(1,Integer.parseInt(paradigm.getId()));
			
			ResultSet rs = stat.executeQuery();
			while( more = rs.next() )
			{
				String key = rs.getString( 1 );
				String value = rs.getString(2);
				
				info.addProperty(key, value);
				
				// update all alerts runtime info with this transaction paradigm properties
				if (key != null && key.equals("alertsPolicy")) {
					TransactionAlertsPolicyInfo policyAlertInfo = info.getAlertPolicyInfo();
					policyAlertInfo.parseAlertInfoStr( value );
					
		            TransactionsAlertManager alertMgr = TransactionsAlertManager.getInstance();
		            if( alertMgr != null )
		                alertMgr.addAlertRunTimeInfo( paradigm.getId(), policyAlertInfo );
				}
			}
			rs.close();
			stat.close();

		}
		catch( Exception e )
		{
			log.error("Failed to add transaction info parameters for transaction "+paradigm,e);
		}
		// set transaction info to paradigm
		paradigm.setTransactionInfo( info );
	}
	
	/*****************************************************
	 * 
	 * End  Transaction info parameters 
	 *  	
	 * ***************************************************/
	
	public boolean isConfigurationChanged(DBMedia db)
	{
		// Checks for changes with this module's own statement key.
		return isConfigurationChanged(db,TRANSACTION_PARADIGM_SQL_MODULE,"isTransactionParadigmConfigurationChanged");
	}
	
	public Object getTransactionParadigmDescriptor(Document doc, TransactionParadigm tran) {
		// Returns null whatever the document or paradigm.
		return null;
	}
	
	public long getTransactionUpdateTime(String id)
	{
		// The id must be a numeric string; Long.parseLong throws on null or non-numeric input, and
		// that exception is not caught here.
		return getTransactionParadigmUpdateTime(Long.parseLong(id));
	}

	
	/**
	 * Uses a media of its own, separate from any connection the caller holds, and returns the last
	 * row's value, or -1 when there is no row, no media or an error.
	 */
	protected long getTransactionParadigmUpdateTime(long id) {
		long updateTime = -1;
		
		DBMedia db = getMedia();
		if (db != null) {
		
			try
			{
				PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,TRANSACTION_PARADIGM_SQL_MODULE,"getTransactionParadigmUpdateTime"));

				stat.setLong(1, id);
				
				ResultSet rs = stat.executeQuery();
				while (rs.next())
				{
					updateTime = rs.getLong(1);
				}
				rs.close();
				stat.close();
			}		
			catch (Exception e)
			{
				log.error("Failed to get update time for transaction "+id,e);
			}
			db.close();
		}
		return updateTime;
	}

	
	
	/************************************************************************
	 * 	transactions validation 
	 * 
	 * *********************************************************************/
	
	public void resetLogicKey()
	{
		transValidator.resetLogicKey();
	}

	/**
	 * Keeps a LogicKey whose transactionsKey is the sum of the update times of paradigms not in
	 * state 1, and persists it by Java serialization after each change.
	 */
	private class TransactionsValidator implements Serializable {
		/**
		 * Used both for the Signature object and the KeyFactory, so the embedded key and the
		 * signatures must match this algorithm.
		 */
		private String ALGORITHM = "DSA";
		
		private static final long serialVersionUID = -3191505870027229162L;
		
		/**
		 * Folder holding the signed support file read by checkSignedKey and the report written by
		 * generateTransactionSupportData.
		 */
		private String confRepositoryPath = Configuration.ZALMERIO_ROOT_PATH+"conf/repository";
		
		// current logic key
		LogicKey logicKey;

		TransactionsValidator()
		{
			logicKey = new LogicKey();
			// The key is created first so that a missing or unreadable file still leaves a zeroed
			// key in place.
			readFromFile();
		}
		
		void readFromFile() {
			readFromFile(LOGIC_KEY_FILE);
		}

		// read from file
		void readFromFile(String fileName) {
			if (fileName == null)
				return;

				FileInputStream fis = null;
				ObjectInputStream ois = null;
				try {
					File file = new File(fileName);
					// On first run the fresh zeroed key is written out; a read failure is logged
					// and the zeroed key is kept.
					if (!file.exists()) { // first time
						this.writeToFile();
					} else {
							fis = new FileInputStream(file);
							ois = new ObjectInputStream(fis);
	
							Object obj = ois.readObject();
							if (obj != null)
								logicKey = (LogicKey) obj;
	
							
					}
				} catch (Exception ex) {
					log.error("failed to read file " + fileName);
				} finally {
					// Closing the object stream also closes the file stream beneath it, so only
					// one of them is closed.
					if (ois != null) {
						try {
							ois.close();
						} catch (IOException ex2) {
						}
					} else if (fis != null) {
						try {
							fis.close();
						} catch (IOException ex2) {
						}
					}
				} 						
			}

		// write to file
		void writeToFile() {
			writeToFile(LOGIC_KEY_FILE);
		}

		// write to file
		void writeToFile(String fileName) {
			if (fileName == null)
				return;
				FileOutputStream fos = null;
				ObjectOutputStream oos = null;
				try {
					File file = new File(fileName);

					// Each write replaces the whole file with the current key.
					fos = new FileOutputStream(file);
					oos = new ObjectOutputStream(fos);
					oos.writeObject(logicKey);
					oos.flush();
				} catch (Exception ex) {
					log.error("failed to write logic key to output file "
							+ fileName);
				} finally {
					if (oos != null) {
						try {
							oos.close();
						} catch (IOException ex2) {
						}
					} else if (fos != null) {
						try {
							fos.close();
						} catch (IOException ex2) {
						}
					}
				} 

			}	

		
		// fix transactions list with the logic key
		TransactionParadigm[] updateTransactionsListWithKey(TransactionParadigm[] transactions)
		{
			// signature check first
			String supportFileName = "zalmerio.xsf";
			if (checkSignedKey( supportFileName )) {
				updateLogicKey(transactions);
				return transactions;
			}
						
				
			long total = 0;
			long lastUpdate = logicKey.lastUpdate;
			long key = logicKey.transactionsKey;
			
			List list = new LinkedList();
			
			// Null input returns null, and only after the key values have been read.
			if (transactions == null)
				return null;
			
			for (int i = 0; i < transactions.length; i++) {
				TransactionParadigm paradigm = transactions[i];
				long updateTime = getTransactionUpdateTime( paradigm.getId() );
				
				if (paradigm.getSystemState() != 1) {
					// A paradigm updated after the key's lastUpdate is soft-deleted, which also
					// changes the key and the counter, and its time is left out of the total; it
					// still stays in the returned list.
					if(lastUpdate > 0 && updateTime > lastUpdate){ 
						deleteTransactionParadigm( paradigm ); // delete transactions updated after the last key update
					} else
						total += updateTime;
					// do not save the updateTime of deleted transactions!
				}
				list.add(paradigm);
			}
			
			// update key
			if (key != 0 && total == key) { // all fine
				return (TransactionParadigm[])list.toArray(new TransactionParadigm[list.size()]);			
			}
			// something is wrong
			// generate transaction support data to file
			generateTransactionSupportData( transactions );
			
			// return EMPTY list of transactions and the system continue...
			return new TransactionParadigm[0];
		}
		
		/**
		 * Writes one line per paradigm, with its id, name and stored update time, to a fixed file
		 * in the repository folder, replacing any earlier file; it returns false if anything
		 * fails.
		 */
		private boolean generateTransactionSupportData(TransactionParadigm[] transactions) {
			try {
				// create a file under the repository folder and write the transaction support data
				File file = new File(confRepositoryPath, "transSupportData.xsf");
					
				PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
				for (int i = 0; i < transactions.length; i++) {
					TransactionParadigm t = transactions[i];
					
					StringBuffer line = new StringBuffer();
					line.append("transcation:");
					line.append("id=" + t.getId());
					line.append(",name=" + t.getName());
					line.append(",updateTime=" + getTransactionParadigmUpdateTime( Long.parseLong(t.getId())));
					
					pw.println(line);	
				}
				pw.close();
				return true;
			} catch (Exception e) {
				log.error("failed to create transaction support data file");
			}
			return false;
		}
		
		/**
		 * Swaps one paradigm's contribution in the key. For example, key 12, previous time 5 and
		 * new time 9 gives 12 - 5 + 9 = 16; with delete it gives 12 - 5 = 7. The new time is read
		 * from the database, so it must already be written, and the key is saved immediately.
		 */
		public void updateKeyWithTransaction(TransactionParadigm tran, long prevUpdateTime, boolean delete) {
			long updateTime = getTransactionUpdateTime( tran.getId() );
			
			if (prevUpdateTime != -1) // update case! 
				logicKey.setTransactionsKey( logicKey.transactionsKey - prevUpdateTime ); // remove the addition of previous update time
			
			if (!delete)
				logicKey.setTransactionsKey( logicKey.transactionsKey + updateTime );
			logicKey.lastUpdate = updateTime;
			
			this.writeToFile(); 

		}

		
		/**
		 * Returns true only when the properties file exists, its signature verifies over the other
		 * entries, and its expirationDate is in the future; any exception gives false.
		 */
		private boolean checkSignedKey(String fileName) {
			if (fileName == null || fileName.length( ) == 0) return false;
			
			try {
					File file = new File(confRepositoryPath, fileName);
					if (!file.exists())
						return false;
							
					FileInputStream fis = new  FileInputStream(file);
					Properties p = new Properties();
					p.load(fis);
					
					fis.close();

					StringBuffer sb = new StringBuffer();
					Iterator it = p.keySet().iterator();
					
					String s = "";
					// read properties
	    			while (it.hasNext()) {
	    				String key = (String)it.next();
	    				String value = (String)p.get(key);
	    				if (key.equals("signature")) {
	    					s = value;
	    					continue;
	    				}
	    				sb.append(key + "=" + value);
	    			}
					
					byte[] signature = ByteHex.convert(s);
					byte[] data =  sb.toString().getBytes();

					// get a signature object using the SHA-1 and DSA
					// algorithm
					Signature sig = Signature.getInstance(ALGORITHM);

					// Initialize the signature
					sig.initVerify(getPublicKey());

					// Update the signature with the plaintext to be signed
					sig.update(data);

					//verify signature
					boolean v = sig.verify(signature);

					if (!v) return false;

					String expDateStr = p.getProperty("expirationDate");
					if (expDateStr == null)
						return false;
					
					String dateFormat = p.getProperty("dateFormat");
					// With no dateFormat entry, the configured htmlInputDateFormat is used,
					// defaulting to MM/dd/yyyy HH:mm:ss.
					if (dateFormat == null || dateFormat.length() == 0) {
						dateFormat = Configuration.getInstance().getPropertiesManager().getProperty( "htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
					}
					
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
					Date d = sdf.parse(expDateStr);
					
					long expirationDate = d.getTime();
					if (expirationDate <= System.currentTimeMillis())
						return false;

					// everything checked - everything is fine
					return true;
			} catch (Exception ex) {
				System.out.println("failed to read from file " + fileName);
			}

			return false;
		}

		/**
		 * Builds the verification key from an embedded hex-encoded X.509 key; any failure is
		 * swallowed and null is returned.
		 */
		private PublicKey getPublicKey() {
			
			PublicKey pub = null;
			try { 
			     //get the public key
				 String keyStr="308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760508F15230BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A0381850002818100EFDAADFE24548292732B832B8D90DF08AE350089A067A16114A68DC43585C9D4B44F4EC31B2F4C85A6B6A910CACE98CA874AF96153B2F0927094CB4D770DC2191A7E502066A2B3A8678460D448FB1EF514E190E0E444037014C09DA60F4B14F40CD8EA73EA432F768E2C88545614CB2A0B04F1EECEDA4583A271CD64892A2FE9";
				 byte[] bytes = ByteHex.convert(keyStr);
				 
				 X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(bytes);

				 
				 KeyFactory kf = KeyFactory.getInstance(ALGORITHM);
				 pub = kf.generatePublic(publicKeySpec);
				
			} catch (Exception ex) {
			}
			return pub;
		}

		
		/**
		 * Recomputes the key as the sum of the update times of paradigms not in state 1, and sets
		 * lastUpdate to the current wall-clock time, not an update time read from a row.
		 */
		private void updateLogicKey(TransactionParadigm[] transactions) {
			long total = 0;
			List list = new LinkedList();
			
			if (transactions == null)
				return;
			
			for (int i = 0; i < transactions.length; i++) {
				TransactionParadigm paradigm = transactions[i];
				long updateTime = getTransactionUpdateTime( paradigm.getId() );
				
				if (paradigm.getSystemState() != 1) 
					total += updateTime;
				
				list.add(paradigm);
			}
			
			logicKey.setTransactionsKey(total);
			logicKey.lastUpdate = System.currentTimeMillis( );

			this.writeToFile();

		}		
		
		
		/**
		 * Replaces the key with a zeroed one and saves it; until the key is rebuilt, the unsigned
		 * check in updateTransactionsListWithKey sees 0 and returns an empty list.
		 */
		public void resetLogicKey() {
			logicKey = new LogicKey();
			this.writeToFile();
		}
		
	}
	
	/**
	 * Serialized state of the validator: lastUpdate and transactionsKey are the values read
	 * elsewhere, and vals is filled by setTransactionsKey.
	 */
	private class LogicKey implements Serializable {
		private static final long serialVersionUID = -3449867678919399303L;
		
		private long[] vals = new long[5];

		private long lastUpdate = 0;
		private long transactionsKey = 0;

		/**
		 * Fills every slot of vals from the key before storing the plain key, so vals is
		 * recomputed from scratch each time the key is set.
		 */
		void setTransactionsKey(long key) {
			// mask key
			for (int i = 0; i< vals.length; i++) {
				vals[i] =  key + (0xffffffff ^ i)* 9;
			}
			this.transactionsKey = key;

		}


	}

}
