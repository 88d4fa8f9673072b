package zalmerio.logic.sources;

import java.util.Date;

import org.w3c.dom.Element;

import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.logic.atomic.model.AtomicMetaDataModel;

/**
 * This is a data structure we are working. It represents a wrapper for different types of data. The data inside can be
 * text str, binary, xml, model etc. The data inside the object represents data objects which are produced by
 * DataModelProducer.
 */
public class DataObj {

    /**
     * These fields are not final, so any code can change the type codes.
     */
    public static short NO_DATA_TYPE = 0;
    public static short MODEL_TYPE = 1;
    public static short STRING_TYPE = 2;
    public static short ELEMENT_TYPE = 3;

    public static short BINARY_TYPE = 4;
    /**
     * Has its own code, distinct from every other type code.
     */
    public static short UNKNOWN_TYPE = 5;

    /**
     * The type flag is kept apart from the payload fields; setting a payload does not change it.
     */
    protected short dataType = DataObj.NO_DATA_TYPE; // defines the type of data that the object is containg
    
    protected StringBuffer strBuf;
    protected byte[] bytes;
    protected Element elem;
    protected RecordsMaskTableModel model;
    protected AtomicMetaDataModel meta = null;
    protected Date dataTimestamp;
    
    /**
     * This cleans the varaiables in the object
     */
    public void resetDataObj(){ //clean all vars
    	this.dataType = DataObj.NO_DATA_TYPE; // reset to default 
    	this.setBytes(null);
    	this.setModel(null);
    	this.setStrData(null);
    	this.setElement(null);
        this.setMetaData(null);
        this.setDataTimestamp(null);
    }
    
    //====================================================
    /**
     * Returns true if object has {@link RecordsMaskTableModel} data inside. 
     */
    public boolean isModel(){
    	// Only this flag is checked, so it can be true while the model field is null.
    	return getDataType() == MODEL_TYPE ? true : false;
    }
    
    /**
     * Set object data type to be {@link RecordsMaskTableModel}
     */
    public void setModel(){
    	this.setDataType(MODEL_TYPE); 	
    }

    //====================================================
    /**
     * Returns true if object has binary data inside. 
     */
    public boolean isBinary(){
    	return getDataType() == BINARY_TYPE ? true : false;
    }

    /**
     * Set object data type to be binary
     */
    public void setBinary(){
    	this.setDataType(BINARY_TYPE); 	
    }

    //====================================================
    /**
     * Returns true if object has text str inside. 
     * If return false that might mean that the string was not initialized yet
     */
    public boolean isTextStr(){
    	return getDataType() == STRING_TYPE ? true : false;
    }

    /**
     * Set object data type to be text str
     * <br>NOTE: The str has not been initialized yet
     */
    public void setTextStr(){
    	this.setDataType(STRING_TYPE); 	
    }
    //====================================================
    /**
     * Returns true if object has an xml element inside. 
     * If return false that might mean that the element was not initialized yet. 
     */
    public boolean isXmlElement(){
    	return getDataType() == ELEMENT_TYPE ? true : false;
    }
    
    /**
     * Returns data timestamp, usally used in case of model mapping.
     * @return the dataTimestamp
     */
    public Date getDataTimestamp() {
        return dataTimestamp;
    }

    /**
     * Sets data timestamp, usally used in case of model mapping.
     * @param dataTimestamp the dataTimestamp to set
     */
    public void setDataTimestamp(Date dataTimestamp) {
        this.dataTimestamp = dataTimestamp;
    }

    /**
     * Set object data type to be xml element 
     * <br>NOTE: The element has not been initialized yet
     */
    public void setXmlElement(){
    	this.setDataType(ELEMENT_TYPE); 	
    }
    
    public boolean isDataUnkown(){
    	return getDataType() == UNKNOWN_TYPE ? true : false;
    }

    /**
     * Returns true is the object was not initialized yet.
     * The object should be validate for usage
     */
    public boolean isObjectClean(){
    	return getDataType() == NO_DATA_TYPE ? true : false;
    }    
    //------------------
    /**
     * @return the bytes
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * @param bytes the bytes to set
     */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * @return the dataType
     */
    protected short getDataType() {
        return dataType;
    }

    /**
     * @param dataType the dataType to set
     */
    protected void setDataType(short dataType) {
        this.dataType = dataType;
    }

    
    /**
     * @return the elem
     */
    public Element getElement() {
        return elem;
    }

    /**
     * @param _elem the element to set
     */
    public void setElement(Element _elem) {
        this.elem = _elem;
    }
    
    //    ----- Getter & Setter --------------
    public AtomicMetaDataModel getMetaData() {
        return meta;
    }

    public void setMetaData(AtomicMetaDataModel meta) {
        this.meta = meta;
    }

    /**
     * @return the model
     */
    public RecordsMaskTableModel getModel() {
        return model;
    }

    /**
     * @param model the model to set
     */
    public void setModel(RecordsMaskTableModel model) {
        this.model = model;
    }

    public String getStrData() {
        if (this.strBuf == null)
        	return null;
        return strBuf.toString();
    }

    /**
     * The text is copied into a new buffer, so later changes to that buffer do not touch the
     * caller's string.
     */
    public void setStrData(String str) {
    	if(str == null)
    		strBuf = null;
    	else
    		strBuf = new StringBuffer(str);  
    }

}
