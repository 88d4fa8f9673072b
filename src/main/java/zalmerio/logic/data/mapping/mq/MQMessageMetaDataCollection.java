/*
 * Keeps the ordered list of MQ message header attributes to extract, picked by name from a static
 * table of 26 extractors. setConfiguration reads the names from Property elements under an
 * MQMetaData element, and getConfiguration writes the current list back in the same shape. Names
 * are matched exactly against the table, and unknown names are silently dropped. Each extractor
 * reads one field of an MQMessage. Byte-array and text fields are trimmed, numeric fields are
 * boxed as Integer, and the put date-time is returned as it is. Any extractor returns null when
 * the message or its field is null.
 */
package zalmerio.logic.data.mapping.mq;

import com.ibm.mq.MQMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class MQMessageMetaDataCollection {

	/**
	 * Shared by every collection. Each key equals the getType of its extractor, so getMetaDataKeys
	 * output can be looked up here again. Collections hold these same instances, which have no
	 * state.
	 */
	protected static HashMap AllMetaData = new HashMap();
	static {
		AllMetaData.put("accountingToken", new AccountingTokenMetaData());
		AllMetaData.put("applicationIdData", new ApplicationIdDataMetaData());
		AllMetaData.put("applicationOriginData", new ApplicationOriginDataMetaData());
		AllMetaData.put("backoutCount", new BackoutCountMetaData());
		AllMetaData.put("characterSet", new CharacterMetaData());
		AllMetaData.put("correlationId", new CorrelationIdTokenMetaData());
		AllMetaData.put("encoding", new EncodingMetaData());
		AllMetaData.put("expiry", new ExpiryMetaData());
		AllMetaData.put("feedback", new FeedbackMetaData());
		AllMetaData.put("format", new FormatMetaData());
		AllMetaData.put("groupId", new GroupIdMetaData());
		AllMetaData.put("messageFlags", new MessageFlagsMetaData());
		AllMetaData.put("messageId", new MessageIdMetaData());
		AllMetaData.put("messageSequenceNumber", new MessageSequenceNumberMetaData());
		AllMetaData.put("messageType", new MessageTypeMetaData());
		AllMetaData.put("offset", new OffsetMetaData());
		AllMetaData.put("originalLength", new OriginalLengthMetaData());
		AllMetaData.put("persistence", new PersistenceMetaData());
		AllMetaData.put("priority", new PriorityMetaData());
		AllMetaData.put("putApplicationName", new PutApplicationNameMetaData());
		AllMetaData.put("putApplicationType", new PutApplicationTypeMetaData());
		AllMetaData.put("putDateTime", new PutDateTimeMetaData());
		AllMetaData.put("replyToQueueManagerName", new ReplyToQueueManagerNameMetaData());
		AllMetaData.put("replyToQueueName", new ReplyToQueueNameMetaData());
		AllMetaData.put("report", new ReportMetaData());
		AllMetaData.put("userId", new UserIdMetaData());
	}

	public static final String MQ_META_DATA_TAG = "MQMetaData";
	public static final String PROPERTY_TAG = "Property";
	public static final String PROPERTY_TYPE_ATT = "type";

	/**
	 * Starts empty, so getMetaDataKeys and getMetaDataList work before any configuration.
	 */
	protected MQMessageMetaData[] metaDataList = new MQMessageMetaData[0];

	public void setConfiguration(Element elem) {
		// When no MQMetaData element is found, the current list stays unchanged.
		Element e = XMLUtil.getFirstElementByTagName(elem, MQ_META_DATA_TAG);
		if (e != null) {
			setMetaDataConfiguration(e);
		}
	}

	/**
	 * Emits one Property element per configured type, in list order, so feeding the result back to
	 * setConfiguration rebuilds the same list.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(MQ_META_DATA_TAG);
		String[] types = getMetaDataKeys();
		for (int i = 0; i < types.length; i++) {
			Element e = doc.createElement(PROPERTY_TAG);
			e.setAttribute(PROPERTY_TYPE_ATT, types[i]);
			elem.appendChild(e);
		}
		return elem;
	}

	protected void setMetaDataConfiguration(Element e) {
		ArrayList typesList = new ArrayList();
		List list = XMLUtil.getChildsElementsByTagName(e, PROPERTY_TAG);
		for(int i = 0; i < list.size(); i++){
			Element elem = (Element)list.get(i);
			String type = elem.getAttribute(PROPERTY_TYPE_ATT);
			// Blank type attributes are skipped here, but the value is stored untrimmed. A type
			// written as " priority" passes this check and is then dropped by the exact table
			// lookup.
			if(type != null && type.trim().length() > 0){
				typesList.add(type);
			}
		}
		setMetaDataList((String[]) typesList.toArray(new String[typesList.size()]));
	}


	/**
	 * Keeps the given order and any duplicates, and drops names missing from the table. For
	 * example, {"priority", "bogus", "priority"} gives two priority extractors. A null array gives
	 * an empty list.
	 */
	public void setMetaDataList(String[] keys){
		ArrayList list = new ArrayList();
		if(keys != null){
			for (int i = 0; i < keys.length; i++) {
				MQMessageMetaData md = (MQMessageMetaData)AllMetaData.get(keys[i]);
				if(md != null){
					list.add(md);
				}
			}
		}
		setMetaDataList((MQMessageMetaData[])list.toArray(new MQMessageMetaData[list.size()]));
	}

	/**
	 * Rebuilds the names from each extractor's getType, so unknown names dropped earlier do not
	 * come back.
	 */
	public String[] getMetaDataKeys(){
		String[] result = new String[metaDataList.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = metaDataList[i].getType();
		}
		return result;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public MQMessageMetaData[] getMetaDataList() {
		return metaDataList;
	}

	/**
	 * Stores the given array as it is; a null here would make getMetaDataKeys throw.
	 */
	public void setMetaDataList(MQMessageMetaData[] metaDataList) {
		this.metaDataList = metaDataList;
	}

	/**
	 * accountingToken is a byte array. new String decodes it with the platform default charset
	 * before trimming, and the same applies to correlationId, groupId and messageId.
	 */
	static class AccountingTokenMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null || msg.accountingToken == null){
				return null;
			}
			else{
				// trim removes leading and trailing characters up to the space character,
				// including NUL padding in the fixed-length field.
				return new String(msg.accountingToken).trim();
			}
		}

		public String getType(){
			return "accountingToken";
		}
	}

	/**
	 * String header fields such as this one are trimmed, because MQ pads them to a fixed width.
	 */
	static class ApplicationIdDataMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null || msg.applicationIdData == null){
				return null;
			}
			else{
				return msg.applicationIdData.trim();
			}
		}

		public String getType(){
			return "applicationIdData";
		}
	}

	static class ApplicationOriginDataMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null || msg.applicationOriginData == null){
				return null;
			}
			else{
				return msg.applicationOriginData.trim();
			}
		}

		public String getType(){
			return "applicationOriginData";
		}
	}

	static class BackoutCountMetaData  extends MQMessageMetaData {

		/**
		 * For int fields only the message itself is checked for null; the field always has a value
		 * to box.
		 */
		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null){
				return null;
			}
			else{
				// The Integer is later turned into its decimal text by
				// getMetaDataPropertyProperty. For example, a backout count of 3 becomes "3".
				return new Integer(msg.backoutCount);
			}
		}

		public String getType(){
			return "backoutCount";
		}
	}

	static class CharacterMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null){
				return null;
			}
			else{
				return new Integer(msg.characterSet);
			}
		}

		public String getType(){
			return "characterSet";
		}
	}


	/**
	 * Handles the correlationId key; the class name differs from the key, but only the key and
	 * getType are used for lookup.
	 */
	static class CorrelationIdTokenMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null || msg.correlationId == null){
				return null;
			}
			else{
				return new String(msg.correlationId).trim();
			}
		}

		public String getType(){
			return "correlationId";
		}
	}

	static class EncodingMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null){
				return null;
			}
			else{
				return new Integer(msg.encoding);
			}
		}

		public String getType(){
			return "encoding";
		}
	}

	static class ExpiryMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null){
				return null;
			}
			else{
				return new Integer(msg.expiry);
			}
		}

		public String getType(){
			return "expiry";
		}
	}


	/**
	 * feedback, like the other int codes here, is reported as its raw number without being mapped
	 * to a name.
	 */
	static class FeedbackMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null){
				return null;
			}
			else{
				return new Integer(msg.feedback);
			}
		}

		public String getType(){
			return "feedback";
		}
	}

	static class FormatMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null || msg.format== null){
				return null;
			}
			else{
				return msg.format.trim();
			}
		}

		public String getType(){
			return "format";
		}
	}

	static class GroupIdMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null || msg.groupId == null){
				return null;
			}
			else{
				return new String(msg.groupId).trim();
			}
		}

		public String getType(){
			return "groupId";
		}
	}

	static class MessageFlagsMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null){
				return null;
			}
			else{
				return new Integer(msg.messageFlags);
			}
		}

		public String getType(){
			return "messageFlags";
		}
	}

	static class MessageIdMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null || msg.messageId == null){
				return null;
			}
			else{
				return new String(msg.messageId).trim();
			}
		}

		public String getType(){
			return "messageId";
		}
	}

	static class MessageSequenceNumberMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null){
				return null;
			}
			else{
				return new Integer(msg.messageSequenceNumber);
			}
		}

		public String getType(){
			return "messageSequenceNumber";
		}
	}

	static class MessageTypeMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null){
				return null;
			}
			else{
				return new Integer(msg.messageType);
			}
		}

		public String getType(){
			return "messageType";
		}
	}

	static class OffsetMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null){
				return null;
			}
			else{
				return new Integer(msg.offset);
			}
		}

		public String getType(){
			return "offset";
		}
	}

	static class OriginalLengthMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null){
				return null;
			}
			else{
				return new Integer(msg.originalLength);
			}
		}

		public String getType(){
			return "originalLength";
		}
	}


	static class PersistenceMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null){
				return null;
			}
			else{
				return new Integer(msg.persistence);
			}
		}

		public String getType(){
			return "persistence";
		}
	}

	static class PriorityMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null){
				return null;
			}
			else{
				return new Integer(msg.priority);
			}
		}

		public String getType(){
			return "priority";
		}
	}

	static class PutApplicationNameMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null || msg.putApplicationName == null){
				return null;
			}
			else{
				return msg.putApplicationName.trim();
			}
		}

		public String getType(){
			return "putApplicationName";
		}
	}

	static class PutApplicationTypeMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null){
				return null;
			}
			else{
				return new Integer(msg.putApplicationType);
			}
		}

		public String getType(){
			return "putApplicationType";
		}
	}

	/**
	 * The value is returned without trimming or formatting, so its text in the properties comes
	 * from its own toString.
	 */
	static class PutDateTimeMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null || msg.putDateTime == null){
				return null;
			}
			else{
				return msg.putDateTime;
			}
		}

		public String getType(){
			return "putDateTime";
		}
	}

	/**
	 * Reply-to names are trimmed like the other text fields; an unset name that is all padding
	 * becomes empty.
	 */
	static class ReplyToQueueManagerNameMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null || msg.replyToQueueManagerName == null){
				return null;
			}
			else{
				return msg.replyToQueueManagerName.trim();
			}
		}

		public String getType(){
			return "replyToQueueManagerName";
		}
	}

	static class ReplyToQueueNameMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null || msg.replyToQueueName == null){
				return null;
			}
			else{
				return msg.replyToQueueName.trim();
			}
		}

		public String getType(){
			return "replyToQueueName";
		}
	}
	/**
	 * report holds option bits combined into one int, and it is passed on as that single number.
	 */
	static class ReportMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null){
				return null;
			}
			else{
				return new Integer(msg.report);
			}
		}

		public String getType(){
			return "report";
		}
	}

	/**
	 * Last entry in the table; any new extractor needs both a class like this and a matching put
	 * in the static block.
	 */
	static class UserIdMetaData  extends MQMessageMetaData {

		public Object getMetaDataAttribute(MQMessage msg){
			if(msg == null || msg.userId == null){
				return null;
			}
			else{
				return msg.userId.trim();
			}
		}

		public String getType(){
			return "userId";
		}
	}

}
