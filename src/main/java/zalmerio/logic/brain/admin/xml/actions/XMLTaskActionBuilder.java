/*
 * Reads and writes task alert actions as a list of Task elements, each holding one task id.
 */
package zalmerio.logic.brain.admin.xml.actions;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.alert.engine.actions.TaskAlertAction;

public class XMLTaskActionBuilder extends XMLActionBuilder{


	public static final String TASK_ELE = "Task";
	public static final String TASK_ID_ATT = "taskId";
	
	public XMLTaskActionBuilder() {
		super();
	}
	
	
	/**
	 * Task ids are gathered in element order into an array as long as the Task list. A Task
	 * without taskId leaves a null entry, the default passed to getAttribute.
	 */
	public AlertAction createAction(Element elem){
		TaskAlertAction action = (TaskAlertAction)super.createAction(elem);
		String[] taskIdArr= {};
		if(action!=null){
			List taskList = XMLUtil.getElementsByTagName(elem,TASK_ELE);
			taskIdArr = new String[taskList.size()];
			for (int i = 0; i < taskList.size(); i++) {
				Element e = (Element)taskList.get(i);
				String taskId = XMLUtil.getAttribute(e,TASK_ID_ATT,null);
				taskIdArr[i] = taskId;
			}			
		}
		action.setTasksId(taskIdArr);
		return action;
	}
	
	/**
	 * Writes one Task child per id, in array order, which is the form createAction reads.
	 */
	public Element getElementForAction(Document doc,TaskAlertAction action){
		if(doc==null){
			try{
				doc = XMLUtil.buildXml();
			}catch(Exception e){
				e.printStackTrace();	
			}
		}
		Element elem = super.getElementForAction(doc,action);
		String[] taskIdArr = action.getTasksId();
		for (int i = 0; i < taskIdArr.length; i++) {
			Element e = doc.createElement(TASK_ELE);
			e.setAttribute(TASK_ID_ATT,taskIdArr[i]);
			elem.appendChild(e);
		}
		return elem;
	}
}
