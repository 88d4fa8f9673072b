/*
 * Loads expression templates from XML files kept under a user root and a system root, each
 * optionally split into group subdirectories. Lookups try the user root before the system root,
 * parse a file into a template through its root element, and record the group it was found in.
 * Group listings merge both roots and sort the result with a shared comparator. Instances hold no
 * state, so any instance serves equally.
 */
package zalmerio.eye.data.util.functions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class DataExpressionManager {

	protected static final Logger log = Logger.getLogger(DataExpressionManager.class);
	
	public static final Comparator templatesComparator = new TemplateComparator();
	
	public static final String TEMPLATES_SYSTEM_PATH = Configuration.ZALMERIO_ROOT_PATH+"conf/functions/system/templates/" ;
	public static final String TEMPLATES_USER_PATH = Configuration.ZALMERIO_ROOT_PATH+"conf/functions/user/templates/" ;
	
	/**
	 * Templates with a negative priority index come first, then those with a non-negative index in
	 * ascending order, and ties fall back to name order. For indexes -1, 0 and 2 the order is -1,
	 * 0, 2, and two -1 templates named B and A sort as A, B.
	 */
	static class TemplateComparator implements Comparator{

		public TemplateComparator(){}
		
		public int compare(Object o1, Object o2) {
			if (o1 == o2){
				return 0;
			}
			if (o1 == null){
				return -1;
			}
			if (o2 == null){
				return 1;
			}
			
			DataExpressionTemplate template1 = (DataExpressionTemplate) o1;
			DataExpressionTemplate template2 = (DataExpressionTemplate) o2;
			
			int index1 = template1.getPriorityIndex();
			int index2 = template2.getPriorityIndex();
			
			int result = 0;
			if (index1 >= 0 && index2 >= 0){
				result = index1 > index2 ? 1: (index1 == index2) ? 0: -1; 
			}else if (index1 >= 0){
				result = 1;
			}else if (index2 >= 0){
				result = -1;
			}
			
			if (result == 0){
				result = template1.getName().compareTo(template2.getName());
			}
			return result;
		}
	}

	/**
	 * Builds a fresh instance on each call rather than sharing one.
	 */
	public static synchronized DataExpressionManager getInstance() {
		return new DataExpressionManager();
	}
	
	/**
	 * A null group reads the root directories themselves. User templates are added before system
	 * ones, and both are kept when they share an id; the sort then decides their final order.
	 */
	public DataExpressionTemplate[] getTemplatesForGroup(String group){
		if (group==null){
			group = "";
		}
		ArrayList<DataExpressionTemplate> list = new ArrayList<DataExpressionTemplate>();
		File f = new File(TEMPLATES_USER_PATH+group);
		if (f.exists()){
			File[] files = f.listFiles();
			if (files!=null){
				for (int i=0; i<files.length; i++){
					if (files[i].isFile()){
						DataExpressionTemplate template = getTemplatebyId(files[i]);
						if (template!=null){
							template.setGroup(group);
							list.add(template);
						}
					}
				}
			}
		}
		
		f = new File(TEMPLATES_SYSTEM_PATH+group);
		if (f.exists()){
			File[] files = f.listFiles();
			if (files!=null){
				for (int i=0; i<files.length; i++){
					if (files[i].isFile()){
						DataExpressionTemplate template = getTemplatebyId(files[i]);
						if (template!=null){
							template.setGroup(group);
							list.add(template);
						}
					}
				}
			}
		}
		
		DataExpressionTemplate[] result= list.toArray(new DataExpressionTemplate[list.size()]);
		if (result.length>1){
			Arrays.sort(result, templatesComparator);
		}
		return result;
	}
	
	public DataExpressionTemplate getTemplatebyId(String id){
		return getTemplatebyId(id, null);
	}
	
	/**
	 * The file name is the id plus .xml, looked up first directly in the user root or group
	 * directory, then in the system one. Only a null group also scans every subdirectory of a
	 * root, taking the first match in listing order and recording that subdirectory as the group.
	 * An empty group looks only at the root. A non-empty group overrides whatever group the
	 * template read from its file.
	 */
	public DataExpressionTemplate getTemplatebyId(String id, String group){
		String dir = group == null || group.length()==0 ?"" : group+"/";
		DataExpressionTemplate result = null;
		
		File f = new File(TEMPLATES_USER_PATH+dir+id+".xml");
		
		if (f.exists()){
			result = getTemplatebyId(f);
		}else if (group==null){
			f = new File(TEMPLATES_USER_PATH);
			if (f.exists()){
				File[] files = f.listFiles();
				if (files!=null){
					for(int i=0;i<files.length; i++){
						if (files[i].isDirectory()){
							f = new File(files[i], id+".xml");
							if (f.exists()){
								result = getTemplatebyId(f);
								result.setGroup(files[i].getName());
								break;
							}
						}
					}
				}
			}
		}
		
		if (result == null){
			f = new File(TEMPLATES_SYSTEM_PATH+dir+id+".xml");
			if (f.exists()){
				result = getTemplatebyId(f);
			}else if (group==null){
				f = new File(TEMPLATES_SYSTEM_PATH);
				if (f.exists()){
					File[] files = f.listFiles();
					if (files!=null){
						for(int i=0;i<files.length; i++){
							if (files[i].isDirectory()){
								f = new File(files[i], id+".xml");
								if (f.exists()){
									result = getTemplatebyId(f);
									result.setGroup(files[i].getName());
									break;
								}
							}
						}
					}
				}
			}
		}
		
		if (result!=null && group!=null && group.length()>0){
			result.setGroup(group);
		}
		return result;
	}
	
	/**
	 * A file named void.txt, in any letter case, is skipped. Parse failures are logged and return
	 * null, as do a missing document or root element.
	 */
	public DataExpressionTemplate getTemplatebyId(File f){
		if (f == null || !f.getAbsoluteFile().exists() || f.getName().equalsIgnoreCase("void.txt")){
			return null;
		}
		
		try{
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			if (doc == null){
				return null;
			}
			
			Element elem = doc.getDocumentElement();
			if (elem == null){
				return null;
			}			
			DataExpressionTemplate template = new DataExpressionTemplate();
			template.setConfiguration(elem);
			return template;
		}catch(Exception e){
			log.error("Failed to load expression template with file "+f, e);
		}
		return null;
	}
	
	
}
