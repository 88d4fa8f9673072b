package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Date search results.
 * Used in case of search by timestamp.
 */

public class DateSearchResult {
    /**
     * minDocument..maxDocument is an inclusive run of consecutive document ids; each end keeps the
     * doc base it was recorded with.
     */
    protected int minDocument;
    protected int maxDocument;
    protected int minDocumentDocBase;
    protected int maxDocumentDocBase;
    /**
     * Maps each doc base (Integer) to the smallest document (Integer) seen for that base in this
     * run.
     */
    protected HashMap docBaseMinDoc = new HashMap();
    /**
     * Built by updateDocsBasesMinDocsList; it stays null until then, and getDocBaseForDocument
     * returns -1 while it is null.
     */
    protected List docsBasesMinDocsList = null;
    protected HashMap minDocToDocBase = new HashMap();
    protected boolean updated = false;
    protected boolean isMinRefResult = false;
    protected boolean isMaxRefResult = false;

    /**
     * Initiates search result with one document.
     * @param document document
     * @param docBase document base
     */
    public DateSearchResult(int document, int docBase) {
        this.minDocument = document;
        this.maxDocument = document;
        this.minDocumentDocBase = docBase;
        this.maxDocumentDocBase = docBase;
        updateDocBaseMinDoc(document, docBase);
    }

    /**
     * Updates minimial doc for document base.
     * @param document document
     * @param docBase doc base
     */
    public void updateDocBaseMinDoc(int document, int docBase) {
        // Keeps only the smallest document per doc base, so adding documents in any order gives
        // the same map.
        Integer documentInt = new Integer(document);
        Integer docBaseInt = new Integer(docBase);
        if (docBaseMinDoc.containsKey(docBaseInt)) {
            int minDocBaseDoc = (Integer)docBaseMinDoc.get(docBaseInt);
            if (document < minDocBaseDoc) {
                docBaseMinDoc.put(docBaseInt, documentInt);
            }
        }
        else {
            docBaseMinDoc.put(docBaseInt, documentInt);
        }
    }

    /**
     * Updates documents bases min documents list.
     */
    public void updateDocsBasesMinDocsList() {
        // Built only once. Changes made to docBaseMinDoc after the first call are not seen by the
        // list or the reverse map.
        if (updated) {
            return;
        }
        docsBasesMinDocsList = new ArrayList();
        //Iterate threw min doc doc base map
        Iterator it = docBaseMinDoc.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            Integer docBase = (Integer)entry.getKey();
            Integer doc = (Integer)entry.getValue();
            // Reverse map from a base's min document back to the base, used by
            // getDocBaseForDocument.
            minDocToDocBase.put(doc, docBase);
            docsBasesMinDocsList.add(doc);
        }
        //Sort min docs list
        Collections.sort(docsBasesMinDocsList);
        updated = true;
    }

    /**
     * Finds document base for document.
     * @param doc document
     * @return document base or -1 if none was found.
     */
    public int getDocBaseForDocument(int doc) {
        // Returns the base of the last min document that is <= doc. Example: bases 0 and 100 with
        // min docs 5 and 100 give the list [5, 100]; doc 120 gives 100, doc 7 gives 0 and doc 3
        // gives -1.
        int lastDocBase = -1;
        if (docsBasesMinDocsList != null) {
            for (int i = 0; i < docsBasesMinDocsList.size(); i++) {
                Integer docBaseMinDoc = (Integer)docsBasesMinDocsList.get(i);
                if (docBaseMinDoc.intValue() > doc) {
                    return lastDocBase;
                }
                else {
                    lastDocBase = (Integer)minDocToDocBase.get(docBaseMinDoc);
                }
            }
            return lastDocBase;
        }
        return lastDocBase;
    }

    /**
     * Gets number of documents.
     * @return number of documents
     */
    public int getNumberOfDocuments() {
        // This is max - min, one less than the inclusive count: the run 5..9 gives 4.
        return maxDocument - minDocument;
    }

    /**
     * Gets minimal document.
     * @return document
     */
    public int getMinDocument() {
        return minDocument;
    }

    public void setMinDocument(int minDocument) {
        this.minDocument = minDocument;
    }

    /**
     * Gets maximal document.
     * @return document
     */
    public int getMaxDocument() {
        return maxDocument;
    }

    public void setMaxDocument(int maxDocument) {
        this.maxDocument = maxDocument;
    }

    /**
     * Gets minimal document base.
     * @return document base
     */
    public int getMinDocumentDocBase() {
        return minDocumentDocBase;
    }

    public void setMinDocumentDocBase(int minDocumentDocBase) {
        this.minDocumentDocBase = minDocumentDocBase;
    }

    /**
     * Gets maximal document base
     * @return document base
     */
    public int getMaxDocumentDocBase() {
        return maxDocumentDocBase;
    }

    public void setMaxDocumentDocBase(int maxDocumentDocBase) {
        this.maxDocumentDocBase = maxDocumentDocBase;
    }

    /**
     * String representation.
     * @return string representation
     */
    public String toString() {
    		return (getMinDocument() + "(" + getMinDocumentDocBase() + ") - " + getMaxDocument() + "(" + getMaxDocumentDocBase() + "). isMinRefResult = " + isMinRefResult() + ", isMaxRefResult = " + isMaxRefResult());
    }

	public HashMap getDocBaseMinDoc() {
		return docBaseMinDoc;
	}

	/**
	 * Stores the given map itself, so the two results share it and later updates show in both.
	 */
	public void setDocBaseMinDoc(HashMap docBaseMinDoc) {
		this.docBaseMinDoc = docBaseMinDoc;
	}

	public boolean isMinRefResult() {
		return isMinRefResult;
	}

	public void setMinRefResult(boolean isMinRefResult) {
		this.isMinRefResult = isMinRefResult;
	}

	public boolean isMaxRefResult() {
		return isMaxRefResult;
	}

	public void setMaxRefResult(boolean isMaxRefResult) {
		this.isMaxRefResult = isMaxRefResult;
	}
}
