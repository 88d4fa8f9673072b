package zalmerio.eye.data.dataflow.factories.configuration;

/**
 * One entry of a factories configuration file: the name a data flow component (or forwarder)
 * factory is registered under and the class it creates.
 */
public class FactoryConfig {
    protected String name;
    protected String className;

    public FactoryConfig() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @Override
    public String toString() {
        return "name: " + name + ", className: " + className;
    }
}
