/*
 * Holds the results of expression functions for one aggregation case: a list of FunctionResult
 * values and a map of LogFunctionExpressionInfo keyed by function key. Both are read from and
 * written to the basic XML configuration, and its time frames are AggTimeFunctionResult objects.
 * removeOther narrows the case, its info map and every function frame to a single function key.
 * write emits one "*;*"-separated line per function result, and the output file names are derived
 * from the case id.
 */
package zalmerio.eye.reports.agg.result;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Expression functions case result with:
 * - Root result: AggCaseResult, one result for total case
 * - Frames result: List of AggTimeCaseResult, one result for each time frame
 */

public class AggFunctionResult extends AggCaseResult{

	/**
	 * Kept in insertion order; keys may repeat, and lookups return the first match.
	 */
	protected List functions = new ArrayList(); //list of FunctionResult

	/**
	 * Adding info whose key is already present replaces the earlier entry.
	 */
	protected HashMap functionsInfo = new HashMap();

	public AggFunctionResult() {
		super();
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.reports.agg.result.AggCaseResult#createTimeResult()
	 */
	@Override
	protected AggTimeCaseResult createTimeResult(){
		// Frames carry this case's id so they can be matched back to it.
		return new AggTimeFunctionResult(this.getId());
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.reports.agg.result.AggCaseResult#setBasicConfiguration(org.w3c.dom.Element)
	 */
	@Override
	public void setBasicConfiguration(Element elem) {
		super.setBasicConfiguration(elem);

		// Infos are read before results, and both are added to what is already held rather than
		// replacing it.
		List list = XMLUtil.getChildsElementsByTagName(elem, "FunctionExpInfo");
		for(int i=0; i<list.size(); i++){
			Element e = (Element)list.get(i);
			LogFunctionExpressionInfo info = new LogFunctionExpressionInfo();
			info.setConfiguration(e);
			addFunctionInfo(info);
		}

		list = XMLUtil.getChildsElementsByTagName(elem, "FunctionResult");
		for(int i=0; i<list.size(); i++){
			Element e = (Element)list.get(i);
			FunctionResult result = new FunctionResult();
			result.setConfiguration(e);
			addFunctionResult(result);
		}

	}



	/* (non-Javadoc)
	 * @see zalmerio.eye.reports.agg.result.AggCaseResult#setConfiguration(org.w3c.dom.Element)
	 */
	@Override
	public void setConfiguration(Element elem) {
		// A null element leaves the object unchanged.
		if(elem==null){
			return;
		}
		super.setConfiguration(elem);

	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.reports.agg.result.AggCaseResult#getBasicConfiguration(org.w3c.dom.Document)
	 */
	@Override
	public Element getBasicConfiguration(Document doc) {
		Element e = super.getBasicConfiguration(doc);

		// Info elements come out in HashMap iteration order, which is not fixed, and results
		// follow in list order.
		Iterator iter = functionsInfo.values().iterator();
		while(iter.hasNext()){
			LogFunctionExpressionInfo info = (LogFunctionExpressionInfo)iter.next();
			Element elem = info.getConfiguration(doc);
			if(elem!=null){
				e.appendChild(elem);
			}
		}
		for(int i=0; i<functions.size(); i++){
			FunctionResult result = (FunctionResult)functions.get(i);
			Element elem = result.getConfiguration(doc);
			if(elem!=null){
				e.appendChild(elem);
			}
		}

		return e;
	}

	@Override
	public Element getConfiguration(Document doc) {
		return super.getConfiguration(doc);
	}

	public FunctionResult getFunctionResultByKey(String key){
		FunctionResult[] results = getFunctionResults();
		// Scans a copied array; results with a null key never match.
		for(int i=0; results!=null && i<results.length; i++){
			if(results[i].getFunctionKey()!=null && results[i].getFunctionKey().equals(key)){
				return results[i];
			}
		}
		return null;
	}

	/**
	 * @return the functions
	 */
	public List getFunctions() {
		return functions;
	}

	/**
	 * @param functions the functions to set
	 */
	public void setFunctions(List functions) {
		this.functions = functions;
	}

	public FunctionResult[] getFunctionResults(){
		return (FunctionResult[])functions.toArray(new FunctionResult[functions.size()]);
	}

	public void addFunctionResult(String functionKey, String data){
		addFunctionResult(new FunctionResult(functionKey, data));
	}

	public void addFunctionResult(FunctionResult result){
		functions.add(result);
	}


	public void removeOther(String functionKey){

		// An unknown key changes nothing; otherwise only that result, its info if present, and the
		// matching entries in each function frame remain.
		FunctionResult result = getFunctionResultByKey(functionKey);
		if(result != null){
			//remove other function results
			List newFunctions = new ArrayList();
			newFunctions.add(result);
			this.setFunctions(newFunctions);

			//remove other function info results
			HashMap newFunctionInfos = new HashMap();
			// With no info for the key, the info map ends up empty.
			LogFunctionExpressionInfo functionInfo = this.getFunctionInfo(functionKey);
			if(functionInfo!=null){
				newFunctionInfos.put(functionKey, functionInfo);
			}
			this.functionsInfo = newFunctionInfos;

			//remove other function results from frames' results
			Iterator iter = this.framesMap.keySet().iterator();
			while(iter.hasNext()){
				String key = (String)iter.next();
				List list = this.getFramesList(key);
				for(int i=0;i<list.size();i++){
					AggTimeCaseResult timeResult = (AggTimeCaseResult)list.get(i);
					// Frames of other types are left untouched.
					if(timeResult instanceof AggTimeFunctionResult){
						((AggTimeFunctionResult)timeResult).removeOther(functionKey);
					}
				}
			}

	    }

	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.reports.agg.result.AggCaseResult#getOverTimeFile(java.io.File)
	 */
	@Override
	protected File getOverTimeFile(File baseFile){
		// An existing regular file is used as given; otherwise baseFile is a directory, so id "42"
		// gives "aggFunctionTimeFrames_42.log" inside it, and a null baseFile gives a relative
		// path.
		if(baseFile!=null && baseFile.isFile()){
			return baseFile;
		}
		String fileName = "aggFunctionTimeFrames_"+this.id+".log";
		return new File(baseFile, fileName);
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.reports.agg.result.AggCaseResult#getSimpleFile(java.io.File)
	 */
	@Override
	protected File getSimpleFile(File baseFile){
		if(baseFile!=null && baseFile.isFile()){
			return baseFile;
		}
		// Same rule as getOverTimeFile, with a different prefix.
		String fileName = "aggFunctionResults_"+this.id+".log";
		return new File(baseFile, fileName);
	}

	public void addFunctionInfo(LogFunctionExpressionInfo info){
		functionsInfo.put(info.getFunctionKey(), info);
	}

	public LogFunctionExpressionInfo getFunctionInfo(String key){
		return (LogFunctionExpressionInfo)functionsInfo.get(key);
	}

	public LogFunctionExpressionInfo[] getFunctionsInfo(){
		Collection col = functionsInfo.values();
		return (LogFunctionExpressionInfo[])col.toArray(new LogFunctionExpressionInfo[col.size()]);
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.reports.agg.result.AggCaseResult#write(java.io.OutputStream, java.lang.String)
	 */
	@Override
	public void write(OutputStream os, String parentId) throws Exception{
		// One line per function result; with no functions nothing is written.
		for(int i=0; i<functions.size(); i++){
			FunctionResult func = (FunctionResult)functions.get(i);
			write(os, parentId, func);
		}

	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.reports.agg.result.AggCaseResult#writeData(java.io.OutputStream, java.lang.String)
	 */
	@Override
	public void writeData(OutputStream os, String parentId) throws Exception{
		// Data output is the same as write.
		write(os, parentId);
	}

	/**
	 * Write a single function result line, fields separated by "*;*"
	 */
	public void write(OutputStream os, String parentId, FunctionResult result) throws Exception{

		// A line reads instanceKey*;*id*;*name*;*parent*;*start*;*end*;*functionKey*;*data*;*-
		// ending with a newline; a null parentId is written as "-".
		String sep = "*;*";
		StringBuffer sb = new StringBuffer();
		sb.append(getInstanceKey()+sep);
		sb.append(getId()+sep);
		sb.append(getName()+sep);

		sb.append((parentId!=null? parentId:"-")+sep);

		sb.append(getStartTime()+sep);
		sb.append(getEndTime()+sep);

		sb.append(result.getFunctionKey()+sep);
		sb.append(result.getData()+sep);
		sb.append("-");

		sb.append("\n");
		// Encoded with the platform default charset.
		os.write(sb.toString().getBytes());

	}


	/* (non-Javadoc)
	 * @see zalmerio.eye.reports.agg.result.AggCaseResult#getType()
	 */
	@Override
	public String getType() {
		// Type string of this result kind, distinct from the "logDimsAgg" of dimension results.
		return "logFunctionAgg";
	}

}
