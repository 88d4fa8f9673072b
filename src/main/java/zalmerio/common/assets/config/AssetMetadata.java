/*
 * Holds four descriptive strings for an asset: type, id, name and desc. They can be filled through
 * setters, through the four-argument constructor, or through a fluent builder whose build() passes
 * its collected values to that constructor. Jackson leaves out any null field when writing this
 * class as JSON, so values that were never set do not appear in the output.
 */
package zalmerio.common.assets.config;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AssetMetadata implements Serializable, Cloneable {
    private static final long serialVersionUID = -224341123672625473L;

    /**
     * Shallow copy through Object.clone. Every field is an immutable String, so the copy and the
     * original share no mutable state.
     */
    @Override
    public AssetMetadata clone() throws CloneNotSupportedException {
        return (AssetMetadata) super.clone();
    }

    public static AssetMetadataBuilder builder() {
        return new AssetMetadataBuilder();
    }

    private String type;
    private String id;
    private String name;
    private String desc;

    /**
     * Leaves every field null so that the setters can fill them in afterwards, as Jackson's
     * default bean binding does.
     */
    public AssetMetadata() {
        super();
    }

    public AssetMetadata(String type, String id, String name, String desc) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public static class AssetMetadataBuilder {
        private String type;
        private String id;
        private String name;
        private String desc;

        /**
         * Package-private, so code outside this package gets a builder only through
         * AssetMetadata.builder().
         */
        AssetMetadataBuilder() {
        }

        public AssetMetadataBuilder type(String type) {
            this.type = type;
            return this;
        }

        public AssetMetadataBuilder id(String id) {
            this.id = id;
            return this;
        }

        public AssetMetadataBuilder name(String name) {
            this.name = name;
            return this;
        }

        public AssetMetadataBuilder desc(String desc) {
            this.desc = desc;
            return this;
        }

        /**
         * Each call creates a new AssetMetadata. Any field never set on the builder stays null and
         * is dropped when the result is written as JSON.
         */
        public AssetMetadata build() {
            return new AssetMetadata(type, id, name, desc);
        }

        @Override
        public String toString() {
            return "AssetMetadata.AssetMetadataBuilder(type=" + this.type + ", id=" + this.id + ", name=" + this.name + ", desc=" + this.desc + ")";
        }
    }
}
