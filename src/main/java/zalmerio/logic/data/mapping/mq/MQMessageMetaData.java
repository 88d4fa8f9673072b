/*
 * Base for one MQ message header attribute, named by getType. getMetaDataPropertyProperty turns a
 * null attribute into an empty string and anything else into its toString.
 */
package zalmerio.logic.data.mapping.mq;

import com.ibm.mq.MQMessage;

public abstract class MQMessageMetaData{

	public abstract String getType();

	public abstract Object getMetaDataAttribute(MQMessage msg);

	public String getMetaDataPropertyProperty(MQMessage msg){
		Object obj = getMetaDataAttribute(msg);
		if (obj == null) {
			return ""; 
		}
		return obj.toString();
	}
}
