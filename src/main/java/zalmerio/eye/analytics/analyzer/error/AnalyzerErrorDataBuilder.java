/*
 * Rebuilds AnalyzerErrorData objects from the rows of a log read through a LogBrowsingManager.
 * getAnalyzerErrorDatasFromLbm rewinds the data source and pages through it, and updateFromModel
 * walks each page. For each row, getAnalyzerErrorDataFromRecord creates an instance of the class
 * its first field names and adds it to one shared AnalyzerErrorDatas. isCancel is checked between
 * pages and rows; after dispose, reading returns null.
 */
package zalmerio.eye.analytics.analyzer.error;

import java.util.Date;
import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.computation.impl.SubjectComputationResults;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.Configurator;

public class AnalyzerErrorDataBuilder  {
	
	public static final String analyzerErrorDataResultsLbmId = "analyzerErrorDataResults"; 
				
	protected static int leapSize = 1000;
	
	protected LogBrowsingManager lbm;
	/**
	 * Created once per builder, so each read appends to the entries collected by earlier reads.
	 */
	protected AnalyzerErrorDatas analyzerErrorDatas = new AnalyzerErrorDatas();
	protected boolean isCancel = false;
	protected static HashMap compResultsTypesMap = null;
	
	static {
		compResultsTypesMap = new HashMap();
		
		compResultsTypesMap.put("Subject", SubjectComputationResults.class.getName());
		
	}
	
	public AnalyzerErrorDataBuilder() {
		
	}
	
	public AnalyzerErrorDataBuilder(LogBrowsingManager lbm) {
		this();
		this.lbm = lbm;
		try {	
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		}	
		catch(Exception ex) {
			
		}
	}
	
	
	public AnalyzerErrorDatas getAnalyzerErrorDatasFromLbm() {
		
		if (lbm == null) {
			return null;
		}
		
		try {
		
			lbm.getLinearDataBuilder().getLinearDataSource().update();
			
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			
			lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
			
			RecordsMaskTableModel model = lbm.getNextEntries(leapSize);
	
			int i = 0;	
			// Stops at the first empty page; any exception, such as a non-numeric weight in a row,
			// ends the loop and the entries gathered so far are returned.
			while (!isCancel && (model.getRowCount() > 0)) {
				updateFromModel(model);
				i = i + model.getRowCount();
				model = lbm.getNextEntries(leapSize);
			}
			
		}		
		catch(Exception ex) {
			
		}
				
		return analyzerErrorDatas;
		
	}

	
	public void updateFromModel(RecordsMaskTableModel model) {

		for (int i=0; (!isCancel && 
						i < model.getRowCount()); i++) {
			LogRecord rec = (LogRecord)model.getRecordAt(i);
			getAnalyzerErrorDataFromRecord(rec);
		}
		
	}
	
	
	protected AnalyzerErrorData getAnalyzerErrorDataFromRecord(Record rec) {
		
		Object[] fields = rec.getAllFields();
		
		String cls = null;
			
		AnalyzerErrorData errorData = null;
		// Fields follow the serialized order: code or class name, Date, analyzer key, error key,
		// weight text, extra data.
		String clsKey = (String)fields[0];
		if (clsKey == null) {
			return null;
		}
		
		cls = AnalyzerError.getClassStringFromKey(clsKey);
			
		// an unknown key is taken as the class name itself
		if (cls == null) {
			cls = clsKey;
		}
		
		// Names that cannot be loaded or do not extend AnalyzerErrorData give null, and nothing is
		// added.
		if (!isErrorDataClass(cls)) {
			return null;
		}
		
		errorData = (AnalyzerErrorData)Configurator.createInstance(cls);
		
		Date errorTime = (Date)fields[1];
		String analyzerKey = (String)fields[2];
		String errorKey = (String)fields[3];
		String weightStr = (String)fields[4];
		int weight = Integer.parseInt(weightStr);
		
		String extraDataString = (String)fields[5];
		
			
		// The stored code, not the resolved class name, is kept as type, so writing the record
		// back gives the same first field.
		errorData.setType(clsKey);
		errorData.setTimestamp(errorTime.getTime());
		errorData.setAnalyzerKey(analyzerKey);
		errorData.setErrorKey(errorKey);
		errorData.setWeight(weight);
		errorData.loadData(extraDataString);
		
		analyzerErrorDatas.addErrorData(errorData);
		
		return errorData;
	}
	
	private static boolean isErrorDataClass(String cls) {
		try {
			// Loads without running static initializers; LinkageError is caught separately because
			// it is not an Exception.
			Class c = Class.forName(cls, false, AnalyzerErrorData.class.getClassLoader());
			return AnalyzerErrorData.class.isAssignableFrom(c);
		}
		catch(Exception ex) {
			return false;
		}
		catch(LinkageError err) {
			return false;
		}
	}


	public LogBrowsingManager getLbm() {
		return lbm;
	}


	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
		try {	
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		}	
		catch(Exception ex) {
			
		}
	}
	
	public void dispose() {
		if (this.lbm != null) 
			this.lbm.dispose();
		this.lbm = null;
		
	}
		
	
}
