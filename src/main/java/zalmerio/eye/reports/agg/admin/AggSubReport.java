/*
 * Holds the case definitions of an aggregation sub-report, each kept in one ordered master list
 * and, depending on its type string, also in one of five category lists. Definitions enter through
 * addReportType, which setConfiguration calls for every Case element it reads; for version 1.0
 * reports it also reads Case elements nested under Dims, Knowledge, Function and Similarity
 * elements. getConfiguration writes only the master list back, as flat Case children. The category
 * getters, id lookups and counts let callers reach one kind of definition without filtering the
 * master list themselves.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.util.XMLUtil;

public class AggSubReport extends SubReport {
	public static final String DIMS_ELE = "Dims";
	public static final String KNOWLEDGE_ELE = "Knowledge";
	public static final String FUNCTION_ELE = "Function";
	public static final String SIMILARITY_ELE = "Similarity";

	protected List cases = new ArrayList();
	protected List dims = new ArrayList();
	protected List knowledge = new ArrayList();
	protected List functions = new ArrayList();
	protected List similarity = new ArrayList();

	/**
	 * Master list of every definition in the order it was added, including those whose type
	 * matches no category; this is the only list that getConfiguration serialises.
	 */
	protected List reportsTypes = new ArrayList();

	public AggSubReport() {
		super();
	}

	public AggSubReport(Report report) {
		super(report);
	}

	public List getCases() {
		return cases;
	}

	/**
	 * Replaces the list reference only; the master list is not updated, so definitions set here
	 * are not saved by getConfiguration.
	 */
	public void setCases(List cases) {
		this.cases = cases;
	}

	public void addCase(AggCaseDefinition aggCase) {
		cases.add(aggCase);
	}

	public void clearCases() {
		cases.clear();
	}

	/**
	 * Returns a new array snapshot, so the id lookups below loop over a copy and the list can
	 * change without affecting a running search.
	 */
	public AggCaseDefinition[] getCasesArr() {
		return (AggCaseDefinition[]) cases.toArray(new AggCaseDefinition[cases.size()]);
	}

	/**
	 * Linear search that returns the first position whose id equals the given one; a null id or no
	 * match gives -1, and with duplicate ids the later ones are never found.
	 */
	public int getCaseIndexById(String id) {
		if (id == null)
			return -1;
		AggCaseDefinition[] arr = getCasesArr();
		for (int i = 0; i < arr.length; i++)
			if (arr[i].getId().equals(id))
				return i;
		return -1;
	}

	public AggCaseDefinition getCaseById(String id) {
		if (id == null)
			return null;
		AggCaseDefinition[] arr = getCasesArr();
		for (int i = 0; i < arr.length; i++)
			if (arr[i].getId().equals(id))
				return arr[i];
		return null;
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to getCasesCount()-1.
	 */
	public AggCaseDefinition getCaseAt(int index) {
		return (AggCaseDefinition) cases.get(index);
	}

	public int getCasesCount() {
		return cases.size();
	}

	public List getDims() {
		return dims;
	}

	public void setDims(List dims) {
		this.dims = dims;
	}

	/**
	 * Adds straight to the dims list and not to the master list, unlike addReportType, so the
	 * entry is not written out by getConfiguration.
	 */
	public void addDims(AggCaseDefinition aggCase) {
		dims.add(aggCase);
	}

	public void clearDims() {
		dims.clear();
	}

	public AggCaseDefinition[] getDimsArr() {
		return (AggCaseDefinition[]) dims.toArray(new AggCaseDefinition[dims.size()]);
	}

	public int getDimsIndexById(String id) {
		if (id == null)
			return -1;
		AggCaseDefinition[] arr = getDimsArr();
		for (int i = 0; i < arr.length; i++)
			if (arr[i].getId().equals(id))
				return i;
		return -1;
	}

	public AggCaseDefinition getDimsById(String id) {
		if (id == null)
			return null;
		AggCaseDefinition[] arr = getDimsArr();
		for (int i = 0; i < arr.length; i++)
			if (arr[i].getId().equals(id))
				return arr[i];
		return null;
	}

	public AggCaseDefinition getDimsAt(int index) {
		return (AggCaseDefinition) dims.get(index);
	}

	public int getDimsCount() {
		return dims.size();
	}

	public List getKnowledgeList() {
		return knowledge;
	}

	public void setKnowledge(List knowledge) {
		this.knowledge = knowledge;
	}

	public void addKnowledge(AggCaseDefinition aggCase) {
		knowledge.add(aggCase);
	}

	public void clearKnowledge() {
		knowledge.clear();
	}

	public AggCaseDefinition[] getKnowledgeArr() {
		return (AggCaseDefinition[]) knowledge.toArray(new AggCaseDefinition[knowledge.size()]);
	}

	public int getKnowledgeIndexById(String id) {
		if (id == null)
			return -1;
		AggCaseDefinition[] arr = getKnowledgeArr();
		for (int i = 0; i < arr.length; i++)
			if (arr[i].getId().equals(id))
				return i;
		return -1;
	}

	public AggCaseDefinition getKnowledgeById(String id) {
		if (id == null)
			return null;
		AggCaseDefinition[] arr = getKnowledgeArr();
		for (int i = 0; i < arr.length; i++)
			if (arr[i].getId().equals(id))
				return arr[i];
		return null;
	}

	public AggCaseDefinition getKnowledgeAt(int index) {
		return (AggCaseDefinition) knowledge.get(index);
	}

	public int getKnowledgeCount() {
		return knowledge.size();
	}

	public List getFunctions() {
		return functions;
	}

	public void setFunctions(List functions) {
		this.functions = functions;
	}

	public void addFunction(AggCaseDefinition aggCase) {
		functions.add(aggCase);
	}

	public void clearFunctions() {
		functions.clear();
	}

	public AggCaseDefinition[] getFunctionArr() {
		return (AggCaseDefinition[]) functions.toArray(new AggCaseDefinition[functions.size()]);
	}

	public int getFunctionIndexById(String id) {
		if (id == null)
			return -1;
		AggCaseDefinition[] arr = getFunctionArr();
		for (int i = 0; i < arr.length; i++)
			if (arr[i].getId().equals(id))
				return i;
		return -1;
	}

	public AggCaseDefinition getFunctionById(String id) {
		if (id == null)
			return null;
		AggCaseDefinition[] arr = getFunctionArr();
		for (int i = 0; i < arr.length; i++)
			if (arr[i].getId().equals(id))
				return arr[i];
		return null;
	}

	public AggCaseDefinition getFunctionAt(int index) {
		return (AggCaseDefinition) functions.get(index);
	}

	public int getFunctionCount() {
		return functions.size();
	}

	public List getSimilarityList() {
		return similarity;
	}

	public void setSimilarity(List similarity) {
		this.similarity = similarity;
	}

	public void addSimilarity(AggCaseDefinition aggCase) {
		similarity.add(aggCase);
	}

	public void clearSimilarity() {
		similarity.clear();
	}

	public AggCaseDefinition[] getSimilarityArr() {
		return (AggCaseDefinition[]) similarity.toArray(new AggCaseDefinition[similarity.size()]);
	}

	public int getSimilarityIndexById(String id) {
		if (id == null)
			return -1;
		AggCaseDefinition[] arr = getSimilarityArr();
		for (int i = 0; i < arr.length; i++)
			if (arr[i].getId().equals(id))
				return i;
		return -1;
	}

	public AggCaseDefinition getSimilarityById(String id) {
		if (id == null)
			return null;
		AggCaseDefinition[] arr = getSimilarityArr();
		for (int i = 0; i < arr.length; i++)
			if (arr[i].getId().equals(id))
				return arr[i];
		return null;
	}

	public AggCaseDefinition getSimilarityAt(int index) {
		return (AggCaseDefinition) similarity.get(index);
	}

	public int getSimilarityCount() {
		return similarity.size();
	}

	/**
	 * Adds one child per master-list entry, in list order, skipping any definition that yields a
	 * null element; category groupings are not written, so reloading the output takes the flat
	 * Case path unless the report version is 1.0.
	 */
	@Override
	public Element getConfiguration(Document doc) {

		Element elem = super.getConfiguration(doc);

		for (int i = 0; i < reportsTypes.size(); i++) {
			AggCaseDefinition caseDef = (AggCaseDefinition) reportsTypes.get(i);
			Element e = caseDef.getConfiguration(doc);
			if (e != null)
				elem.appendChild(e);
		}

		return elem;
	}

	/**
	 * The base configuration must be applied first so that report and its version are available
	 * for the format check that follows.
	 */
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		// With no owning report the version cannot be read, so the element is parsed in the flat
		// format.
		if (report != null && report.getVersion().equals(Report.REPORT_VERSION_1_0)) {
			setConfigurationVersion1(elem);
		} else {
			// Every Case child becomes a new definition routed by addReportType, so its type alone
			// decides its category list.
			List list = XMLUtil.getChildsElementsByTagName(elem, "Case");
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				AggCaseDefinition caseDef = new AggCaseDefinition();
				caseDef.setConfiguration(e);
				addReportType(caseDef);
			}
		}
	}

	/**
	 * Reads the older layout: top-level Case children first, then the Case children of the first
	 * Dims, Knowledge, Function and Similarity elements in that order, each group optional.
	 * Category is still decided by each definition's type, not by which wrapper element it sat
	 * under.
	 */
	public void setConfigurationVersion1(Element elem) {

		List list = XMLUtil.getChildsElementsByTagName(elem, "Case");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			AggCaseDefinition caseDef = new AggCaseDefinition();
			caseDef.setConfiguration(e);
			addReportType(caseDef);
		}

		Element dimElem = XMLUtil.getFirstElementByTagName(elem, DIMS_ELE);

		if (dimElem != null) {
			list = XMLUtil.getChildsElementsByTagName(dimElem, "Case");
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				AggCaseDefinition caseDef = new AggCaseDefinition();
				caseDef.setConfiguration(e);
				addReportType(caseDef);
			}
		}

		Element knowledgeElem = XMLUtil.getFirstElementByTagName(elem, KNOWLEDGE_ELE);

		if (knowledgeElem != null) {
			list = XMLUtil.getChildsElementsByTagName(knowledgeElem, "Case");
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				AggCaseDefinition caseDef = new AggCaseDefinition();
				caseDef.setConfiguration(e);
				addReportType(caseDef);
			}
		}

		Element functionElem = XMLUtil.getFirstElementByTagName(elem, FUNCTION_ELE);

		if (functionElem != null) {
			list = XMLUtil.getChildsElementsByTagName(functionElem, "Case");
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				AggCaseDefinition caseDef = new AggCaseDefinition();
				caseDef.setConfiguration(e);
				addReportType(caseDef);
			}
		}

		Element similarityElem = XMLUtil.getFirstElementByTagName(elem, SIMILARITY_ELE);

		if (similarityElem != null) {
			list = XMLUtil.getChildsElementsByTagName(similarityElem, "Case");
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				AggCaseDefinition caseDef = new AggCaseDefinition();
				caseDef.setConfiguration(e);
				addReportType(caseDef);
			}
		}
	}

	public List getReportTypes() {
		return reportsTypes;
	}

	public void setReportTypes(List reportsTypes) {
		this.reportsTypes = reportsTypes;
	}

	/**
	 * Appends to the master list, then files the definition by type; for example "tranAgg" goes to
	 * cases, "tranFunctionAgg" to functions, and an unknown type stays only in the master list.
	 * The type must be non-null because equals is called on it.
	 */
	public void addReportType(AggCaseDefinition aggCase) {
		reportsTypes.add(aggCase);
		String type = aggCase.getType();
		if (type.equals("logAgg") || type.equals("tranAgg"))
			addCase(aggCase);
		else if (type.equals("logDimsAgg")) {
			addDims(aggCase);
		} else if (type.equals("logFunctionAgg") || type.equals("tranFunctionAgg")) {
			addFunction(aggCase);
		} else if (type.equals("logKnowledgeAgg")) {
			addKnowledge(aggCase);
		} else if (type.equals("logSimilarityAgg")) {
			addSimilarity(aggCase);
		}
	}

	/**
	 * Only the master list is emptied; the five category lists keep their entries, so call their
	 * own clear methods as well when rebuilding.
	 */
	public void clearReportTypes() {
		reportsTypes.clear();
	}

	public AggCaseDefinition[] getReportTypesArr() {
		return (AggCaseDefinition[]) reportsTypes.toArray(new AggCaseDefinition[reportsTypes.size()]);
	}

	/**
	 * Same first-match search as the category lookups, over the master list; null or missing ids
	 * give -1.
	 */
	public int getReportTypeIndexById(String id) {
		if (id == null)
			return -1;
		AggCaseDefinition[] arr = getReportTypesArr();
		for (int i = 0; i < arr.length; i++)
			if (arr[i].getId().equals(id))
				return i;
		return -1;
	}

	public AggCaseDefinition getReportTypeById(String id) {
		if (id == null)
			return null;
		AggCaseDefinition[] arr = getReportTypesArr();
		for (int i = 0; i < arr.length; i++)
			if (arr[i].getId().equals(id))
				return arr[i];
		return null;
	}

	public AggCaseDefinition getReportTypeAt(int index) {
		return (AggCaseDefinition) reportsTypes.get(index);
	}

	public int getReportTypesCount() {
		return reportsTypes.size();
	}

}
