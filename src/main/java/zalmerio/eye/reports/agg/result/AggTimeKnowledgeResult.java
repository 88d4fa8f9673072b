/*
 * Holds a time-window result made of AggKnowledgeData entries, each wrapping a KnowledgeResult and
 * a count. Entries are kept in insertion order in results and indexed by the KnowledgeResult key
 * in resultsMap. The DOM round-trip adds "AggKnowledgeData" children after the base attributes,
 * and write emits one line per entry. getKnowledgeResultsByType filters the entries by the
 * KnowledgeResult type.
 */
package zalmerio.eye.reports.agg.result;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.util.XMLUtil;

public class AggTimeKnowledgeResult extends AggTimeCaseResult
	{
	protected List results = new ArrayList();
	protected HashMap resultsMap = new HashMap();
	protected String knowledge;

	public static final String AGG_TIME_KNOWLEDGE_RESULT_CLASS_KEY = "3";

	public AggTimeKnowledgeResult()
		{
		}

	public AggTimeKnowledgeResult(String knowledge)
		{
		this.knowledge = knowledge;
		}

	public void setConfiguration(Element elem)
		{
		if (elem == null)
			return;

		super.setConfiguration(elem);

		List list = XMLUtil.getChildsElementsByTagName(elem, "AggKnowledgeData");

		for (int i = 0; i < list.size(); i++)
			{
			Element e = (Element) list.get(i);

			AggKnowledgeData result = new AggKnowledgeData();
			result.setConfiguration(e);

			addKnowledgeResult(result);
			}

		}

	public Element getConfiguration(Document doc)
		{
		Element e = super.getConfiguration(doc);

		for (int i = 0; i < results.size(); i++)
			{
			AggKnowledgeData result = (AggKnowledgeData) results.get(i);

			Element elem = result.getConfiguration(doc);
			if (elem != null)
				e.appendChild(elem);
			}

		return e;

		}

	/**
	 * Column order differs from AggTimeDimsResult: the timestamp comes seventh, followed by the
	 * knowledge name, the trimmed result key and a closing "-".
	 */
	public void write(OutputStream os, String parentId) throws Exception
		{
		String sep = "*;*";
		StringBuffer sbAll = new StringBuffer();

		for (int i = 0; i < results.size(); i++)
			{
			// Each line is built in its own buffer so that the line-break replacement touches only
			// field content, not the terminators appended to sbAll.
			StringBuffer sb = new StringBuffer();
			AggKnowledgeData result = (AggKnowledgeData) results.get(i);

			sb.append(getClassKey() + sep);
			sb.append((parentId != null ? parentId : "-") + sep);
			sb.append(getStartTime() + sep);
			sb.append(getEndTime() + sep);
			sb.append((getFrameKey() != null ? getFrameKey() : "-") + sep);
			sb.append(result.getTotal() + sep);
			sb.append(System.currentTimeMillis() + sep);
			sb.append((getKnowledge() != null ? getKnowledge() : "-") + sep);
			// Every entry needs a non-null KnowledgeResult with a non-null key, or this line
			// throws.
			sb.append(result.getKnowledgeResult().getKey().trim() + sep);

			sb.append("-");
			String str = sb.toString();
			// Any CR/LF inside the fields becomes a space, so "a\r\nb" is written as "a b" and
			// each record stays on one line.
			str = str.replaceAll("\\r?\\n", " ");
			sbAll.append(str);
			sbAll.append("\n");
			}
		
		String enc = getEncoding();
		
		byte[] bytes = enc == null?sbAll.toString().getBytes():sbAll.toString().getBytes(enc);
	        
		os.write(bytes);

		}

	public List getKnowledgeResultsList()
		{
		return results;
		}

	public void setResults(List results)
		{
		// Only the list is replaced, and getKnowledgeResultByKey still reads resultsMap.
		this.results = results;
		}

	public AggKnowledgeData[] getKnowledgeResults()
		{
		return (AggKnowledgeData[]) results.toArray(new AggKnowledgeData[results.size()]);
		}

	/**
	 * type must be non-null because equals is called on it. Entries with a null type never match,
	 * and no matches give an empty array.
	 */
	public AggKnowledgeData[] getKnowledgeResultsByType(String type)
		{
		List list = new ArrayList();
		for (int i = 0; i < results.size(); i++)
			{
			AggKnowledgeData data = (AggKnowledgeData) results.get(i);
			if (type.equals(data.getKnowledgeResult().getType()))
				list.add(data);
			}
		return (AggKnowledgeData[]) list.toArray(new AggKnowledgeData[list.size()]);
		}

	public AggKnowledgeData getKnowledgeResultByKey(String key)
		{
		return (AggKnowledgeData) resultsMap.get(key);
		}

	public void addKnowledgeResult(KnowledgeResult result, long total)
		{
		addKnowledgeResult(new AggKnowledgeData(result, total));
		}

	public void addKnowledgeResult(AggKnowledgeData result)
		{
		results.add(result);
		// The map is keyed by the untrimmed key, while write outputs the trimmed one. A duplicate
		// key keeps both list entries, but the map keeps only the later one.
		resultsMap.put(result.getKnowledgeResult().getKey(), result);
		}

	public String getKnowledge()
		{
		return knowledge;
		}

	public void setKnowledge(String knowledge)
		{
		this.knowledge = knowledge;
		}
		
	public String getClassKey()
		{
		return AGG_TIME_KNOWLEDGE_RESULT_CLASS_KEY;
		}
	}
