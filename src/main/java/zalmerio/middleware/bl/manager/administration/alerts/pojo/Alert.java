/*
 * Base model for monitor alerts, serialized with Jackson. The "type" property picks the subclass
 * (rest, batch, jms, snmp, email or plugin) and stays visible to the bean. Null fields are left
 * out of the output. The type value returned by getType is also used here as the alert key and the
 * display type.
 */
package zalmerio.middleware.bl.manager.administration.alerts.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import zalmerio.middleware.bl.commons.PlainModelType;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property="type",visible=true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = RestAlert.class, name = "rest"),
    @JsonSubTypes.Type(value = BatchAlert.class, name = "batch"),
    @JsonSubTypes.Type(value = JMSAlert.class, name = "jms"),
    @JsonSubTypes.Type(value = SNMPAlert.class, name = "snmp"),
    @JsonSubTypes.Type(value = EmailAlert.class, name = "email"),
    @JsonSubTypes.Type(value = PluginAlert.class, name = "plugin")
    })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Alert extends PlainModelType{

	private static final long serialVersionUID = -4388357786302416968L;
	
	private String details;
	protected String displayType;

        // New alerts start enabled.
        private boolean enabled = true;

	public Alert()
	{
	    
	}
	
    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
    
    // The node type is fixed to "Alert", and setNodeType ignores its input, so the value written
    // out is dropped when read back.
    public String getNodeType()
    {
        return "Alert";
    }
    
    public void setNodeType(String nodeType)
    {
    	
    }
    
    // Equality goes by id alone, whatever the subclass, so a BatchAlert and an EmailAlert with the
    // same id are equal. A null id on the other alert throws NullPointerException.
    @Override
    public boolean equals(Object obj) {
    	if(obj instanceof Alert){
    		Alert alert = (Alert)obj;
    		return alert.getId().equals(getId());
    	}
    	return false;
    }
    
    public String getAlertKey()
    {
        return getType();
    }

    // The key is derived from the type, so a stored alertKey value is discarded.
    public void setAlertKey(String alertKey) {
    }

    // This returns the type and ignores the displayType field, which only subclasses such as
    // PluginAlert read.
    public String getDisplayType(){
        return getType();
    }
    public void setDisplayType(String displayType){
        this.displayType = displayType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
