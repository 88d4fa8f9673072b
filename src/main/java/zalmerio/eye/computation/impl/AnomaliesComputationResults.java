/*
 * Holds anomaly results identified by subject strings, layered over the shared ComputationResults
 * data. getExtraDataAsStr packs an optional confidence level and the subjects into one string, and
 * setExtraData splits it back apart, so both depend on the "#;#" and "@;@" separators matching.
 * The first usable subject becomes the alternate parent id and the top-level result's id and name.
 * clone and the two update methods copy the subjects array reference across.
 */
package zalmerio.eye.computation.impl;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.TopComputationResult;

public class AnomaliesComputationResults extends ComputationResults {
    private static final long serialVersionUID = 918676527298823566L;
    public static final String ANOMALIES_COMPUTATION_RESULTS_CLASS_KEY = "7";

    /**
     * Every entry is serialized, but only the first is used for identity.
     */
    protected String[] subjects;

    @Override
    protected String getExtraDataAsStr() {
        StringBuffer result = new StringBuffer();
        // -1 marks that there is no confidence level. For example, level 5 with {"cpu"} gives
        // "5#;#cpu", and no level with an empty array gives "-", which setExtraData reads back as
        // the single subject "-".
        String confLevel = (confidenceLevel != -1 ?  String.valueOf(confidenceLevel) + "#;#" : "");
        result.append(confLevel);

        if(subjects == null || subjects.length == 0) result.append("-");
        else {
            StringBuffer buffer1 = new StringBuffer();
            for (int i = 0; i < subjects.length; i++) {
                String subject = subjects[i];
                if (buffer1.length() > 0) {buffer1.append("@;@");}
                buffer1.append(subject);
            }
            result.append(buffer1.toString());
        }
        return result.toString();
    }

    @Override
    public void setExtraData(String extraData) {
        // A "#;#" confidence prefix is read back into the confidence level before splitting.
        String data = extraData;
        int confIdx = data.indexOf("#;#");
        if (confIdx >= 0) {
            // A non-integer prefix makes parseInt throw NumberFormatException. Without a prefix,
            // the existing confidence level stays.
            this.confidenceLevel = Integer.parseInt(data.substring(0, confIdx));
            data = data.substring(confIdx + 3);
        }
        String[] subjectsArr = data.split("@;@");
        this.setSubjects(subjectsArr);
    }

    @Override
    public String getAltParentId() {
        if(this.subjects != null && this.subjects.length>0) {
             // A first subject that is null, empty or the "-" placeholder falls back to
             // "analytics", as does a null or empty array.
             if(this.subjects[0]==null || this.subjects[0].length() ==0 || this.subjects[0].equals("-"))
                 return "analytics";
            return this.subjects[0];
        }
        return "analytics";
    }

    @Override
    public String getAltParentType() {
        return "Subject";
    }

    @Override
    public Object clone() {
        AnomaliesComputationResults result = null;
        try {
            result = (AnomaliesComputationResults)super.clone();
            // After this, the copy and the original refer to the same array.
            result.setSubjects(this.getSubjects());
        } catch(Exception e) {
        }
        return result;
    }

    @Override
    public Object deepClone() {
        AnomaliesComputationResults result = null;
        try {
            result = (AnomaliesComputationResults)super.deepClone();
        } catch(Exception e) {
        }
        return result;
    }

    @Override
    public void updateBasicDataFromComputationResults(ComputationResults crs) {
        super.updateBasicDataFromComputationResults(crs);
        if(crs instanceof AnomaliesComputationResults) {
            AnomaliesComputationResults comp = (AnomaliesComputationResults) crs;
            this.setSubjects(comp.getSubjects());
        }
    }

    @Override
    public void updateFromComputationResults(ComputationResults compResults) {
        super.updateFromComputationResults(compResults);
        if(compResults instanceof AnomaliesComputationResults) {
            AnomaliesComputationResults hComp = (AnomaliesComputationResults)compResults;
            this.setSubjects(hComp.getSubjects());
        }
    }

    @Override
    protected TopComputationResult createBasicTopComputationResult() {
        TopComputationResult result = new TopComputationResult();
        // Id and name come from the first subject when there is one, and otherwise from this
        // result. The weight is cast to short, and the source id is added only if it is non-empty.
        String subject = (this.subjects!=null && this.subjects.length>0 ? this.subjects[0] : null);
        result.setId(subject!=null ? subject : this.getId());
        result.setName(subject!=null ? subject : this.getName());
        result.setParent(this);
        result.setTotal(this.getTotal());
        result.setDataVolume(this.getDataVolume());
        result.setWeight((short)this.getWeight());
        result.setType(this.getType());
        result.setStartTime(this.getStartTime());
        if(this.getSourceId()!=null && this.getSourceId().length()>0)
            result.addSource(this.getSourceId());
        return result;
    }

    @Override
    public String getClassKey() {
        return ANOMALIES_COMPUTATION_RESULTS_CLASS_KEY;
    }

    public String[] getSubjects() {
        return subjects;
    }

    public void setSubjects(String[] subjects) {
        this.subjects = subjects;
    }
}
