/*
 * Models one flow-set template. decodeFields builds it from a template record, mapping each field
 * sign to a known field description or to a vendor-proprietary entry. decodeData then reads a data
 * record against that layout and turns it into a text event. Fields are kept twice: an array in
 * record order drives the byte reading, while a map by sign drives printing. A template counts as
 * empty until decodeData first runs, and FlowSet uses that flag and the creation timestamp to
 * choose what to print and release.
 */
package zalmerio.netflow.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class FlowSetTemplate {
	private static final String VENDOR_PROPRIETARY = "Vendor Proprietary";
	private static final Logger log = Logger.getLogger(FlowSetTemplate.class);

	/**
	 * Count also sets the size of fieldsOrder when that array is allocated.
	 */
	private short  templateId;
	private short  count;
	private Map<Short, FlowSetField> fields;
	private FlowSetField[] fieldsOrder;
	/**
	 * Next free slot in fieldsOrder; adding more fields than count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int fieldsIndex = 0 ;
	private boolean isDataEmpty;
	private TemplateKey myKey;
	/**
	 * Creation time in milliseconds, which FlowSet.releaseOldTemplates uses to measure the
	 * template's age.
	 */
	private long sysTimestamp;
	private String header;
	
	/**
	 * This constructor leaves fieldsOrder null until setCount allocates it, so setCount must come
	 * before addField.
	 */
	public FlowSetTemplate() {
		fields = new HashMap<Short, FlowSetField>();
		isDataEmpty = true;
		sysTimestamp = System.currentTimeMillis();
	}
	
	public FlowSetTemplate(short templateId, short count) {
		this.templateId = templateId;
		this.count = count;
		fields = new HashMap<Short, FlowSetField>();
		fieldsOrder = new FlowSetField[count]; 
		isDataEmpty = true;
		sysTimestamp = System.currentTimeMillis();
	}

	public short getTemplateId() {
		return templateId;
	}

	public void setTemplateId(short templateId) {
		this.templateId = templateId;
	}

	public short getCount() {
		return count;
	}

	/**
	 * The array is allocated only when none exists yet, so a later call changes count without
	 * resizing fieldsOrder.
	 */
	public void setCount(short count) {
		this.count = count;
		if (fieldsOrder == null){
			fieldsOrder = new FlowSetField[count]; 
		}
	}
	
	public boolean isDataEmpty(){
		return isDataEmpty;
	}

	public void addField(String fieldTypeName, String fieldAnalyzeType, short fieldSign, short fieldLength){
		FlowSetField field = new FlowSetField(fieldTypeName, fieldAnalyzeType, fieldSign, fieldLength);
		// Because the map is keyed by sign, a duplicate sign replaces the map entry while the
		// array keeps both fields.
		fields.put(new Short(fieldSign), field);
		fieldsOrder[fieldsIndex++] = field; 
	}

	public FlowSetField getField(short fieldSign){
		return fields.get(new Short(fieldSign));
	}
	
	/**
	 * An out-of-range index returns null instead of throwing, and so does a slot that addField has
	 * not yet filled.
	 */
	public FlowSetField getFiledByOrder(int index){
		if (index < 0 || index >= fieldsOrder.length){
			return null;
		}
		return fieldsOrder[index]; 
	}

	public Map<Short, FlowSetField> getFields() {
		return fields;
	}

	public FlowSetField[] getFieldsOrder() {
		return fieldsOrder;
	}

	public int getFieldsIndex() {
		return fieldsIndex;
	}

	/**
	 * Each template entry is 4 bytes, a big-endian short sign followed by a short length, so
	 * fieldsCount 3 consumes 12 bytes. Unknown signs get analyze type "" and are therefore read as
	 * plain numbers. A negative count throws before anything is built. An IOException partway
	 * through is logged, and the partly filled template is still returned.
	 */
	public static FlowSetTemplate decodeFields(short templateId, short fieldsCount, String header, byte[] bytes , Map<Short, FlowSetField> fieldsMap) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		FlowSetField field;
		short fieldSign;
		short fieldLength;
		if (fieldsCount < 0){
			throw new IOException("Invalid template field count: " + fieldsCount);
		}
		FlowSetTemplate fst= new FlowSetTemplate();
		fst.header = header;
		try{
			fst.setTemplateId(templateId);
			fst.setCount(fieldsCount);

			for (short j = 0; j < fieldsCount ; j++){
				fieldSign =	in.readShort();
				fieldLength =	in.readShort();

				field = fieldsMap.get(fieldSign);
				//add fields to Template
				if (field != null){
					fst.addField(field.getFieldTypeName(), field.getFieldAnalyzeType(), fieldSign, fieldLength);
				}
				else{
					fst.addField(VENDOR_PROPRIETARY, "", fieldSign, fieldLength);
				}
			}
		}catch (IOException e) {
			log.error("Error reading template fieldsPacket:\n" + bytes, e);
		}
		
		return fst;
	}

	public String getHeader() {
		return header;
	}

	/**
	 * Reads the fields in template order, sends analyzed fields through a fixed-size byte array
	 * and the rest through getFieldValue, and formats the result with getEvent. Read errors are
	 * logged, and the values decoded so far are kept. The header argument belongs to this data
	 * record and is separate from the template's own header.
	 */
	public String decodeData(byte[] bytes, String header) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		DataTemplate dataTemplate = new DataTemplate();
		try{
			for (FlowSetField field: fieldsOrder){
				short fieldLen = field.getFieldLength();
				if (fieldLen < 0){
					throw new IOException("Invalid field length: " + fieldLen);
				}
				if (field.isSpecailAnalyze()){
					byte[] valueArr = new byte[fieldLen];
					// read may return fewer bytes than fieldLen near the end of the record, in
					// which case the remaining bytes of valueArr stay zero.
					in.read(valueArr, 0, fieldLen);
					Object val = FlowSetFieldAnalyzer.getInstance().getAnalyzeFieldValue(field.getFieldAnalyzeType(), valueArr);
					dataTemplate.addValue(field.getFieldSign(), val);
				}
				else{
					Object val = FlowSetFieldAnalyzer.getInstance().getFieldValue(in, fieldLen);
					dataTemplate.addValue(field.getFieldSign(), val);
				}
			}
		}catch (IOException e) {
			log.error("Error while decode data templatePacket:\n" + bytes, e);
		}
		// The template is marked as filled even when decoding stopped on an error.
		isDataEmpty = false;
		String result = null;
		if (dataTemplate != null){
			result = getEvent(dataTemplate, header);
		}
		return result;
	}

	public TemplateKey getMyKey() {
		return myKey;
	}

	public void setMyKey(TemplateKey myKey) {
		this.myKey = myKey;
	}
	
	public long getSysTimestamp() {
		return sysTimestamp;
	}

	/**
	 * Prints the header, the template id and each field's placeholder text, in map order.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(header);
		sb.append(templateId + ":");
		Iterator<Map.Entry<Short, FlowSetField>> entries = fields.entrySet().iterator();
		while (entries.hasNext()) {
		    Map.Entry<Short, FlowSetField> thisEntry = entries.next();
		    FlowSetField value = thisEntry.getValue();
		    sb.append(value.toString() + " ");
		}
        sb.append(" | ");
		return sb.toString();
	}
	
	/**
	 * Produces the header, the template id, a colon, one "name=value " pair per field and a
	 * closing " | ". Pairs follow the HashMap's order of signs, not the order the fields appear in
	 * the record.
	 */
	public String getEvent(DataTemplate dataTemplate, String header) {
		StringBuilder sb = new StringBuilder();
		sb.append(header);
		sb.append(templateId + ":");
		Iterator<Map.Entry<Short, FlowSetField>> entries = fields.entrySet().iterator();
		while (entries.hasNext()) {
		    Map.Entry<Short, FlowSetField> thisEntry = entries.next();
		    FlowSetField field = thisEntry.getValue();
		    Object value = dataTemplate.getValue(field.getFieldSign());
		    sb.append(field.getFieldTypeName() + "=" + value.toString() + " ");
		}
        sb.append(" | ");
		return sb.toString();
	}

	
}
