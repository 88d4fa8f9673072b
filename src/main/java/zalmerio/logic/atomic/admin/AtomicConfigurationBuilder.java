/*
 * Base for builders that load the atomic paradigm configuration and keep it current.
 * setConfiguration must run first: it builds one BuilderHandlerCreator per BuilderHandler element,
 * and the change check, the update and handler creation all walk that array.
 * getAtomicConfiguration creates the manager once through the subclass and links it back to this
 * builder. The abstract methods leave the storage of paradigms and data sources to subclasses.
 */
package zalmerio.logic.atomic.admin;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.admin.handlers.BuilderHandlerCreator;
import zalmerio.logic.atomic.data.AtomicBuilderHandler;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.sources.xplg.XplgDataSource;

public abstract class AtomicConfigurationBuilder implements XmlCofingFile {
	public final static String ATOMIC_CONF_ELE = "AtomicConfiguration";
	public final static String CLASS_KEY = "class";

	protected BuilderHandlerCreator[] creators;
	protected AtomicConfigurationManager config;

	public Element getConfiguration(Document doc) {
		return null;
	}

	public void setConfiguration(Element elem) {

		List list = XMLUtil.getChildsElementsByTagName(elem, "BuilderHandler");

		creators = new BuilderHandlerCreator[list.size()];
		Element e = null;
		// Each builderKey attribute is the class name of a creator, which is then configured from
		// its own element.
		for(int i = 0;i < creators.length;i++){
			e = (Element)list.get(i);
			String className = e.getAttribute("builderKey");
			creators[i] = (BuilderHandlerCreator)ClassResourceManager.createObject(className);
			creators[i].setConfiguration(e);
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one manager; later calls return the
	 * same instance.
	 */
	public synchronized AtomicConfigurationManager getAtomicConfiguration() {
		if (config == null) {
			config = createAtomicConfiguration();

			config.setConfigurationBuilder(this);
		}
		return (config);
	}

	

	public void reload() {
		// Only resets the repository counters here; subclasses extend it to reload their data.
		AtomicDataRepository.resetCounters();

	}

	public abstract AtomicConfigurationManager createAtomicConfiguration();

	public abstract void saveAtomic(AtomicModelParadigm paramAtomicModelParadigm);

	public abstract void deleteAtomic(String id);

	public abstract void deleteDataSource(String id);

	public abstract void saveDataSource(XplgDataSource xplgDs);

	public abstract Object getAtomicDescriptor(Document doc, AtomicModelParadigm paramAtomicModelParadigm);

	public abstract AtomicModelParadigm createAtomicFromDescriptor(Object descriptor);

	public abstract Object getDataSourceDescriptor(Document doc, XplgDataSource xplgDs);

	public abstract XplgDataSource createDataSourceFromDescriptor(Object descriptor);

	public void updateConfiguration() {
		// Only creators that report a change are asked to update their builder handler.
		for (int i = 0; i < creators.length; i++) {
			if (creators[i].isConfigurationChanged()) {
				creators[i].updateBuilderHandler();
			}
		}
	}

	public boolean isConfigurationChanged() {
		for (int i = 0; i < creators.length; i++) {
			if (creators[i].isConfigurationChanged()) {
				return true;
			}
		}
		return false;
	}

	public abstract boolean reset();
	
	public AtomicBuilderHandler[] createBuilderHandlers() {
		AtomicBuilderHandler[] result = null;
		// Unlike the change checks, this handles a missing creators array by returning an empty
		// array.
		if (creators != null){
			result = new AtomicBuilderHandler[creators.length];
			for (int i=0;i < creators.length;i++){
				result[i] = creators[i].createBuilderHandler();
			}
		}else{
			result = new AtomicBuilderHandler[0];
		}
		return result;
	}
	
	public BuilderHandlerCreator[] getCreators() {
		return creators;
	}

}
