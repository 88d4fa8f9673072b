/*
 * Base layout model read by Jackson. The "type" property selects the subclass: "structure", and
 * any missing or unmapped type, becomes StructureLayout. Because visible=true, the type string
 * also lands in the type field.
 */
package zalmerio.middleware.bl.commons.layout.pojo;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.node.ObjectNode;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", visible = true, defaultImpl = StructureLayout.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = StructureLayout.class, name = "structure")
})
public class Layout implements Cloneable {
    protected String id;
    protected String type;
    protected String groupId;
    protected ObjectNode info;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public ObjectNode getInfo() {
        return info;
    }

    public void setInfo(ObjectNode info) {
        this.info = info;
    }

    // super.clone copies fields shallowly, so the id and type strings are shared, which is
    // harmless because they are immutable. The info JSON tree is deep-copied, so edits made
    // through a clone do not reach the cached original.
    @Override
    public Layout clone() {
        try {
            Layout clone = (Layout) super.clone();
            if (info != null) {
                clone.setInfo(clone.getInfo().deepCopy());
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because Layout implements Cloneable.
            throw new AssertionError();
        }
    }
}
