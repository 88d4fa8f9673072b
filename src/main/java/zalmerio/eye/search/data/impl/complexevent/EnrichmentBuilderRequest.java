/*
 * Describes one requested enrichment: a type, an optional name, a default flag, and extra info
 * that is kept out of JSON. ComplexEventInfo.getEnrichments reads it: type "logInfoKey" expands
 * into log-info columns, and otherwise the name, or the type when the name is empty, becomes the
 * column.
 */
package zalmerio.eye.search.data.impl.complexevent;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class EnrichmentBuilderRequest implements Serializable {
    private static final long serialVersionUID = -7971427098045532456L;
    protected String enrichmentType;
    protected String enrichmentName;
    @JsonIgnore
    protected Serializable info;
    protected boolean isDefaultEnrichments;

    public String getEnrichmentType() {
        return enrichmentType;
    }

    public void setEnrichmentType(String enrichmentType) {
        this.enrichmentType = enrichmentType;
    }

    public Serializable getInfo() {
        return info;
    }

    public void setInfo(Serializable info) {
        this.info = info;
    }

    public String getEnrichmentName() {
        return enrichmentName;
    }

    public void setEnrichmentName(String enrichmentName) {
        this.enrichmentName = enrichmentName;
    }

    public boolean isDefaultEnrichments() {
        return isDefaultEnrichments;
    }

    public void setDefaultEnrichments(boolean defaultEnrichments) {
        isDefaultEnrichments = defaultEnrichments;
    }
}
