/*
 * Serializable holder that pairs a machine identifier with a list of repository data entries. The
 * list is filled by addData or replaced whole.
 */
package zalmerio.eye.system.health;

import java.io.Serializable;
import java.util.ArrayList;

public class SystemHealthRepositorySer implements Serializable{

	private static final long serialVersionUID = 7574935139622722000L;

	protected String machineNameUid = "";
	protected ArrayList<SystemHealthRepositoryData> dataList = new ArrayList<SystemHealthRepositoryData>();
	
	public SystemHealthRepositorySer(){
		
	}
	
	public SystemHealthRepositorySer(String machineNameUid) {
		this.machineNameUid = machineNameUid;
	}

	public String getMachineNameUid() {
		return machineNameUid;
	}

	public void setMachineNameUid(String machineNameUid) {
		this.machineNameUid = machineNameUid;
	}
	
	public void addData(SystemHealthRepositoryData data){
		dataList.add(data);
	}

	/**
	 * Returns the live list, so changes made by the caller show up here.
	 */
	public ArrayList<SystemHealthRepositoryData> getDataList() {
		return dataList;
	}

	/**
	 * The reference is replaced as given; a null list would make a later addData throw.
	 */
	public void setDataList(ArrayList<SystemHealthRepositoryData> dataList) {
		this.dataList = dataList;
	}
	
	
	

}
