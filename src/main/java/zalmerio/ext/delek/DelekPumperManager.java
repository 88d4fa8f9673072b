/*
 * Reads transaction types from an XML configuration, where each type lists routines bound to log
 * browsers, then merges the records of all those log sources in date order. Each record becomes
 * one event line in its routine's own output file, and multi-line fields can add sub-event lines.
 * Records are grouped into transactions by matching key strings: a non-last routine registers its
 * keys in keysRoutines, and a later routine joins that transaction when its reference key matches.
 * Once the sources are exhausted or cancelled, one row per transaction and one success/fail
 * summary per type are written. The constructor runs init, which must precede startPumpingData.
 */
package zalmerio.ext.delek;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class DelekPumperManager {
	public static final String TRANSACTION_ID = "TransactionId";
	public static final String SESSION_ID = "SessionId";
	/**
	 * Shared by routines and sub-routines, so every event line across all output files gets a
	 * distinct id, starting at 1.
	 */
	protected long eventId = 1;
	/**
	 * Keyed by the configured id; a duplicate id replaces the earlier map entry, while
	 * transParadigmsList still holds both.
	 */
	protected HashMap transactionParadigm = new HashMap();
	/**
	 * Holds every RoutineParadigm of every transaction type in configuration order;
	 * TransactionParadigm.setConfiguration fills it.
	 */
	protected ArrayList events = new ArrayList();	
	/**
	 * Maps a key built by createKeys to the transaction it belongs to, so a later record whose
	 * createRefKey produces the same string joins that transaction.
	 */
	protected HashMap keysRoutines = new HashMap();
	/**
	 * Holds the same routines as events, re-sorted after each record so that index 0 always holds
	 * the earliest pending record.
	 */
	protected RoutineParadigm[] records;
	protected ArrayList transParadigmsList = new ArrayList();
	protected ArrayList transList = new ArrayList();
	protected long tranId = 1;
	/**
	 * The largest parameter count of any type, used to pad every retTran.txt row to the same
	 * number of columns.
	 */
	protected int maxTranParams = 0;
	protected JobStatus status = new JobStatus();
	
	/**
	 * Checked between records, so a cancel takes effect after the record in progress.
	 */
	protected boolean isCancel = false;
	protected boolean isFinished = false;
	
	public DelekPumperManager() {
		init();
	}
	
	/**
	 * Each Transaction element becomes a TransactionParadigm, and building it also registers its
	 * routines in events; a missing or unparsable file leaves no types at all.
	 */
	public void init() {
		Document doc = XMLUtil.parseXML("applications/delek/conf/RetalixTransactions.xml");		
		if( doc != null ) {			
			Element e = (Element)doc.getFirstChild();
			List list = XMLUtil.getChildsElementsByTagName(e,"Transaction");
			for( int i = 0 ; i < list.size() ; i++ ) {				
				Element elem = (Element)list.get(i);
				TransactionParadigm tran = new TransactionParadigm();
				tran.setConfiguration(elem);
				transactionParadigm.put(tran.id,tran);
				transParadigmsList.add(tran);
				if( tran.tranParamsCount > maxTranParams )
					maxTranParams = tran.tranParamsCount;
			}
		}	
	}
	
	public void clear() {
		transList.clear();
		keysRoutines.clear();
		transParadigmsList.clear();
	}
	
	/**
	 * Opens every routine's output, merges the records of all sources by date, then writes the
	 * transaction and summary files; at least one routine must be configured, since records[0] is
	 * read directly.
	 */
	public void startPumpingData() throws Exception {		
		isCancel = false;
		isFinished = false;
		records = new RoutineParadigm[events.size()];
		status.addStatus("Extracting transactions and events");
		for( int i = 0 ; i < events.size() ; i++ ) {
			// initialize the routine
			RoutineParadigm routine = (RoutineParadigm)events.get(i);
			routine.init();
			// Loads each routine's first record before the sort, so the sort can compare their
			// dates.
			routine.updateNextRecord();
			records[i] = routine;
		}
		
		// A routine without a current record has a null date and sorts after every dated one, so a
		// null record at index 0 means no dated record is left.
		Arrays.sort(records);
		while( !isCancel && records[0].rec != null ) {
			// Handling the head and re-sorting gives a k-way merge: with A at 10:00 and B at
			// 09:58, B is handled first; if B then advances to 10:05, A moves to the head.
			processRecord(records[0]);			
			records[0].updateNextRecord();
			Arrays.sort(records);
		}
		
		for( int i = 0 ; i < events.size() ; i++ ) {
			// close all files attached to routines
			RoutineParadigm routine = (RoutineParadigm)events.get(i);
			routine.close();
		}
		// write transactions info
		PrintWriter writer = new PrintWriter(new FileOutputStream("applications/delek/db/retTran.txt"));
		// Transactions still open at the end are written too and counted as failures; closed ones
		// count as successes.
		for( int i = 0 ; !isCancel && i < transList.size() ; i++ ) {
			Transaction tran = (Transaction)transList.get(i);
			writeTransaction(writer,tran);
			if( tran.closed )
				tran.paradigm.successTrans++;
			else
				tran.paradigm.failTrans++;
		}
		writer.close();

		writer = new PrintWriter(new FileOutputStream("applications/delek/db/transSummary.txt"));
		for( int i = 0 ; !isCancel && i < transParadigmsList.size() ; i++ ) {
			TransactionParadigm tran = (TransactionParadigm)transParadigmsList.get(i);
			writeTransactionParadigm(writer,tran);
		}
		writer.close();
		
		isFinished = true;
		status.addStatus("Finished extracting transactions and events");
		// transParadigmsList is filled only by init, so after this call the summary list stays
		// empty until init runs again.
		clear();
	}

	
	/**
	 * Writes id, name, type, start, end and an open flag ("0" when closed, "1" when open), then
	 * exactly maxTranParams value columns; with maxTranParams 3 and one value, the row ends
	 * ",v,,".
	 */
	protected void writeTransaction(PrintWriter writer,Transaction tran) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(tran.id);
		buffer.append(",");
		buffer.append(tran.name);
		buffer.append(",");
		buffer.append(tran.paradigm.type);
		buffer.append(",");
		buffer.append(tran.startTime);
		buffer.append(",");
		buffer.append(tran.getEndTime());
		buffer.append(",");
		buffer.append(tran.closed ? "0" : "1");
		String[] extraValues = tran.getExtraValues();
		for( int i = 0 ; i < maxTranParams ;  i++ ) {
			buffer.append(",");			
			if( extraValues != null && i < extraValues.length )
				buffer.append(extraValues[i]);
		}
		writer.println(buffer.toString());
	}
	
	protected void writeTransactionParadigm(PrintWriter writer,TransactionParadigm tran) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(tran.type);
		buffer.append(",");
		buffer.append(tran.successTrans);
		buffer.append(",");
		buffer.append(tran.failTrans);			
		writer.println(buffer.toString());
	}
	
	/**
	 * Building the routine links it to a transaction before its line is written, so the line
	 * carries the transaction id.
	 */
	protected void processRecord(RoutineParadigm paradigm) {
		Routine routine = paradigm.createRoutine();
		routine.writeToFile();
	}

	/**
	 * Besides raising the flag, this cancels only the log browser of the routine currently at the
	 * head.
	 */
	public void stopPumpingData() {
		isCancel = true;
		if( records != null && records.length > 0 && records[0] != null && records[0].lbm != null ) {
			records[0].lbm.cancelOperation();
		}
	}
	
	public boolean isFinished() {
		return isFinished;
	}
	
	protected long getNextEventId() {
		return eventId++;
	}
	
	public JobStatus getJobStatus() {
		return status;
	}

	
	/**
	 * Configuration of one transaction type, plus its counters of closed and open transactions.
	 */
	class TransactionParadigm {		
		String id;
		String type;
		HashMap routines = new HashMap();
		int tranParamsCount = 0;
		
		int failTrans = 0;
		int successTrans = 0;
		
		/**
		 * routineIndex is the routine's position among its Routine children; isFirst and isLast
		 * depend on it, so the XML order defines the transaction's steps.
		 */
		public void setConfiguration(Element elem) {
			id = elem.getAttribute("id");
			type = elem.getAttribute("type");
			List list = XMLUtil.getChildsElementsByTagName(elem,"Routine");
			for( int i = 0 ; i < list.size() ; i++ ) {
				Element e = (Element)list.get(i);
				RoutineParadigm routine = new RoutineParadigm();
				routine.tranParadigm = this;
				routine.setConfiguration(e);
				routines.put(routine.id,routine);
				events.add(routine);		
				routine.routineIndex = i;
				if( routine.tranParams != null )
					tranParamsCount += routine.tranParams.length;
			}
		}
		
		/**
		 * The transaction is added to transList at creation, so it is reported even if no last
		 * routine ever closes it.
		 */
		public Transaction createTransaction() {
			Transaction tran = new Transaction();
			tran.paradigm = this;
			tran.id = String.valueOf(tranId++);
			transList.add(tran);
			return tran;
		}
	}
	
	class Transaction {
		TransactionParadigm paradigm;
		String name = "";
		ArrayList routines = new ArrayList();
		boolean closed = false;
		long startTime;
		long endTime;
		String id;
		String[] values;
		
		/**
		 * values is captured before routines is cleared, so getExtraValues keeps returning the
		 * parameters after the routines are released.
		 */
		public void doFinished() {
			closed = true;
			values = getExtraValues();
			routines.clear();
		}
		
		/**
		 * For an open transaction, the end time is the date of its latest routine, cached on first
		 * use; once doFinished has run, endTime was already set by updateTransaction.
		 */
		public long getEndTime() {
			if( endTime == 0 && routines.size() > 0  ) {
				Date d = ((Routine)routines.get(routines.size()-1)).getDate();
				if( d != null ) {
					endTime = d.getTime();
				}
			}
			return endTime;
		}
		
		/**
		 * Concatenates the parameters of each routine in arrival order; a routine type without
		 * tranParams adds nothing.
		 */
		public String[] getExtraValues() {
			String[] result = values;
			if( result == null ) {
				ArrayList list = new ArrayList();
				for( int i = 0 ; i < routines.size() ; i++ ) {
					Routine routine = (Routine)routines.get(i);
					String[] routineValues = routine.getTranParams();
					for( int j = 0 ; j < routineValues.length ; j++ ) {
						list.add(routineValues[j]);
					}
				}
				result = (String[])list.toArray(new String[list.size()]);
			}
			return result;
		}
		
		/**
		 * Called when the last routine arrives, so later records with the same key values start a
		 * new transaction instead of joining this one.
		 */
		public void clearRoutinesKeys() {
			for( int i = 0 ; i < routines.size() ; i++ ) {
				Routine routine = (Routine)routines.get(i);
				if( routine.keys != null ) {
					for( int j = 0 ; j < routine.keys.length ; j++ ) {
						keysRoutines.remove(routine.keys[j]);
					}
				}
			}
		}
	}
	
	/**
	 * One configured step of a transaction type, together with its reading state: the log browser,
	 * the current record and the output file.
	 */
	class RoutineParadigm implements Comparable {
		TransactionParadigm tranParadigm;
		String id;
		String name;
		LogBrowsingManager lbm;
		String filterId;
		String eventFileName;
		int dateIndex = -1;
		int[] colsRefs;
		String routineRefId;
		int[] refColsKeys;
		int[][] colsKeys;
		int tranNameRef = -1;
		int routineIndex;
		FilterCollection lastFilter = null;
		SubRoutineParadigm[] subRoutinesParadigm;
		int[] tranParams;
		
		/**
		 * The record waiting to be processed; null once the source has no more records.
		 */
		LogRecord rec;
		PrintWriter writer;
		
		/**
		 * colsKeys is split first on ";" and then on ",", so "1,2;3" gives two keys, one built
		 * from columns 1 and 2 and one from column 3.
		 */
		public void setConfiguration(Element elem) {
			id = elem.getAttribute("id");
			name = elem.getAttribute("name");
			String lbmId = elem.getAttribute("lbmId");
			try {
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
			}
			catch(Exception e) { e.printStackTrace(); }
			filterId = elem.getAttribute("filterId");			
			eventFileName = elem.getAttribute("eventFileName");
			String colsRefsStr = elem.getAttribute("colsRefs");
			colsRefs = ZalmerioUtil.parseTokensAsInt(colsRefsStr,",");			
			routineRefId = elem.getAttribute("routineRefId");
			refColsKeys = ZalmerioUtil.parseTokensAsInt(elem.getAttribute("refColsKeys"),",");
			String colsKeysStr = elem.getAttribute("colsKeys");
			String[] keys = (colsKeysStr == null) ? (new String[0]) : colsKeysStr.split(";");
			colsKeys = new int[keys.length][];
			for( int i = 0 ; i < keys.length ; i++ ) {
				colsKeys[i] = ZalmerioUtil.parseTokensAsInt(keys[i],",");
			}
			tranNameRef = XMLUtil.getAttribute(elem,"tranNameRef",-1);
			String lastFilterStr = XMLUtil.getAttribute(elem,"lastFilter",null);
			if( lastFilterStr != null && lastFilterStr.length() > 0 ) {
				// When a last filter is configured, isLast tests the record against it instead of
				// using the routine's position.
				lastFilter = lbm.getFilterManager().getFilterCollectionById(lastFilterStr);
			}
			tranParams = ZalmerioUtil.parseTokensAsInt(elem.getAttribute("tranParams"),",");
			
			List list = XMLUtil.getChildsElementsByTagName(elem,"SubRoutine");
			subRoutinesParadigm = new SubRoutineParadigm[list.size()];
			for( int i = 0 ; i< list.size() ; i++ ) {
				Element e = (Element)list.get(i);
				subRoutinesParadigm[i] = new SubRoutineParadigm();
				subRoutinesParadigm[i].setConfiguration(e);
				subRoutinesParadigm[i].routineParadigm = this;
			}
		}	
		
		/**
		 * Opens applications/delek/db/ plus eventFileName, using the log's charset when it has
		 * one, and opens the sub-routine files as well.
		 */
		public void init() throws Exception {						
			lbm.setUsingProxy(false);
			lbm.getDefaultLinearDataBuilder().getLinearDataSource().setTotalDataSource(events.size());
			if( filterId != null && filterId.length() > 0 )
				lbm.getFilterManager().setActiveFilterId(filterId);
			dateIndex = lbm.getRecordMask().getDateColumnIndex();
			if( lbm.getCharset() != null )
				writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream("applications/delek/db/"+eventFileName),lbm.getCharset()));
			else
				writer = new PrintWriter(new FileOutputStream("applications/delek/db/"+eventFileName));
			if( subRoutinesParadigm != null ) {
				for( int i = 0 ; i < subRoutinesParadigm.length ; i++ ) {
					subRoutinesParadigm[i].init();
				}
			}
		}
		
		/**
		 * Skips records reported as special type 2, leaving rec at the next other record or at
		 * null.
		 */
		public void updateNextRecord() {
			while( (rec = getRecord() ) != null && ( rec == null || rec.isSpecialType(2) ) ); 
		}
		
		/**
		 * Fetches exactly one entry per call from the log browser.
		 */
		protected LogRecord getRecord() {
			RecordsMaskTableModel model = lbm.getNextEntries(1);
			if( model.getRowCount() > 0 )
				return (LogRecord)model.getRecordAt(0);
			return null;
		}
		
		public Date getDate() {
			if( rec != null && dateIndex != -1 ) {
				return (Date)rec.getFieldAt(dateIndex);
			}
			return null;
		}
		
		/**
		 * Orders by record date, with null dates last; two null dates, or the same Date object,
		 * compare as equal.
		 */
		public int compareTo(Object o) {
			RoutineParadigm routine2 = (RoutineParadigm)o;
			Date d1 = getDate();
			Date d2 = routine2.getDate();
			if( d1 == d2 ) 
				return 0;
			else if( d1 == null )
				return 1;
			else if( d2 == null )
				return -1;
			else 
				return d1.compareTo(d2);
		}
		
		/**
		 * The routine takes its event id before its sub-routines do, so a routine numbered 7 with
		 * two sub-events gives them 8 and 9.
		 */
		public Routine createRoutine() {
			Routine routine = new Routine();
			routine.paradigm = this;
			routine.rec = rec;
			routine.eventId = getNextEventId();
			
			updateTransaction(routine);
			
			if( subRoutinesParadigm != null ) {
				routine.suboutinesList = new ArrayList();
				for( int i = 0 ; i < subRoutinesParadigm.length ; i++ ) {
					routine.suboutinesList.add(subRoutinesParadigm[i].createSubRoutines(routine));
				}
			}
			
			return routine;
		}
		
		/**
		 * Joins the transaction found under the reference key, or starts a new one; for a type
		 * with only one routine, keys are never registered, so each record gets its own
		 * transaction.
		 */
		protected void updateTransaction(Routine routine) {
			String refKey = createRefKey(routine);
			Transaction tran = ( refKey == null ) ? null : (Transaction)keysRoutines.get(refKey);
			if( tran == null ) {
				tran = tranParadigm.createTransaction();
			}
			routine.tran = tran;
			tran.routines.add(routine);
			if( tranParadigm.routines.size() > 1 ) {
				if( routine.isLast() ) {
					tran.clearRoutinesKeys();
				}
				else {
					routine.keys = createKeys(routine);
					// put mapping routineKey + transaction
					if( routine.keys != null ) {
						for( int i = 0 ; i < routine.keys.length ; i++ ) {
							keysRoutines.put(routine.keys[i],tran);
						}
					}
				}
			}
			
			if( routine.isFirst() ) {
				// The first and last routines must have a date column, since getDate would return
				// null here otherwise.
				tran.startTime = routine.getDate().getTime();
			}
			if( routine.isLast() ) {
				tran.endTime = routine.getDate().getTime();
				tran.doFinished();
			}
			
			// A later routine with tranNameRef set overwrites the name given by an earlier one.
			if( tranNameRef >= 0 ) {
				Object obj = lbm.getRecordMask().getMaskColumn(tranNameRef).format(rec.getFieldAt(tranNameRef));
				if( obj != null ) {
					tran.name = obj.toString();
				}
			}
		}
		
		/**
		 * With routineRefId "R1" and refColsKeys [2,5] formatting to "A" and "B", the key is
		 * "R1_A_B", the same string createKeys builds for routine R1 from those values.
		 */
		protected String createRefKey(Routine routine) {
			if( refColsKeys.length > 0 && routineRefId != null  && routineRefId.length() > 0 ) {				
				RecordMask mask = lbm.getRecordMask();
				StringBuffer buffer = new StringBuffer();
				buffer.append(routineRefId);
				for( int i = 0 ; i < refColsKeys.length ; i++ ) {
					buffer.append("_");
					Object obj = mask.getMaskColumn(refColsKeys[i]).format(rec.getFieldAt(refColsKeys[i]));
					if( obj != null )
						buffer.append(obj);
				}
				return buffer.toString();
			}
			return null;
		}
		
		/**
		 * Each key starts with this routine's id, so a reference key only matches when its
		 * routineRefId names this routine.
		 */
		protected String[] createKeys(Routine ev) {
			if( colsKeys.length > 0 ) {
				String[] result =  new String[colsKeys.length];
				for( int i = 0 ; i < result.length ; i++ ) {
					RecordMask mask = lbm.getRecordMask();
					StringBuffer buffer = new StringBuffer();
					buffer.append(id);
					for( int j = 0 ; j < colsKeys[i].length ; j++ ) {
						buffer.append("_");
						Object obj = mask.getMaskColumn(colsKeys[i][j]).format(rec.getFieldAt(colsKeys[i][j]));
						if( obj != null )
							buffer.append(obj);
					}
					result[i] = buffer.toString();
				}
				return result;
			}
			return null;
		}
		
		public void close() {
			writer.close();
			if( subRoutinesParadigm != null ) {
				for( int i = 0 ; i < subRoutinesParadigm.length ; i++ ) {
					subRoutinesParadigm[i].close();
				}
			}
		}
	}
	
	/**
	 * One processed record, with its event id and its transaction.
	 */
	class Routine {
		RoutineParadigm paradigm;
		Transaction tran;
		long eventId;
		LogRecord rec;
		String[] keys;
		ArrayList suboutinesList;
		
		/**
		 * Writes the transaction id, the event id and the routine id, then one column per colsRefs
		 * entry; an entry of -1 or a null value gives an empty column.
		 */
		protected void writeToFile() {
			RecordMask mask = paradigm.lbm.getRecordMask();
			StringBuffer buffer = new StringBuffer();
			buffer.append(tran != null ? tran.id : "-1");
			buffer.append(",");
			buffer.append(eventId);
			buffer.append(",");
			buffer.append(paradigm.id);
			for( int i = 0 ; i < paradigm.colsRefs.length ; i++ ) {
				buffer.append(",");
				if( paradigm.colsRefs[i] != -1 ) {
					Object obj = getRecordValue(mask,paradigm.colsRefs[i]);
					if( obj != null )
						buffer.append(obj);
				}
			}
			paradigm.writer.println(buffer.toString());
			if( suboutinesList != null ) {
				for( int i = 0 ; i < suboutinesList.size() ; i++ ) {
					SubRoutine[] subRoutines = (SubRoutine[])suboutinesList.get(i);
					for( int j = 0 ; j < subRoutines.length ; j++ ) {
						subRoutines[j].writeToFile();
					}
				}
			}
		}
		
		protected Object getRecordValue(RecordMask mask,int index) {
			return mask.getMaskColumn(index).format(rec.getFieldAt(index));
		}
		
		public Date getDate() {
			if( rec != null && paradigm.dateIndex != -1 ) {
				return (Date)rec.getFieldAt(paradigm.dateIndex);
			}
			return null;
		}
		
		/**
		 * True only at the first position and as the first routine of its transaction, so a
		 * first-position record that joins an existing transaction does not reset its start time.
		 */
		public boolean isFirst() {
			return paradigm.routineIndex == 0 && ( tran == null || tran.routines.size() == 1 );
		}
		
		public boolean isLast() {
			if( paradigm.lastFilter != null ) {
				return paradigm.lastFilter.isRecordAccepted(rec);
			}
			else {
				return paradigm.routineIndex == paradigm.tranParadigm.routines.size()-1;
			}
		}
		
		/**
		 * Returns formatted values, with null turned into an empty string, so their count always
		 * matches tranParams.
		 */
		public String[] getTranParams() {			
			if( paradigm.tranParams != null ) {
				RecordMask mask = paradigm.lbm.getRecordMask();
				String[] result = new String[paradigm.tranParams.length];
				for( int i = 0 ; i < result.length ; i++ ) {
					Object obj = getRecordValue(mask,paradigm.tranParams[i]);
					result[i] = obj == null ? "" : obj.toString();
				}
				return result;
			}
			else
				return new String[0];
		}
	}
	
	
	/**
	 * Splits multi-line fields of a routine's record into separate sub-event lines written to
	 * their own file.
	 */
	class SubRoutineParadigm {
		RoutineParadigm routineParadigm;
		String id;
		String name;
		String eventFileName;
		int[] colsRefs;
		PrintWriter writer;
		
		public void setConfiguration(Element elem) {
			id = elem.getAttribute("id");
			name = elem.getAttribute("name");
			eventFileName = elem.getAttribute("eventFileName");
			String colsRefsStr = elem.getAttribute("colsRefs");
			colsRefs = ZalmerioUtil.parseTokensAsInt(colsRefsStr,",");
		}
		
		public void init() throws Exception {
			if( routineParadigm.lbm.getCharset() != null )
				writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream("applications/delek/db/"+eventFileName),routineParadigm.lbm.getCharset()));
			else
				writer = new PrintWriter(new FileOutputStream("applications/delek/db/"+eventFileName));
		}
		
		public void close() {
			writer.close();
		}
		
		/**
		 * With colsRefs [3,4], where column 3 is "a\nb" and column 4 is "x", it yields two
		 * sub-routines, [a,x] and [b,null].
		 */
		public SubRoutine[] createSubRoutines(Routine routine) {
			RecordMask mask = routine.paradigm.lbm.getRecordMask();
			ArrayList valuesArr = new ArrayList();
			String[] values;
			String val;
			int subRoutinesCount = 0;
			for( int i = 0 ; i  < colsRefs.length ; i++ ) {
				Object obj = (colsRefs[i] == -1 ) ? null : mask.getMaskColumn(colsRefs[i]).format(routine.rec.getFieldAt(colsRefs[i]));
				if( obj != null ) {
					val = obj.toString();
					values = val.split("\n");
					valuesArr.add(values);
					if( values.length > subRoutinesCount )
						subRoutinesCount = values.length;
				}
				else {
					values = new String[0];
					valuesArr.add(values);
				}
			}
			// The number of sub-routines is the line count of the longest field; if every field is
			// null or -1, none are created.
			SubRoutine[] subRoutines = new SubRoutine[subRoutinesCount];
			for( int i = 0 ; i < subRoutines.length ; i++ ) {
				subRoutines[i] = new SubRoutine();
				subRoutines[i].values = new String[colsRefs.length];
				subRoutines[i].routine = routine;
				subRoutines[i].eventId = getNextEventId();
				subRoutines[i].paradigm = this;
			}
			
			for( int i = 0 ; i < valuesArr.size() ; i++ ) {
				values = (String[])valuesArr.get(i);
				for( int j = 0 ; j < values.length ; j++ ) {
					subRoutines[j].values[i] = values[j];
				}
			}
			return subRoutines;
		}
		
		
	}
	
	class SubRoutine {
		SubRoutineParadigm paradigm;
		Routine routine;
		long eventId;
		String[] values = new String[0];
		
		/**
		 * Starts with the same transaction id as its parent routine, so sub-events group with the
		 * same transaction.
		 */
		protected void writeToFile() {
			paradigm.routineParadigm.lbm.getRecordMask();
			StringBuffer buffer = new StringBuffer();
			buffer.append(routine.tran != null ? routine.tran.id : "-1");
			buffer.append(",");
			buffer.append(eventId);
			buffer.append(",");
			buffer.append(paradigm.id);
			for( int i = 0 ; i < values.length ; i++ ) {
				buffer.append(",");
				if( values[i] != null ) {
					buffer.append(values[i]);
				}
			}
			paradigm.writer.println(buffer.toString());
		}
	}

	
	class EventInfo {
		RoutineParadigm routine;
		LogRecord rec;
	}
	
	/**
	 * Uses the same ordering as RoutineParadigm.compareTo, with null dates last.
	 */
	public static final class DateComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			RoutineParadigm routine1 = (RoutineParadigm)o1;
			RoutineParadigm routine2 = (RoutineParadigm)o2;
			Date d1 = routine1.getDate();
			Date d2 = routine2.getDate();
			if( d1 == d2 ) 
				return 0;
			else if( d1 == null )
				return 1;
			else if( d2 == null )
				return -1;
			else 
				return d1.compareTo(d2);
		}
	}
	
	
	
	public static void main(String[] args) throws Exception  {
		// Sets up the site management before the constructor reads the configuration, which looks
		// up log browsers through it.
		SiteManagment.getInstance();
		DelekPumperManager pumper = new DelekPumperManager();
		pumper.startPumpingData();
	}
	
}
