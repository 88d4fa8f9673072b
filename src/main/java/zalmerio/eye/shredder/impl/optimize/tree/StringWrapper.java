/*
 * Wraps one public string as a cloneable value for the demo trees; clone copies the field
 * reference and toString returns the string itself.
 */
package zalmerio.eye.shredder.impl.optimize.tree;

public class StringWrapper implements Cloneable {
    public String data;

    public StringWrapper(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return data;
    }

    @Override
    public StringWrapper clone() {
        try {
            return (StringWrapper) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }
}
