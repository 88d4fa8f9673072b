/*
 * Holds the settings of a LogAdmin XML element and converts them both ways. setConfiguration reads
 * two flags, a list of LogAdminSignature children and an optional FileNameExt child with
 * ReplacePattern entries, and getConfiguration writes the same layout back into a given Document.
 * Values absent from the input keep their defaults or earlier values, so reading into a fresh
 * object and writing it out reproduces the structure with defaults filled in.
 */
package zalmerio.eye.template.log;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.log.prepattern.LogAdminSignature;
import zalmerio.eye.knowledge.util.ReplacePattern;
import zalmerio.eye.util.XMLUtil;

/**
 * Contains information required to identify and allow reading of log template data
 */
public class LogAdminTemplate {
	/**
	 * Tag of the element this class reads and writes; LogTemplate finds its child element by this
	 * name.
	 */
	public static final String LOG_ADMIN_TAG = "LogAdmin";
	public static final String USE_IN_SCAN_ATT = "useInScan";
	public static final String USE_PATTEN_ONLY_ATT = "patternOnly";
	/**
	 * Although grouped with the attribute names, this is the tag of the child element that holds
	 * the ReplacePattern list and the isFullPath attribute.
	 */
	public static final String FILE_NAME_EXT_ATT = "FileNameExt";
	public static final String IS_FULL_PATH_EXT_ATT = "isFullPath";
	public static final String USE_VALIDATION_ATT = "useValidation";

	/**
	 * identification patterns
	 */
	protected LogAdminSignature[] signatures;
	protected boolean useInScan = false;
	protected boolean usePatternOnly = false;
	/**
	 * Starts as an empty array so callers can loop over it without a null check until a setter
	 * replaces it.
	 */
	protected ReplacePattern[] fileReplaceStatments = new ReplacePattern[0];
	protected boolean isFileFullPath = false;
	/**
	 * Validation stays on unless the XML sets useValidation to false.
	 */
	protected boolean useValidation = true;

	/**
	 * Build object from xml definition
	 * 
	 * @param elem
	 */
	public void setConfiguration(Element elem) {
		this.setUseInScan(XMLUtil.getAttribute(elem, USE_IN_SCAN_ATT, false));
		this.setUsePatternOnly(XMLUtil.getAttribute(elem, USE_PATTEN_ONLY_ATT, false));

		// If no LogSignature list comes back, signatures keeps its previous value, which is null
		// on a new object.
		List list = XMLUtil.getChildsElementsByTagName(elem, "LogSignature");
		if (list != null) {
			// One signature per LogSignature child, kept in document order.
			signatures = new LogAdminSignature[list.size()];
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				LogAdminSignature sign = new LogAdminSignature();
				sign.setConfiguration(e);
				signatures[i] = sign;
			}
		}

		Element e = XMLUtil.getFirstElementByTagName(elem, FILE_NAME_EXT_ATT);
		if (e != null) {
			list = XMLUtil.getChildsElementsByTagName(e, "ReplacePattern");
			if (list != null) {
				fileReplaceStatments = new ReplacePattern[list.size()];
				for (int i = 0; i < list.size(); i++) {
					Element e1 = (Element) list.get(i);
					fileReplaceStatments[i] = new ReplacePattern();
					fileReplaceStatments[i].setConfiguration(e1);
				}
			}
			
			setFileFullPath(XMLUtil.getAttribute(e, IS_FULL_PATH_EXT_ATT, false));
			// useValidation is read from the LogAdmin element, not from FileNameExt, and only when
			// FileNameExt exists; otherwise the field keeps its current value.
			setUseValidation( XMLUtil.getAttribute(elem,USE_VALIDATION_ATT, true) );
		}
	}

	/**
	 * Return template as Element
	 * 
	 * @param doc
	 * @return
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(LOG_ADMIN_TAG);
		elem.setAttribute(USE_IN_SCAN_ATT, String.valueOf(isUseInScan()));
		elem.setAttribute(USE_PATTEN_ONLY_ATT, String.valueOf(isUsePatternOnly()));

		if (signatures != null) {
			for (int i = 0; i < signatures.length; i++) {
				Element e = signatures[i].getConfiguration(doc);
				if (e != null)
					elem.appendChild(e);
			}
		}

		// FileNameExt is emitted even with no patterns, so its isFullPath attribute survives a
		// round trip.
		Element e = doc.createElement(FILE_NAME_EXT_ATT);
		if (fileReplaceStatments != null) {
			for (int i = 0; i < fileReplaceStatments.length; i++) {
				Element e1 = fileReplaceStatments[i].getConfiguration(doc);
				if (e1 != null)
					e.appendChild(e1);
			}
		}
		e.setAttribute(IS_FULL_PATH_EXT_ATT, String.valueOf(isFileFullPath()));
		// Written on the LogAdmin element, the same place setConfiguration reads it from.
		elem.setAttribute(USE_VALIDATION_ATT, String.valueOf(isUseValidation()) );
		
		elem.appendChild(e);

		return elem;
	}

	public LogAdminSignature[] getSignatures() {
		return signatures;
	}

	public void setSignatures(LogAdminSignature[] signatures) {
		this.signatures = signatures;
	}

	public boolean isUseInScan() {
		return useInScan;
	}

	public void setUseInScan(boolean useInScan) {
		this.useInScan = useInScan;
	}

	public boolean isUsePatternOnly() {
		return usePatternOnly;
	}

	public void setUsePatternOnly(boolean usePatternOnly) {
		this.usePatternOnly = usePatternOnly;
	}

	public ReplacePattern[] getFileReplaceStatments() {
		return fileReplaceStatments;
	}

	public void setFileReplaceStatments(ReplacePattern[] fileReplaceStatments) {
		this.fileReplaceStatments = fileReplaceStatments;
	}

	public boolean isFileFullPath() {
		return isFileFullPath;
	}

	public void setFileFullPath(boolean isFileFullPath) {
		this.isFileFullPath = isFileFullPath;
	}

	public boolean isUseValidation() {
		return useValidation;
	}

	public void setUseValidation(boolean useValidation) {
		this.useValidation = useValidation;
	}

}
