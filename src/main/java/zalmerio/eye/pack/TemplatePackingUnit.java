/*
 * Packs one template's configuration file. On import, it copies whole system and user template
 * directories instead of a single template. scanEntityForPackInfo needs both the template and
 * docDescriptor. It builds a Template descriptor element and adds one PackInfo entry, filed under
 * system or user depending on whether the template's id matches a system template. Unpacking
 * ignores the id maps and the descriptor. A failed copy of either directory is logged, not thrown.
 */
package zalmerio.eye.pack;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateManager;
import zalmerio.eye.util.FileUtil;

public class TemplatePackingUnit extends PackingUnit {

	public static final String TEMPLATE_TAG = "Template";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";

	protected Template template = null;
	protected boolean isSysTemplate ;
	
	protected Element elemDescriptor = null;
	protected Document docDescriptor = null;
	
	
	/**
	 * 
	 * determine the set of files required for entity packing 
	 * and fill the PackingUnit data structure having all packing information for the entity 
	 * 
	 */
	public void scanEntityForPackInfo(){
		
		// If either is unset, no descriptor or entry is created.
		if(template != null && docDescriptor != null ){
				
			File conf = null;
			
			try {
				
				TemplateManager temlaMng =  SiteManagment.getInstance().getTemplateManager();
				
				 conf = temlaMng.getFileForTemplate(template.getId());
				
				// Returning here leaves elemDescriptor unchanged and adds nothing to packsList. If
				// the lookup throws instead, the error is logged and execution goes on with conf
				// still null.
				if(conf == null) return;
			}catch (Exception e) {
				log.error("Failed to export template" + template.getName()+"-" , e);
			}
			
			
			//create pkging descriptor
			elemDescriptor = docDescriptor.createElement(TEMPLATE_TAG);
			elemDescriptor.setAttribute(ID_ATT, template.getId());
			elemDescriptor.setAttribute(NAME_ATT, template.getName());
			
			elemDescriptor.setAttribute(DESC_ATT, template.getDescription());
			
			// Each call asks the template manager for all system templates and scans them.
			String dir = isSysTemplate() ? "/system/" : "/user/";
			
			
			//prepare pack info structure
			confEntry = new PackInfo();
			confEntry.file = conf;
			// For a system template file a.xml this yields "/templates//system/a.xml", because dir
			// already starts with a slash. The path becomes "/templates/" plus the template id.
			confEntry.name = "/templates/"+ dir + conf.getName();
			confEntry.path = "/templates/" + template.getId();
		
	
			packsList.add(confEntry);
		}
		
	}
	
	
	/**
	 * Use already unziped files accessible from directory parameter
	 */
	public void unpackFromData(String directory) throws Exception {
	
		// Passing null makes the two-argument form create an empty mapping.
		unpackFromData(directory, null);

	}
	
	
	/**
	 * implement unpacking/import of the Entity contained in a specific  PackingUnit
	 * 
	 * The method is called on a level of each PackagingUnit instance 
	 */	
	public void unpackFromData(String directory , PackingUnitIdsMaps idsMapping) throws Exception {
		
		
		if(idsMapping == null)  idsMapping =  new PackingUnitIdsMaps();
		
		
		File sysDir = new File(directory+ "/templates/system/");
		File userDir = new File(directory+ "/templates/user/");
		
		// This throws only when both directories are absent; either one alone is enough.
		if(!userDir.exists() && !sysDir.exists()) throw new Exception("Invalid templates directories .");

		
		if(sysDir.exists()){
			try {
				// Each copy has its own try block, so a failed system copy still lets the user
				// copy run.
				FileUtil.copyDir(sysDir , new File(TemplateManager.SYSTEM_TEMPLATE_DIR_PATH));
			} catch (Exception e) {
				log.error("Failed to import system templates." , e);
			}
		}
		
		if(userDir.exists()){
			try {
				FileUtil.copyDir(userDir , new File(TemplateManager.USER_TEMPLATE_DIR_PATH));
			} catch (Exception e) {
				log.error("Failed to import user templates." , e);
			}
		}

		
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




	public Template getTemplate() {
		return template;
	}




	public void setTemplate(Template template) {
		this.template = template;
	}




	/**
	 * Returns true only when the template's id equals the id of a system template. If listing the
	 * system templates throws, it returns false, so the template is filed under user.
	 */
	protected boolean isSysTemplate(){
		
		TemplateManager temlaMng =  SiteManagment.getInstance().getTemplateManager();
		
		Template[] sysTemplateArr;
		try {
			sysTemplateArr = temlaMng.getAllSystemTemplates();
			
			for (int i = 0; i < sysTemplateArr.length; i++) {
				if(template.getId().equals(sysTemplateArr[i].getId())) return true;
			}
			
		
		} catch (Exception e) {
			return false;
		}
		
	
		return false;
		
		
	}
	
	
}
