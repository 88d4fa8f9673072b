/*
 * Holds one audit field's description (key, name, field type, mask type and output position),
 * filled either through the setters or by parsing a colon-separated string in parseString.
 */
package zalmerio.eye.data.util;

import org.apache.log4j.Logger;

public class AuditPropertiesDataObject {

	String ftype;
	String name;
	String key;
	/**
	 * -1 is the position until setOrderOfOutput or parseString assigns one.
	 */
	int place=-1;
	String maskType=null;
		
	public int getPlace() {
		return place;
	}

	public void setOrderOfOutput(int place){
		this.place=place;
	}
	
	private static final Logger log = Logger.getLogger(AuditPropertiesDataObject.class);
	
	/**
	 * @param fType : field data type [string, numeric etc.]
	 * @param name : name of the field
	 */
	public AuditPropertiesDataObject(String fType, String name) {
		this.ftype = fType;
		this.name = name;
	}
	
	public AuditPropertiesDataObject() {
	}

	public String getFtype() {
		return ftype;
	}

	public void setFtype(String ftype) {
		this.ftype = ftype;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getMaskType() {
		return maskType;
	}

	public void setMaskType(String maskType) {
		this.maskType = maskType;
	}

	/**
	 * Splits str on ':' into key, name, type and an optional mask type; for example
	 * "k1:user:string" gives key k1, name user, type string and mask type "String". With fewer
	 * than three parts the exception is logged and any fields set before it stay set. A null str
	 * is also only logged, and the result is true in every case.
	 */
	public boolean parseString(String str, int place){
		
		try{
			String[] arr= str.split(":");
			String nameOfProperty=arr[1];
			this.setOrderOfOutput(place);
			this.setKey(arr[0]);
			this.setName(nameOfProperty);
			this.setFtype(arr[2]);
			if(arr.length>3){
				this.setMaskType(arr[3]);
			}else{
				this.setMaskType("String");
			}
		}
		catch(Throwable t){
			log.error("unable to parse string and place : "+str+" : "+place,t);
		}
		return true;
	}
}
