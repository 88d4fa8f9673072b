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

import zalmerio.eye.data.util.similarity.admin.filters.SimilarityResultsBucketFilter;
import zalmerio.eye.data.util.similarity.result.SimilarityResultInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.agg.admin.LogSimilarityAggCaseTask;
import zalmerio.eye.util.XMLUtil;

/**
 * Holds aggregation result of log similarity computation.
 * 
 */
public class AggSimilarityResult extends AggCaseResult {

	/**
	 * List results.
	 */
	protected List results = new ArrayList();

	/**
	 * Similarity aggregation info.
	 */
	protected SimilarityResultInfo info;
	
	/**
	 * Main column name.
	 */
	protected String mainColumnName = null;

	/**
	 * No arg constructor.
	 * 
	 */
	public AggSimilarityResult() {
		super();

	}

	/**
	 * Create case tree node.
	 * 
	 * @return node
	 */
	protected AggTimeCaseResult createTimeResult() {
		return new AggTimeSimilarityResult(getId());
	}

	/**
	 * Initialize basic configuration from XML element.
	 * 
	 * @param elem
	 *            xml element
	 */
	public void setBasicConfiguration(Element elem) {
		super.setBasicConfiguration(elem);
	}

	/**
	 * Initialize configuration from XML element.
	 * 
	 * @param elem
	 *            xml element
	 */
	public void setConfiguration(Element elem) {
		if (elem == null)
			return;

		super.setConfiguration(elem);

		//----------- similarity results
		List list = XMLUtil.getChildsElementsByTagName(elem,
				"AggSimilarityData");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			AggSimilarityData result = new AggSimilarityData();
			result.setConfiguration(e);
			addSimilarityResult(result);
		}

	}

	/**
	 * Gets xml element with basic configuration to describe object state.
	 * 
	 * @param doc
	 *            xml document related to configuration element
	 * @return element
	 */
	public Element getBasicConfiguration(Document doc) {

		return super.getBasicConfiguration(doc);
	}

	/**
	 * Gets xml element to describe object state.
	 * 
	 * @param doc
	 *            xml document related to configuration element
	 * @return element
	 */
	public Element getConfiguration(Document doc) {

		Element e = super.getConfiguration(doc);

		for (int i = 0; i < results.size(); i++) {
			AggSimilarityData result = (AggSimilarityData) results.get(i);
			Element elem = result.getConfiguration(doc);
			if (elem != null)
				e.appendChild(elem);
		}

		return e;
	}

	public AggSimilarityData getSimilarityResultByKey(String key) {
		return getSimilarityResultByKey(null, key);
	}

	/**
	 * Returns computation results by key from all aggregated results by key.
	 * 
	 * @param type
	 *            similarity results type
	 * @param key
	 *            row result key
	 * @return computation result or null if it is not found.
	 */
	public AggSimilarityData getSimilarityResultByKey(String type, String key) {
		AggSimilarityData[] results = getSimilarityResults();
		for (int i = 0; results != null && i < results.length; i++) {
			// A row matches when its bucket's similarity key equals the key and, if a type is
			// given and non-empty, its type equals that type. It also matches when the bucket's
			// short key equals the key, whatever the type. The first match in list order wins.
			if ((results[i].getSimilarityResult() != null && (type == null
					|| type.length() == 0 || results[i].getSimilarityResult()
					.getType().equals(type)) && results[i]
					.getSimilarityResult().getSimilarityKey().equals(key))
					|| (results[i].getSimilarityResult() != null
							&& results[i].getSimilarityResult().getShortKey() != null && results[i]
							.getSimilarityResult().getShortKey().equals(key)))
				return results[i];
		}
		return null;
	}

	/**
	 * Get list with all similarity results.
	 * 
	 * @return List
	 */
	public List getSimilarityResultsList() {
		return results;
	}

	public AggSimilarityData getSimilarityResultAt(int index) {		
		if (results != null && index >= 0 && index < results.size()) {
			return (AggSimilarityData) results.get(index);
		}
		return null;
	}

	/**
	 * Set all similarity results.
	 * 
	 * @param results
	 *            list
	 */
	public void setSimilarityResults(List results) {
		this.results = results;
	}

	/**
	 * Get similarity results as array.
	 * 
	 * @return array
	 */
	public AggSimilarityData[] getSimilarityResults() {
		// This is a snapshot: adding to or sorting the list later does not change an array already
		// returned.
		return (AggSimilarityData[]) results
				.toArray(new AggSimilarityData[results.size()]);
	}

	/**
	 * Get similarity results by type as array.
	 * 
	 * @return array
	 */
	public AggSimilarityData[] getSimilarityResultsByType(String type) {
		List list = new ArrayList();
		for (int i = 0; i < results.size(); i++) {
			AggSimilarityData data = (AggSimilarityData) results.get(i);
			// The type must be non-null, and every entry must hold a bucket, because getType is
			// called on it without a check.
			if (type.equals(data.getSimilarityResult().getType()))
				list.add(data);
		}
		return (AggSimilarityData[]) list.toArray(new AggSimilarityData[list
				.size()]);
	}

	/**
	 * Add the similarity result.
	 * 
	 * @param result
	 *            result rules bucket
	 */
	public void addSimilarityResult(SimilarityResultsBucket result, long total) {
		addSimilarityResult(new AggSimilarityData(result, total));
	}

	/**
	 * Add the similarity result.
	 * 
	 * @param result
	 *            result data
	 */
	public void addSimilarityResult(AggSimilarityData result) {
		results.add(result);
	}

	/**
	 * Sort results using the similarity comparator.
	 */
	public void sort() {
		// Sorts the shared list in place, so arrays taken earlier keep their old order.
		Collections.sort(results, LogSimilarityAggCaseTask.similarityCompare);
	}

	protected File getOverTimeFile(File baseFile) {
		// An existing regular file is used as is. Any other value, including null, is treated as a
		// directory. A null parent gives a bare file name relative to the working directory.
		if (baseFile != null && baseFile.isFile())
			return baseFile;

		String fileName = "aggSimilarityTimeFrames.log";

		return new File(baseFile, fileName);
	}

	protected File getSimpleFile(File baseFile) {
		if (baseFile != null && baseFile.isFile())
			return baseFile;

		String fileName = "aggSimilarityResults.log";

		return new File(baseFile, fileName);
	}

	protected File getSimilarityFile(File baseFile) {
		if (baseFile != null && baseFile.isFile())
			return baseFile;

		String fileName = "aggSimilarityResults.log";

		return new File(baseFile, fileName);
	}

	/**
	 * Save statistics results over time.
	 * 
	 * @param baseFile
	 *            destination position
	 */
	public void saveOverTimeData(File baseFile) {
		// The time-frame data and the bucket definitions go to two streams, each opened only after
		// the previous write succeeded.
		File resultFile = getOverTimeFile(baseFile);
		File similarityFile = getSimilarityFile(baseFile);
		FileOutputStream fos = null;
		FileOutputStream similarityFos = null;
		try {
			fos = new FileOutputStream(resultFile);
			writeDataOverTime(fos, getId());

			similarityFos = new FileOutputStream(similarityFile,
					similarityFile.equals(resultFile));
			writeSimilarityResults(similarityFos, getId());

		} catch (Exception e) {
			// Any failure stops the remaining writes and is logged without its cause. A file
			// opened before the failure may be left partly written. Both streams are still closed
			// below.
			log.error("Failed to save statistics totals for " + getName());

		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for " + id, e);
				}
			}

			if (similarityFos != null) {
				try {
					similarityFos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void writeSimilarityResults(OutputStream os, String parentId)
			throws Exception {

		// A bucket can appear in many frames, but each similarity key is written once, the first
		// time it is met.
		Set similaritySet = new HashSet();

		Iterator iter = framesMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			List list = getFramesList(key);
			for (int i = 0; i < list.size(); i++) {
				AggTimeSimilarityResult result = (AggTimeSimilarityResult) list
						.get(i);
				AggSimilarityData[] data = result.getSimilarityResults();

				for (int j = 0; j < data.length; j++) {
					if (data[j].getSimilarityResult() != null) {
						SimilarityResultsBucket bucket = data[j]
								.getSimilarityResult();
						//check to duplicate
						if (!similaritySet.contains(bucket.getSimilarityKey())) {

							writeSimilarityResultsBucket(bucket, os);
							//add into set
							similaritySet.add(bucket.getSimilarityKey());
						}
					}
				}

			}
		}
	}

	public void writeSimilarityResultsBucket(
			SimilarityResultsBucket bucket, OutputStream os) throws Exception {
		// The line layout is: ZALMERIO_START, class, short key, type, name[@;@description], risk,
		// confidence, similarity key, filters. Each field is separated by "*;*".
		// getAggSimilarityResultFromRecord splits on "*;*" and reads the fields by position, so
		// the order must not change.
		String sep = "*;* ";

		StringBuffer sb = new StringBuffer();
		//prefix
		sb.append("ZALMERIO_START").append("*;*");
		//bucket class
		sb.append("default" + sep);
		//key
		sb.append(bucket.getShortKey() + sep);
		//type
		String type = bucket.getType() != null ? bucket.getType() : "-";
		sb.append(type + sep);
		//description
		String desc = info != null ? bucket.getDescriptionFromObject(info)
				: bucket.getDescription();
		String name = bucket.getName();
		if (desc != null && desc.length() > 0)
			name += "@;@" + desc;

		sb.append(name + sep);
		//risk level
		sb.append(bucket.getRiskLevel() + sep);
		//confidence level
		sb.append(bucket.getConfidenceLevel() + sep);
		// similarity key
		sb.append(bucket.getSimilarityKey() + sep);
		// filters
		StringBuffer filterBuffer = new StringBuffer();
		SimilarityResultsBucketFilter[] filters = bucket.getFilters();
		if (filters != null) {
			for (int i = 0; i < filters.length; i++) {
				String filter = filters[i].getConfigurationAsStr();
				if (filter != null) {
					if (filterBuffer.length() > 0)
						filterBuffer.append("@;@");
					filterBuffer.append(filter);
				}
			}
		}
		sb.append(filterBuffer.toString() + sep);
		//new line ! have to remove any kind of CR LF
		String str = sb.toString();
		// Embedded line breaks would split one bucket across several log records, so they are
		// flattened to spaces and each bucket ends with exactly one newline.
		str = str.replaceAll("\\r?\\n", " ");
		str += "\n";

		// Encoded with the platform default charset.
		os.write(str.getBytes());

	}

	public String getType() {
		return "logSimilarityAgg";
	}

	/**
	 * Clone result data.
	 * 
	 * @return cloned data
	 */
	public Object clone() {
		//part is done in super class
		AggSimilarityResult result = (AggSimilarityResult) super.clone();
		if (result == null)
			return null;

		// The list is new, but the AggSimilarityData elements are shared with the original.
		result.results = new ArrayList(this.results);

		return result;
	}

	/**
	 * Specified method is called when merging agg computation result to current
	 * data result.
	 * 
	 * @param result
	 *            agg result
	 */
	public void mergeResults(AggCaseResult result) {
		if (result instanceof AggSimilarityResult) {
			AggSimilarityResult simiResult = (AggSimilarityResult) result;
			
			//add results
			this.results.addAll(simiResult.results);
			sort();
			
			//set main column name
			if(this.getMainColumnName() == null || this.getMainColumnName().length() == 0) {
				if(simiResult.getMainColumnName() != null && simiResult.getMainColumnName().length() > 0) {
					this.setMainColumnName("Main Column");
				}				
			} else {
				if(simiResult.getMainColumnName() == null || simiResult.getMainColumnName().length() == 0) {
					this.setMainColumnName("Main Column");
				} else {
					if(!this.getMainColumnName().equalsIgnoreCase(simiResult.getMainColumnName())) {
						this.setMainColumnName("Main Column");
					}					
				}				
			}
		}
	}

	/**
	 * Return a key to merge result data. This key may be same for different
	 * results.
	 * 
	 * @return merge key
	 */
	public String getMergeKey() {
		StringBuffer buffer = new StringBuffer();

		// The key is only the type, so every similarity result merges with every other one.
		buffer.append(getType());

		return buffer.toString();
	}

	/**
	 * Set aggregation results source.
	 * 
	 * @param sourceUnit
	 *            source unit
	 */
	public void setSourceUnit(ReportRuntimeUnit sourceUnit) {
		// Each held entry gets the same source unit as this result.
		super.setSourceUnit(sourceUnit);
		if (this.results != null) {
			for (int i = 0; i < this.results.size(); i++) {
				AggSimilarityData data = (AggSimilarityData) this.results.get(i);
				data.setSourceUnit(sourceUnit);
			}
		}
	}

	public SimilarityResultInfo getInfo() {
		return info;
	}

	public void setInfo(SimilarityResultInfo info) {
		this.info = info;
	}	
	
	public String getMainColumnName() {
		return mainColumnName;
	}

	public void setMainColumnName(String mainColumnName) {
		this.mainColumnName = mainColumnName;
	}	
	

}
