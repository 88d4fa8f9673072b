/*
 * Pairs a SimilarityResultsBucket with a long total and an optional source unit, and writes or
 * reads only the total as an XML attribute.
 */
package zalmerio.eye.reports.agg.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.util.XMLUtil;

public class AggSimilarityData{

		public static final String AGG_SIMILARITY_DATA_TAG = "AggSimilarityData";

		public static final String TOTAL_ATT = "total";

		protected SimilarityResultsBucket result;

		protected long total;
		protected ReportRuntimeUnit sourceUnit = null;

		public AggSimilarityData() {
		}

    	public AggSimilarityData(SimilarityResultsBucket result, long total) {
    		this.result = result;
    		this.total = total;

    	}

    	/**
		 * @return Returns the result.
		 */
		public SimilarityResultsBucket getSimilarityResult() {
			return result;
		}

		/**
		 * @param result The result to set.
		 */
		public void setSimilarityResult(SimilarityResultsBucket result) {
			this.result = result;
		}

		/**
		 * @return Returns the total.
		 */
		public long getTotal() {
			return total;
		}

		/**
		 * @param total The total to set.
		 */
		public void setTotal(long total) {
			this.total = total;
		}

		
		/**
		 * A null element is ignored; only the total is read, leaving the bucket and source unit
		 * unchanged.
		 */
		public void setConfiguration(Element elem) {
			if (elem == null)
				return;
			setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0l));
		}

		/**
		 * The element is created by the document but not appended to it; it is returned for the
		 * caller to append.
		 */
		public Element getConfiguration(Document doc) {
			Element e = doc.createElement(AGG_SIMILARITY_DATA_TAG);
			e.setAttribute(TOTAL_ATT, String.valueOf(getTotal()));
			return e;
		}


		/**
		 * Uses the runtime class name, so each subclass yields its own key.
		 */
		protected String getInstanceKey()	{
			return this.getClass().getName();
		}
		
		
		public ReportRuntimeUnit getSourceUnit() {
			return sourceUnit;
		}

		public void setSourceUnit(ReportRuntimeUnit sourceUnit) {
			this.sourceUnit = sourceUnit;
		}
				
    }
