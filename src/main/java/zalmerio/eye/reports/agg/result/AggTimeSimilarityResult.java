/*
 * Holds a time-window result made of AggSimilarityData entries, each wrapping a
 * SimilarityResultsBucket and a count. Entries are kept in insertion order in results and indexed
 * by the bucket's similarity key in resultsMap. The DOM round-trip adds "AggSimilarityData"
 * children after the base attributes, and write emits one line per entry.
 * getSimilarityResultsByType filters the entries by bucket type.
 */
package zalmerio.eye.reports.agg.result;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;
import zalmerio.eye.util.XMLUtil;

public class AggTimeSimilarityResult extends AggTimeCaseResult
	{
	protected List results = new ArrayList();
	protected HashMap resultsMap = new HashMap();
	protected String similarity;

	public static final String AGG_TIME_SIMILARITY_RESULT_CLASS_KEY = "5";

	public AggTimeSimilarityResult()
		{
		}

	public AggTimeSimilarityResult(String similarity)
		{
		this.similarity = similarity;
		}

	public void setConfiguration(Element elem)
		{
		if (elem == null)
			return;

		super.setConfiguration(elem);

		List list = XMLUtil.getChildsElementsByTagName(elem, "AggSimilarityData");

		for (int i = 0; i < list.size(); i++)
			{
			Element e = (Element) list.get(i);

			AggSimilarityData result = new AggSimilarityData();
			result.setConfiguration(e);

			addSimilarityResult(result);
			}

		}

	public Element getConfiguration(Document doc)
		{
		Element e = super.getConfiguration(doc);

		for (int i = 0; i < results.size(); i++)
			{
			AggSimilarityData result = (AggSimilarityData) results.get(i);

			Element elem = result.getConfiguration(doc);
			if (elem != null)
				e.appendChild(elem);
			}

		return e;

		}

	/**
	 * Uses the same column layout as AggTimeKnowledgeResult: class key, parent, start, end, frame
	 * key, count, timestamp, similarity name, the bucket's short key and a closing "-".
	 */
	public void write(OutputStream os, String parentId) throws Exception
		{
		String sep = "*;*";
		StringBuffer sbAll = new StringBuffer();

		for (int i = 0; i < results.size(); i++)
			{
			// A per-line buffer keeps the line-break replacement away from the terminators
			// appended to sbAll.
			StringBuffer sb = new StringBuffer();
			AggSimilarityData result = (AggSimilarityData) results.get(i);

			sb.append(getClassKey() + sep);
			sb.append((parentId != null ? parentId : "-") + sep);
			sb.append(getStartTime() + sep);
			sb.append(getEndTime() + sep);
			sb.append((getFrameKey() != null ? getFrameKey() : "-") + sep);
			sb.append(result.getTotal() + sep);
			sb.append(System.currentTimeMillis() + sep);
			sb.append((getSimilarity() != null ? getSimilarity() : "-") + sep);
			// Lines carry getShortKey, while resultsMap is indexed by getSimilarityKey. Every
			// entry needs a non-null bucket and short key.
			sb.append(result.getSimilarityResult().getShortKey().trim() + sep);
			sb.append("-");

			String str = sb.toString();
			// Embedded CR/LF becomes a space, so that each entry stays on one physical line.
			str = str.replaceAll("\\r?\\n", " ");
			sbAll.append(str);
			sbAll.append("\n");
			}

		String enc = getEncoding();

		byte[] bytes = enc == null?sbAll.toString().getBytes():sbAll.toString().getBytes(enc);
	
		os.write(bytes);

		}

	public List getSimilarityResultsList()
		{
		return results;
		}

	public void setResults(List results)
		{
		// Only the list is replaced, and getSimilarityResultByKey still reads resultsMap.
		this.results = results;
		}

	public AggSimilarityData[] getSimilarityResults()
		{
		return (AggSimilarityData[]) results.toArray(new AggSimilarityData[results.size()]);
		}

	public AggSimilarityData[] getSimilarityResultsByType(String type)
		{
		List list = new ArrayList();
		for (int i = 0; i < results.size(); i++)
			{
			AggSimilarityData data = (AggSimilarityData) results.get(i);
			// type must be non-null. No matches give an empty array.
			if (type.equals(data.getSimilarityResult().getType()))
				list.add(data);
			}
		return (AggSimilarityData[]) list.toArray(new AggSimilarityData[list.size()]);
		}

	public AggSimilarityData getSimilarityResultByKey(String key)
		{
		return (AggSimilarityData) resultsMap.get(key);
		}

	public void addSimilarityResult(SimilarityResultsBucket result, long total)
		{
		addSimilarityResult(new AggSimilarityData(result, total));
		}

	public void addSimilarityResult(AggSimilarityData result)
		{
		results.add(result);
		// A duplicate similarity key keeps both list entries, but the map keeps only the later
		// one.
		resultsMap.put(result.getSimilarityResult().getSimilarityKey(), result);
		}

	public String getSimilarity()
		{
		return similarity;
		}

	public void setSimilarity(String similarity)
		{
		this.similarity = similarity;
		}
		
	public String getClassKey()
		{
		return AGG_TIME_SIMILARITY_RESULT_CLASS_KEY;
		}
	}
