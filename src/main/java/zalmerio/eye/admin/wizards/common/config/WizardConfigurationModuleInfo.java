package zalmerio.eye.admin.wizards.common.config;

/**
 * A module (domain, cell, node, server...) found by a configuration wizard; modules form a tree
 * through the parent module id, and the logs found under a module name it as their parent.
 */
public class WizardConfigurationModuleInfo {

    protected String id;
    protected String name;
    protected String desc;
    protected String parentModuleId;

    public WizardConfigurationModuleInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return desc;
    }

    public void setDescription(String desc) {
        this.desc = desc;
    }

    /**
     * Null for a top-level module.
     */
    public String getParentModuleId() {
        return parentModuleId;
    }

    public void setParentModuleId(String parentModuleId) {
        this.parentModuleId = parentModuleId;
    }
}
