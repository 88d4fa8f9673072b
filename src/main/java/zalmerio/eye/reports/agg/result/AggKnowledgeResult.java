/*
 * Aggregate case result for knowledge findings: it keeps an ordered list of AggKnowledgeData
 * entries and carries them as child elements of its XML configuration. It saves its time frames,
 * plus each distinct knowledge result, to log files. Its time frames are created as
 * AggTimeKnowledgeResult, which writeKnowledgeResults relies on when it casts every frame. Merging
 * appends another instance's entries and re-sorts them with the comparator from
 * LogKnowledgeAggCaseTask.
 */
package zalmerio.eye.reports.agg.result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.common.filters.KnowledgeResultFilter;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.agg.admin.LogKnowledgeAggCaseTask;
import zalmerio.eye.util.XMLUtil;

public class AggKnowledgeResult extends AggCaseResult {
	
	/**
	 * Entries stay in insertion order until sort or a merge reorders them, and the list may hold
	 * duplicates.
	 */
	protected List results = new ArrayList();
	
	
	
	
	/**
	 * Every frame built for this case is a knowledge frame tied to this case's id.
	 */
	@Override
	protected AggTimeCaseResult createTimeResult() {
		return new AggTimeKnowledgeResult(getId());
	}

	@Override
	public void setBasicConfiguration(Element elem) {
		super.setBasicConfiguration(elem);
		
	}

	/**
	 * Runs the base configuration first, then appends one entry per AggKnowledgeData child.
	 * Existing entries are kept, so loading twice duplicates them.
	 */
	@Override
	public void setConfiguration(Element elem) {
		if(elem == null)  {
			return;
		}
		
		super.setConfiguration(elem);
		
		List list = XMLUtil.getChildsElementsByTagName(elem, AggKnowledgeData.AGG_KNOW_DATA_TAG);
		
		for(int i = 0; i < list.size(); i++) {
			Element e = (Element)list.get(i);
			
			AggKnowledgeData result = new AggKnowledgeData();
					

			result.setConfiguration(e);
			
			addKnowledgeResult(result);
		}
		
	}

	@Override
	public Element getBasicConfiguration(Document doc) {
		return super.getBasicConfiguration(doc);
	}

	/**
	 * Builds the base element plus one child per entry in list order, so setConfiguration reads
	 * them back in the same order.
	 */
	@Override
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		
		for(int i = 0; i < results.size(); i++) {
			AggKnowledgeData result = (AggKnowledgeData)results.get(i);
			Element elem = result.getConfiguration(doc);
			if(elem != null) {
				e.appendChild(elem);
			}
		}
		
		return e;
	}
	
	public AggKnowledgeData getKnowledgeResultByKey(String key) {
		return getKnowledgeResultByKey(null, key);
	}

	/**
	 * A linear scan that returns the first match. A null or empty type matches any type, entries
	 * without a knowledge result are skipped, and the key must match exactly.
	 */
	public AggKnowledgeData getKnowledgeResultByKey(String type, String key) {
		AggKnowledgeData[] results = getKnowledgeResults();
		for(int i = 0; results != null && i < results.length; i++) {
			if(results[i].getKnowledgeResult() != null && 
					(type == null || type.length() == 0 || results[i].getKnowledgeResult().getType().equals(type)) && 
					results[i].getKnowledgeResult().getKey().equals(key)) {
				return results[i];
			}
		}
		return null;
	}
	public List getKnowledgeResultsList() {
		return results;
	}


	/**
	 * Returns null for an index outside the list rather than throwing.
	 */
	public AggKnowledgeData getKnowledgeResultAt(int index) {
		if(results != null) {
			if(index >= 0 && index < results.size()) {
				return (AggKnowledgeData)results.get(index);
			}
		}
		return null;
	}

	public void setKnowledgeResults(List results) {
		this.results = results;
	}

	public AggKnowledgeData[] getKnowledgeResults() {
		return (AggKnowledgeData[])results.toArray(new AggKnowledgeData[results.size()]);
	}
	
	/**
	 * Keeps entries whose type matches exactly, in list order, and returns an empty array when
	 * none match.
	 */
	public AggKnowledgeData[] getKnowledgeResultsByType(String type) {
		List list = new ArrayList();
		for(int i = 0; i < results.size(); i++) {
			AggKnowledgeData data = (AggKnowledgeData)results.get(i);
			if(type.equals(data.getKnowledgeResult().getType())) {
				list.add(data);
			}
		}
		return (AggKnowledgeData[])list.toArray(new AggKnowledgeData[list.size()]);
	}


	public void addKnowledgeResult(KnowledgeResult result, long total) {
		addKnowledgeResult(new AggKnowledgeData(result, total));
	}

	public void addKnowledgeResult(AggKnowledgeData result) {
		results.add(result);
	}

	public void sort() {
		Collections.sort(results, LogKnowledgeAggCaseTask.knowledgeCompare);
	}


	/**
	 * An existing regular file is used as is. Otherwise the argument is taken as a directory and
	 * the name is resolved inside it, or relative to the working directory when the argument is
	 * null.
	 */
	@Override
	protected File getOverTimeFile(File baseFile) {
		if(baseFile != null && baseFile.isFile()) {
			return baseFile;
		} else {
			String fileName = "aggKnowledgeTimeFrames.log";
			return new File(baseFile, fileName);
		}
	}
	
	/**
	 * Uses the same name as getKnowledgeFile, so simple results and knowledge lines resolve to the
	 * same file.
	 */
	@Override
	protected File getSimpleFile(File baseFile) {
		if(baseFile != null && baseFile.isFile()) {
			return baseFile;
		} else {
			String fileName = "aggKnowledgeResults.log";
			return new File(baseFile, fileName);
		}
	}
	
	protected File getKnowledgeFile(File baseFile) {
		if(baseFile != null && baseFile.isFile()) {
			return baseFile;
		} else {
			String fileName = "aggKnowledgeResults.log";
			return new File(baseFile, fileName);
		}
	}
	
	/**
	 * When baseFile is an existing file, both targets are that file. The knowledge stream then
	 * opens in append mode and writes after the frame data instead of truncating it. With a
	 * directory the two go to separate files, and the knowledge file is overwritten. Errors are
	 * logged rather than thrown, and both streams are closed.
	 */
	@Override
	public void saveOverTimeData(File baseFile) {
		File resultFile = getOverTimeFile(baseFile);
		File knowledgeFile = getKnowledgeFile(baseFile);
		
		FileOutputStream fos = null;
		FileOutputStream knowledgeFos = null;
		try {
			fos = new FileOutputStream(resultFile);
			writeDataOverTime(fos, getId());
			knowledgeFos = new FileOutputStream(knowledgeFile, knowledgeFile.equals(resultFile));
			writeKnowledgeResults(knowledgeFos, getId());
		} catch (Exception e) {
			log.error("Failed to save statistics totals for "+getName());
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for " + id, e);
				}
			}
			if(knowledgeFos != null) {
				try {
					knowledgeFos.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Walks every frame under every frame key and writes each knowledge result once per key; a key
	 * already written from an earlier frame is skipped. Entries without a knowledge result are
	 * ignored.
	 */
	public void writeKnowledgeResults(OutputStream os, String parentId) throws Exception {
		Set knowledgeSet = new HashSet();
		Iterator iter = framesMap.keySet().iterator();
		while(iter.hasNext()) {
			String key = (String)iter.next();
			List list = getFramesList(key);
			for(int i = 0; i < list.size(); i++) {
				AggTimeKnowledgeResult result = (AggTimeKnowledgeResult)list.get(i);
				AggKnowledgeData[] data = result.getKnowledgeResults();
				for(int j = 0; j < data.length; j++) {
					if(data[j].getKnowledgeResult() != null) {
						KnowledgeResult kr = data[j].getKnowledgeResult();
						if(!knowledgeSet.contains(kr.getKey())) {
							writeKnowledgeResult(kr, os);
							knowledgeSet.add(kr.getKey());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes one line: "ZALMERIO_START*;*", then fields each ending in "*;* ". Messages, filters and
	 * subjects are joined with "@;@". Line breaks inside values become spaces, so every result
	 * stays on one line. The bytes use the platform default charset.
	 */
	public void writeKnowledgeResult(KnowledgeResult result, OutputStream os) throws Exception {
		String sep = "*;* ";
		StringBuffer sb = new StringBuffer();
		sb.append("ZALMERIO_START").append("*;*");
		// The configuration slot is written as "default" on every line.
		String conf = "default";
		sb.append(conf + sep);
		// Only the key is trimmed. The other values are appended through string concatenation, so
		// a null one is written as the text "null".
		sb.append(result.getKey().trim() + sep);
		sb.append(result.getType() + sep);
		sb.append(result.getName() + sep);
		sb.append(result.getRepositoryId() + sep);
		sb.append(result.getRiskLevel() + sep);
		sb.append(result.getConfidenceLevel() + sep);
		sb.append(result.getDescription() + sep);
		StringBuffer buffer = new StringBuffer();
		List messages = result.getMessages();
		if(messages != null) {
			for(int i = 0; i < messages.size(); i++) {
				String message = (String)messages.get(i);
				if(buffer.length() > 0) {
					buffer.append("@;@");
				}
				buffer.append(message);
			}
		}
		sb.append(buffer.toString() + sep);
		
		buffer = new StringBuffer();
		KnowledgeResultFilter[] filters = result.getFilters();
		if(filters != null) {
			for(int i = 0; i < filters.length; i++) {
				// Filters whose configuration string is null are left out entirely, with no empty
				// slot, while null messages or subjects appear as "null".
				String filter =filters[i].getConfigurationAsStr();
				if(filter != null) {
					if(buffer.length() > 0) {
						buffer.append("@;@");
					}
					buffer.append(filter);
				}
			}
		}
		sb.append(buffer.toString() + sep);
		
		buffer = new StringBuffer();
		String[] subjects = result.getSubjects();
		if(subjects != null) {
			for(int i = 0; i < subjects.length; i++) {
				String subject = subjects[i];
				if(buffer.length() > 0) {
					buffer.append("@;@");
				}
				buffer.append(subject);
			}
		}
		sb.append(buffer.toString() + sep);
		
		String str = sb.toString();
		// Done before the newline is added, so the terminator is the line's only break.
		str = str.replaceAll("\\r?\\n", " ");
		str += "\n";
		os.write(str.getBytes());
	}
	
	@Override
	public String getType() {
		return "logKnowledgeAgg";
	}

	/**
	 * Gives the copy its own list, so adding to one does not change the other, while the entries
	 * themselves are shared. Returns null when the base clone does.
	 */
	@Override
	public Object clone() {
		AggKnowledgeResult result = (AggKnowledgeResult)super.clone();
		if(result == null) {
			return null;
		}
		result.results = new ArrayList(results);
		return result;
	}

	/**
	 * Other result types are ignored. Entries are appended without removing duplicates, then the
	 * whole list is re-sorted.
	 */
	@Override
	public void mergeResults(AggCaseResult result) {
		if(result instanceof AggKnowledgeResult) {
			AggKnowledgeResult knwoledgeResult = (AggKnowledgeResult)result;
			results.addAll(knwoledgeResult.results);
			sort();
		}
	}

	/**
	 * The key is only the type, "logKnowledgeAgg", so any two instances of this class give the
	 * same key whatever their id or name.
	 */
	@Override
	public String getMergeKey() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(getType());
		
		return buffer.toString();
	}

	/**
	 * Pushes the unit to every current entry; entries added later keep whatever unit they already
	 * had.
	 */
	@Override
	public void setSourceUnit(ReportRuntimeUnit sourceUnit) {
		super.setSourceUnit(sourceUnit);
		
		if(results != null) {
			for(int i = 0; i < results.size(); i++) {
				AggKnowledgeData data = (AggKnowledgeData)results.get(i);
				data.setSourceUnit(sourceUnit);
			}
		}
	}

}
