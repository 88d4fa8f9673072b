/*
 * Extends the consumer reader query with shredder settings (repository paths, source names, query
 * info, two flags, read limits and read info) plus nested queries of the same type, which form a
 * tree. The lists stay null until they are set or until an add method creates them, and each
 * setter stores the caller's list reference as given. appendToStringJsonParameters adds these
 * settings after the parent's output, writing each nested query through that query's own toString.
 */
package zalmerio.eye.shredder.impl.repository;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.consumers.repository.DataConsumerReaderQuery;
import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;

public class LogShredderReaderQuery extends DataConsumerReaderQuery {


    protected List<String> repositoriesPaths = null;

    protected ShredderQueryInfo info = null;

    protected List<String> sources = null;

    protected List<LogShredderReaderQuery> innerReaderQueries = null;

    protected boolean ignoreReadingData = false;


    protected boolean verifyPreviousData = false;

    protected LogShredderReadLimitation readLimitation = null;

    protected LogShredderReadInfo readInfo = null;

    public List<String> getRepositoriesPaths() {
        return repositoriesPaths;
    }

    public void setRepositoriesPaths(List<String> repositoriesPaths) {
        this.repositoriesPaths = repositoriesPaths;
    }

    /**
     * Creates an ArrayList on first use, so this works even after setRepositoriesPaths(null); if a
     * list was set from outside, the path is appended to that same list, and the add throws if
     * that list is unmodifiable.
     */
    public void addRepositoriesPaths(String repositoryPath) {

        if (repositoriesPaths == null) {

            repositoriesPaths = new ArrayList<String>();
        }

        repositoriesPaths.add(repositoryPath);
    }


    public List<LogShredderReaderQuery> getInnerReaderQueries() {
        return innerReaderQueries;
    }

    public void setInnerReaderQueries(List<LogShredderReaderQuery> innerReaderQueries) {
        this.innerReaderQueries = innerReaderQueries;
    }

    /**
     * Creates the list lazily, as addRepositoriesPaths does; a null query is accepted here and
     * later printed as {} by the JSON output.
     */
    public void addInnerReaderQuery(LogShredderReaderQuery query) {

        if (innerReaderQueries == null) {

            innerReaderQueries = new ArrayList<LogShredderReaderQuery>();
        }

        innerReaderQueries.add(query);
    }

    /**
     * True only for a non-null, non-empty list; a list holding only null entries still counts.
     */
    public boolean hasInnerReaderQuery() {

        return innerReaderQueries != null && innerReaderQueries.isEmpty() == false;
    }

    public ShredderQueryInfo getInfo() {
        return info;
    }

    public void setInfo(ShredderQueryInfo info) {
        this.info = info;
    }

    public List<String> getSources() {
        return sources;
    }

    public void setSources(List<String> sources) {
        this.sources = sources;
    }


    /**
     * Each entry starts with a comma because it follows the parameters that super has already
     * written.
     */
    @Override
    protected void appendToStringJsonParameters(StringBuilder builder) {

        super.appendToStringJsonParameters(builder);

        // A list is printed through its toString inside quotes, so sources [a, b] gives
        // "sources":"[a, b]", while null prints an empty string.
        builder.append(" ,\"sources\":\"").append(sources == null ? "" : sources).append("\"");

        builder.append(" ,\"ignoreReadingData\":").append(ignoreReadingData);

        builder.append(" ,\"repositoriesPaths\":\"").append(repositoriesPaths == null ? "" : repositoriesPaths).append("\"");


        builder.append(" ,\"innerReaderQueries\":[");

        List<LogShredderReaderQuery> innerReaderQueries = this.innerReaderQueries;
        if (innerReaderQueries != null) {

            // second becomes true after the first element, so commas go only between elements: two
            // queries give [q1,q2], and an empty or null list gives [].
            boolean second = false;

            for (LogShredderReaderQuery innerReaderQuery : innerReaderQueries) {

                if (second) {

                    builder.append(",");
                }

                if (innerReaderQuery != null) {

                    builder.append(innerReaderQuery.toString());

                } else {

                    builder.append("{}");
                }

                second = true;
            }
        }
        builder.append("]");
    }

    public boolean isIgnoreReadingData() {
        return ignoreReadingData;
    }

    public void setIgnoreReadingData(boolean ignoreReadingData) {
        this.ignoreReadingData = ignoreReadingData;
    }

    public boolean isVerifyPreviousData() {
        return verifyPreviousData;
    }

    public void setVerifyPreviousData(boolean verifyPreviousData) {
        this.verifyPreviousData = verifyPreviousData;
    }

    public LogShredderReadLimitation getReadLimitation() {
        return readLimitation;
    }

    public void setReadLimitation(LogShredderReadLimitation readLimitation) {
        this.readLimitation = readLimitation;
    }

    public LogShredderReadInfo getReadInfo() {
        return readInfo;
    }

    public void setReadInfo(LogShredderReadInfo readInfo) {
        this.readInfo = readInfo;
    }
}
