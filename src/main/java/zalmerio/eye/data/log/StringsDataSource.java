/*
 * Serves an in-memory array of strings as a log data source, walking it with one shared cursor,
 * `location`. nextLogResult returns the element at the cursor and then moves it forward, while
 * prevLogResult returns the element at the cursor and then moves it back. A position is exchanged
 * as a FileDataReference whose line number and pointer are both the array index. Comparator and
 * reference-builder duties are taken from a freshly built FileDataSource, so these references
 * order and rebuild as file references do.
 */
package zalmerio.eye.data.log;

import java.io.File;
import java.util.Comparator;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;

public class StringsDataSource extends LogDataSource {

	private static final long serialVersionUID = 7399473893210676186L;

	/**
	 * Null when the constructor receives null, after dispose, or after setStrings(null); the
	 * navigation methods check for null and then return nothing or do nothing.
	 */
	protected String[] strings = null;
	/**
	 * Index of the element the next nextLogResult call returns, from 0 up to strings.length; the
	 * value strings.length means the end has been reached.
	 */
	protected int location = 0;

	public StringsDataSource(){
		this.strings = new String[0];
	}

	public StringsDataSource(String[] _strings){
		if(_strings != null){
			this.strings = _strings;
		}
	}

	public String getID(){
		return "StringsDataSource";
	}

	public long getSize(){
		if(strings == null){
			return 0;
		}
		return strings.length;
	}

	public String getName(){
		return "StringsDataSource";
	}

	public LogDataSourceResult nextLogResult()throws Exception{
		// With three strings, successive calls return indexes 0, 1 and 2, and then null because
		// location equals the length.
		if((strings == null) || (strings.length == 0) || (this.location == strings.length)){
			return null;
		}

		LogDataSourceResult res = new LogDataSourceResult();
		res.setLineNumber(location);
		res.setValue(strings[location]);
		res.setID("Rapid Eye");
		location++;
		return res;
	}


	public LogDataSourceResult prevLogResult()throws Exception{
		if((strings == null) || (strings.length == 0) || (this.location <= 0)){
			return null;
		}
		// After reading forward to the end, location equals the length; clamping it to the last
		// index keeps strings[location] in range. For example, with 3 strings and location 3, this
		// returns index 2 and leaves location at 1.
		if(this.location >= strings.length){
			this.location = strings.length - 1;
		}

		LogDataSourceResult res = new LogDataSourceResult();
		res.setLineNumber(location);
		res.setValue(strings[location]);
		res.setID("Rapid Eye");
		location--;
		return res;
	}

	public void goToByRef(DataReference ref)throws Exception{
		// The reference must be a FileDataReference; a line number outside the array leaves the
		// cursor where it was.
		int loc = ((FileDataReference)ref).getLineNumber();
		if((strings != null) && (loc >= 0) && (loc < strings.length)){
			this.location = loc;
		}
	}

	public DataReference getRef()throws Exception{
		return createDataReference(this.location);
	}

	protected DataReference createDataReference(int lineNumber){
		FileDataReference ref = new FileDataReference();
		ref.setLineNumber(lineNumber);
   		ref.setPointer(lineNumber);
   		return ref;
	}

	public DataReference getMedianRef(DataReference from, DataReference to)throws Exception{
		FileDataReference fileRefFrom = (FileDataReference)from;
		FileDataReference fileRefTo = (FileDataReference)to;

		int lineFrom = fileRefFrom == null ? 0 : fileRefFrom.getLineNumber();
		int lineTo = fileRefTo == null ? strings.length : fileRefTo.getLineNumber();
		int lineMiddle = -1;

		if(lineTo >= lineFrom){
			lineMiddle = lineFrom + (lineTo - lineFrom)/2;
			if(lineMiddle == lineFrom){
				return from;
			}

			return createDataReference(lineMiddle);

		}else{
			lineMiddle = lineTo + (lineFrom - lineTo)/2;
			if(lineMiddle == lineTo){
				return to;
			}
			return createDataReference(lineMiddle);
		}
	}

	public void dispose(){
		this.strings = null;
	}

	public void goStart()throws Exception{
		this.location = 0;
	}

	public void goEnd()throws Exception{
		if(this.strings == null){
			return;
		}
		// For an empty array this sets location to -1, but nextLogResult and prevLogResult still
		// return null because of their length checks.
		this.location = this.strings.length -1;
	}



	public Comparator getDataRefComparator(){
		FileDataSource fd = new FileDataSource();
		return fd.getDataRefComparator();
	}

	public File[] getDataAsFiles(){
		return new File[0];
	}

	public DataReferenceBuilder getDataReferenceBuilder(){
		FileDataSource fd = new FileDataSource();
		return fd.getDataReferenceBuilder();
	}

	public void setRootDirectory(File f){
	}

	public JobStatus getJobStatus(){
		return null;
	}

	public String[] getStrings() {
		return strings;
	}

	public void setStrings(String[] strings) {
		this.strings = strings;
	}
}
