/*
 * Configurable base for factories that build knowledge adapters. Its XML configuration carries a
 * KnowledgeInfo child, which is read into a KnowledgeAdapterInfo and written back out inside the
 * factory's element. The info's type identifies the factory. Subclasses supply
 * createKnowledgeAdapter and may override createKnowledgeAdapterInfo to use their own info class.
 */
package zalmerio.eye.knowledge;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class KnowledgeAdapterFactory extends Configurator {
	public final static String ADAPETR_FACTORY_ELE = "KnowledgeAdapterFactory";

	protected KnowledgeAdapterInfo info;

	protected KnowledgeConfiguration knowledgeConfig;

	public String getTagName() {
		return ADAPETR_FACTORY_ELE;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		// Without a KnowledgeInfo child the existing info is kept, so getType may stay empty.
		Element e = XMLUtil.getFirstElementByTagName(elem, KnowledgeAdapterInfo.INFO_ELE);
		if (e != null) {
			setInfoConfiguration(e);
		}
	}

	protected void setInfoConfiguration(Element elem) {
		info = createKnowledgeAdapterInfo();
		info.setConfiguration(elem);
	}

	/**
	 * Hook used by setInfoConfiguration; override it to return a subclass of KnowledgeAdapterInfo.
	 */
	protected KnowledgeAdapterInfo createKnowledgeAdapterInfo() {
		return new KnowledgeAdapterInfo();
	}

	public void init() {

	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (info != null) {
			Element infoElem = info.getConfiguration(doc);
			if (infoElem != null) {
				elem.appendChild(infoElem);
			}
		}
		return elem;
	}

	public abstract KnowledgeAdapter createKnowledgeAdapter(KnowledgeRequest request);

	public KnowledgeAdapterInfo getInfo() {
		return info;
	}

	public void setInfo(KnowledgeAdapterInfo info) {
		this.info = info;
	}

	public String getType() {
		// Returns an empty string rather than null when no info is set.
		return (info == null ? "" : info.getType());
	}

	public KnowledgeConfiguration getKnowledgeConfig() {
		return knowledgeConfig;
	}

	public void setKnowledgeConfig(KnowledgeConfiguration knowledgeConfig) {
		this.knowledgeConfig = knowledgeConfig;
	}

	public boolean isChanged(boolean doUpdate) {
		return false;
	}

	/**
	 * Two factories are equal when their types match ignoring case, so a factory of type Search
	 * equals one of type search. Two factories without info both report an empty type and are also
	 * equal.
	 */
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof KnowledgeAdapterFactory) {
			KnowledgeAdapterFactory factory = (KnowledgeAdapterFactory) obj;
			return getType().equalsIgnoreCase(factory.getType());
		}
		return false;
	}

}
