/*
 * Stores analytics results that are keyed by a list of subject strings, on top of the shared
 * ComputationResults data. getExtraDataAsStr packs the subjects and an optional confidence level
 * into one extra-data string, and setExtraData unpacks it, so both must use the same "#;#" and
 * "@;@" separators. The first subject drives the alternate parent id and the id and name of the
 * top-level result, unless it is missing, empty or "-". clone and both update methods carry the
 * subjects array across to other instances.
 */
package zalmerio.eye.computation.impl;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.TopComputationResult;

public class AnalyticsComputationResults extends ComputationResults {
    private static final long serialVersionUID = -2652892024418292004L;
    public static final String ANALYTICS_COMPUTATION_RESULTS_CLASS_KEY = "6";

    /**
     * Ordered subject names: all entries are serialized, but only index 0 is read for parent and
     * top-result identity.
     */
    protected String[] subjects;

    /**
     * Reports non-empty whether or not any subjects are set.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    protected String getExtraDataAsStr() {
        StringBuffer result = new StringBuffer();
        // A confidence level of -1 means none is written. For example, level 80 with subjects
        // {"a","b"} gives "80#;#a@;@b", and level -1 with no subjects gives "-".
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
        // A "#;#" confidence prefix, if present, is stripped and restored as the confidence
        // level; a stored "-" comes back as the single subject "-".
        String subjectsPart = extraData;
        int sep = extraData.indexOf("#;#");
        if (sep >= 0) {
            // A prefix that is not an integer makes parseInt throw NumberFormatException. When
            // there is no prefix, the current confidence level is kept.
            this.confidenceLevel = Integer.parseInt(extraData.substring(0, sep));
            subjectsPart = extraData.substring(sep + 3);
        }
        String[] subjectsArr = subjectsPart.split("@;@");
        this.setSubjects(subjectsArr);
    }

    @Override
    public String getAltParentId() {
        // Falls back to the fixed parent "analytics" when there is no usable first subject. For
        // example, {"-"} yields "analytics" and {"db","web"} yields "db".
        if(this.subjects != null && this.subjects.length>0) {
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
        AnalyticsComputationResults result = null;
        try {
            result = (AnalyticsComputationResults)super.clone();
            // The copy gets the same array reference, so the original and the copy share one
            // subjects array.
            result.setSubjects(this.getSubjects());
        } catch(Exception e) {
        }
        return result;
    }

    @Override
    public Object deepClone() {
        AnalyticsComputationResults result = null;
        try {
            result = (AnalyticsComputationResults)super.deepClone();
        } catch(Exception e) {
        }
        return result;
    }

    @Override
    public void updateBasicDataFromComputationResults(ComputationResults crs) {
        super.updateBasicDataFromComputationResults(crs);
        if(crs instanceof AnalyticsComputationResults) {
            AnalyticsComputationResults comp = (AnalyticsComputationResults) crs;
            this.setSubjects(comp.getSubjects());
        }
    }

    @Override
    public void updateFromComputationResults(ComputationResults compResults) {
        super.updateFromComputationResults(compResults);
        if(compResults instanceof AnalyticsComputationResults) {
            AnalyticsComputationResults hComp = (AnalyticsComputationResults)compResults;
            this.setSubjects(hComp.getSubjects());
        }
    }

    @Override
    protected TopComputationResult createBasicTopComputationResult() {
        TopComputationResult result = new TopComputationResult();
        // The first subject replaces this result's own id and name. The weight is narrowed to
        // short, and a source is added only when the source id is non-empty.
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
        return ANALYTICS_COMPUTATION_RESULTS_CLASS_KEY;
    }

    public String[] getSubjects() {
        return subjects;
    }

    public void setSubjects(String[] subjects) {
        this.subjects = subjects;
    }
}
