/*
 * Serializes a single pattern string, a set of log signatures and a list of pattern replace
 * statements to and from an XML element. The replace statements are nested under a PatternExt
 * child element, and updateReplacePattern applies them in sequence to a pattern.
 */
package zalmerio.eye.knowledge.log.prepattern.impl;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.log.prepattern.LogAdminSignature;
import zalmerio.eye.knowledge.log.prepattern.PrePatternLogAdminHandler;
import zalmerio.eye.knowledge.util.ReplacePattern;
import zalmerio.eye.util.XMLUtil;

/**
 * A pre-pattern handler configured with a single ZalmeRio pattern, optional log signatures and
 * replace statements applied to the pattern.
 */
public class SimplePatternLogAdminHandler extends PrePatternLogAdminHandler {
	public static final String ZALMERIO_PATTERN_ATT = "zalmerioPattern";
	public static final String PATTERN_EXT_ATT = "PatternExt";
	
	
	protected LogAdminSignature[] signatures;
	protected String zalmerioPattern = "";
	/**
	 * Starting from an empty array makes updateReplacePattern return its input unchanged until
	 * statements are configured.
	 */
	protected ReplacePattern[] patternReplaceStatments = new ReplacePattern[0];


	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (zalmerioPattern != null) {
			elem.setAttribute(ZALMERIO_PATTERN_ATT, zalmerioPattern);
		}
		if (signatures != null) {
			for (int i = 0; i < signatures.length; i++) {
				Element e = signatures[i].getConfiguration(doc);
				if (e != null) {
					elem.appendChild(e);
				}
			}
		}
		// The PatternExt element is always written, even when it has no children, so a round trip
		// through setConfiguration resets the statements to an empty array.
		Element e = doc.createElement(PATTERN_EXT_ATT);
		if (patternReplaceStatments != null) {
			for (int i = 0; i < patternReplaceStatments.length; i++) {
				Element e1 = patternReplaceStatments[i].getConfiguration(doc);
				if (e1 != null) {
					e.appendChild(e1);
				}
			}
		}
		elem.appendChild(e);
		return elem;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// A missing attribute gives an empty pattern rather than null, so getConfiguration still
		// writes the attribute.
		setZalmerioPattern(XMLUtil.getAttribute(elem, ZALMERIO_PATTERN_ATT, ""));
		List list = XMLUtil.getChildsElementsByTagName(elem, "LogSignature");
		if (list != null) {
			// Signatures are replaced only when a list is returned; otherwise the previous array
			// is kept.
			signatures = new LogAdminSignature[list.size()];
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				LogAdminSignature sign = new LogAdminSignature();
				sign.setConfiguration(e);
				signatures[i] = sign;
			}
		}	
		// Without a PatternExt child, the previously held replace statements stay in place.
		Element e = XMLUtil.getFirstElementByTagName(elem, PATTERN_EXT_ATT);
		if (e != null) {
			list = XMLUtil.getChildsElementsByTagName(e, "ReplacePattern");
			if (list != null) {
				patternReplaceStatments = new ReplacePattern[list.size()];
				for (int i = 0; i < list.size(); i++) {
					Element e1 = (Element) list.get(i);
					patternReplaceStatments[i] = new ReplacePattern();
					patternReplaceStatments[i].setConfiguration(e1);
				}
			}	
		}	
	}


	public LogAdminSignature[] getSignatures() {
		return signatures;
	}


	public void setSignatures(LogAdminSignature[] signatures) {
		this.signatures = signatures;
	}


	public String getZalmerioPattern() {
		return zalmerioPattern;
	}


	public void setZalmerioPattern(String zalmerioPattern) {
		this.zalmerioPattern = zalmerioPattern;
	}
	

	public ReplacePattern[] getPatternReplaceStatments() {
		return patternReplaceStatments;
	}

	public void setPatternReplaceStatments(
			ReplacePattern[] patternReplaceStatments) {
		this.patternReplaceStatments = patternReplaceStatments;
	}

	/**
	 * Each statement receives the output of the one before it, so with statements A then B the
	 * result is B(A(pattern)). A null array returns the pattern unchanged.
	 */
	protected String updateReplacePattern(String pattern) {
		if (patternReplaceStatments != null) {
			for (int i = 0; i < patternReplaceStatments.length; i++) {
				pattern = patternReplaceStatments[i].updatePattern(pattern);
			}
		}
		return pattern;
	}

}
