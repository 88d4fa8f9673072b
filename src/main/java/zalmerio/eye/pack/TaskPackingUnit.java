/*
 * Imports tasks from xpoTask elements inside a descriptor element; packing scan is empty and
 * gathers nothing. For each element, Configurator builds a task object, and updateTasks rewrites
 * the ids it refers to using the shared id maps. The task is then added to the task manager. If a
 * task's packaged id already exists and the element does not ask for override, the task is saved
 * under a fresh id and the old to new pair goes into the tasks map for later units to use. The
 * descriptor must be set before unpacking.
 */
package zalmerio.eye.pack;

import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.image.nodes.ConfImageTask;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.util.Configurator;

public class TaskPackingUnit extends PackingUnit {

	public static final String TASK_TAG = "xpoTask";
	public static final String OVERRIDE_TASK_TAG = "overrideTask";
	

	
	
	protected zalmerio.eye.automation.tasks.XpoTask  task = null;


	protected Element elemDescriptor = null;
	protected Document docDescriptor = null;
	
	protected boolean overrideTask = false;
	
	
	/**
	 * 
	 * determine the set of files required for entity packing 
	 * and fill the PackingUnit data structure having all packing information for the entity 
	 * 
	 */
	public void scanEntityForPackInfo(){
		
		
	}
	
	
	/**
	 * Uses a fresh empty mapping, so renames recorded during this call are not visible to the
	 * caller.
	 */
	public void unpackFromData(String directory) throws Exception {
		unpackFromData(directory, new PackingUnitIdsMaps());
	}
	
	public void unpackFromData(String directory, PackingUnitIdsMaps idsMapping) throws Exception{
		
		if(idsMapping == null) idsMapping =  new PackingUnitIdsMaps();
		
		// Without a descriptor nothing is imported and no error is raised.
		if(elemDescriptor == null) return;

		Element e = null;
	
		Object obj = null;
		
		NodeList nl = elemDescriptor.getElementsByTagName(TASK_TAG);


		XpoTaskManager taskmgr = XpoTaskManager.getInstance();

		//getting all existing tasks ids
		List tasksList = taskmgr.getAllXpoTasks();
		
		// Existing ids are collected once, before the loop, so tasks added during this loop are
		// not in the set.
		HashSet tasksSet = new HashSet();
		XpoTask xpoTask;
		for (int i = 0; i < tasksList.size(); i++) {
			 xpoTask =  (XpoTask)tasksList.get(i);
			tasksSet.add(xpoTask.getId());
		}
		
		
	
		String overrideTask;
		boolean isOverrideTask;
		String newId , oldId;

		for(int i = 0 ; i<nl.getLength() ; i++)
		{	
			e = (Element)nl.item(i);

			
			overrideTask = e.getAttribute(OVERRIDE_TASK_TAG);
			
			// getAttribute returns an empty string when the attribute is missing, which gives
			// false here.
			isOverrideTask = (overrideTask != null && overrideTask.equals("true"));
			
		
			obj = Configurator.createInstance(e);

			if(obj != null){

				task  = (XpoTask)obj;

				ConfImageTask confImageTask = new ConfImageTask();

				confImageTask.setTask(task);
				confImageTask.setOverride(isOverrideTask);
				confImageTask.setConfiguration(e);

				// The packaged id is kept before updateTasks runs, so the existence check and the
				// recorded mapping both use the id from the package.
				oldId = task.getId();

				task.updateTasks(idsMapping);
				
				boolean taskExist = tasksSet.contains(oldId);
				// If the id exists and override is off, the task is dropped when overrideConfImage
				// is set and renamed otherwise. A new id, or override set, adds the task under its
				// own id.
				if(taskExist && !isOverrideTask) {
					
					if(isOverrideConfImage() || isOverrideTask) {
				
					}else{
						//save task with new unique id
						newId  = String.valueOf(System.currentTimeMillis() + i);

						// Adding the loop index keeps ids from one run distinct while the clock
						// stands still. For example, at millis 1000 with i = 2, the id is "1002".
						task.setId(newId);

						taskmgr.addXpoTask(task);
						
						idsMapping.getTasksIdsMapping().put(oldId, newId);
					}
				}else {
					
					taskmgr.addXpoTask(task);
				}
				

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




	/**
	 * Reads the overrideConfImage flag inherited from PackingUnit, which also decides the rename
	 * branch above.
	 */
	public boolean isOverrideConfImage() {
		return overrideConfImage;
	}




	public void setOverrideConfImage(boolean overrideConfImage) {
		this.overrideConfImage = overrideConfImage;
	}


	public boolean isOverrideTask() {
		return overrideTask;
	}


	public void setOverrideTask(boolean overrideTask) {
		this.overrideTask = overrideTask;
	}


	public XpoTask getTask() {
		return task;
	}


	public void setTask(XpoTask task) {
		this.task = task;
	}
	
	
	 
	  
	
}
