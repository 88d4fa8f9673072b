/*
 * Packs and restores the wizards folder. Packing builds a Wizard descriptor element for one wizard
 * and adds a single entry for the system wizards directory. Restoring copies
 * directory/wizards/system/ into the system wizard path as a whole.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.util.FileUtil;

public class WizardPackingUnit extends PackingUnit {
    public static final String WIZARD_TAG = "Wizard";
    public static final String ID_ATT = "id";
    public static final String NAME_ATT = "name";
    public static final String DESC_ATT = "description";
	public static final String DESCRIPTOR_NAME = "Descriptor.xml";
    
    protected WizardInfo wizardInfo = null;
    protected Element elemDescriptor = null;
    protected Document docDescriptor = null;

    /**
     * Requires wizardInfo and docDescriptor to be set first. The element it builds is read back
     * through getElemDescriptor.
     */
    @Override
    public void scanEntityForPackInfo() {
        if (wizardInfo == null || docDescriptor == null)
            return;
        
        File conf = null;

        try {
            String f = WizardManager.WIZARD_DIR_PATH + wizardInfo.getWizardPath();
            if (f == null)
                return;
            conf = new File(f);
        }
        catch (Exception e) {
        	log.error("Failed to export wizards.", e);
        }

        elemDescriptor = docDescriptor.createElement(WIZARD_TAG);
        elemDescriptor.setAttribute(ID_ATT, wizardInfo.getID());
        elemDescriptor.setAttribute(NAME_ATT, wizardInfo.getName());
        elemDescriptor.setAttribute(DESC_ATT, wizardInfo.getDescription());

        confEntry = new PackInfo();
        confEntry.file = conf;
        // Every wizard maps to the same /wizards/system/ entry, so the contains check keeps
        // packsList from holding equal duplicates when several wizards are scanned.
        confEntry.name = "/wizards/system/"; 
        confEntry.path = "/wizards/system/";

		if(!packsList.contains(confEntry))
			packsList.add(confEntry);
        
        return;
    }

    @Override
    public void unpackFromData(String directory) throws Exception {
        unpackFromData(directory, null);
    }

    /**
     * idsMapping is defaulted but wizards are not renamed; the whole system folder is copied.
     */
    public void unpackFromData(String directory, PackingUnitIdsMaps idsMapping) throws Exception {

        if (idsMapping == null) {
            idsMapping = new PackingUnitIdsMaps();
        }

        // A missing folder means the archive holds no wizards, and that is reported as an error.
        File wizardDir = new File(directory + "/wizards/system/");
        if (!wizardDir.exists()) {
            throw new Exception("Invalid wizards directory .");
        }
        
        try {
			// A failed copy is logged and rethrown, so callers do not see a successful import
			// when the copy did not complete.
			FileUtil.copyDir(wizardDir, new File(WizardManager.SYSTEM_WIZARD_DIR_PATH));
		} catch (IOException e) {
			// The IOException is rethrown after logging, so a partial copy fails the import.
			log.error("Failed to import wizardss.", e);
			throw e;
		}
    
    }

	public WizardInfo getWizardInfo() {
		return wizardInfo;
	}

	public void setWizardInfo(WizardInfo wizardInfo) {
		this.wizardInfo = wizardInfo;
	}

	public Document getDocDescriptor() {
		return docDescriptor;
	}

	public void setDocDescriptor(Document docDescriptor) {
		this.docDescriptor = docDescriptor;
	}

	public Element getElemDescriptor() {
		return elemDescriptor;
	}

	public void setElemDescriptor(Element elemDescriptor) {
		this.elemDescriptor = elemDescriptor;
	}

}
