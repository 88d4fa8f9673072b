package zalmerio.eye.search.data.impl.complexevent.trixconfig.helpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.trix.TrixSyntaxException;
import zalmerio.eye.util.StringUtil;

public class ColumnNameQueriesParser {

    /**
     * The separators are read from configuration once, at class load, and split treats them as
     * regular expressions; the default "\\." matches a literal dot.
     */
    public static final String ALL_LOGTYPE_AND_FTYPES_SEPARATOR = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.syntax.allLogtypeAndFtypesSeparator", ";");
    public static final String ALL_LOGTYPE_LOG_NAME_PREFIX_SEPARATOR = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.syntax.allLogtypeLogNamePrefixSeparator", "\\.");
    public static final String ONE_LOGTYPE_FTYPE_SEPARATOR = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.syntax.oneLogtypeAndFtypesSeparator", ":");
    public static final String FTYPES_SEPARATOR = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.syntax.ftypesSeparator", ",");

    /**
     * Parses column name queries. The input holds entries separated by ALL_LOGTYPE_AND_FTYPES_SEPARATOR.
     * An entry is either a list of columns (separated by FTYPES_SEPARATOR), added as is,
     * or "name" + ONE_LOGTYPE_FTYPE_SEPARATOR + columns: a name without a prefix separator
     * is prefixed with "logtype.", a name with one prefix separator is used as the prefix itself.
     *
     * @param input the queries to parse
     * @return the column name queries, or null for empty input
     * @throws TrixSyntaxException if an entry has more than one name/columns separator
     */
    public static HashSet<String> extractColumnNameQueries(String input) {
        if (StringUtil.isEmpty(input)) return null;
        HashSet<String> metaQueries = new HashSet<>();
        String[] allLogTypeAndFtypes = input.split(ALL_LOGTYPE_AND_FTYPES_SEPARATOR);
        for (String oneLogTypeAndFtypes : allLogTypeAndFtypes) {
            // For example, "app:a, b;c" gives "logtype.app.a", "logtype.app.b" and "c", and
            // "x.y:z" gives "x.y.z".
            String[] logTypeVsFtypes = oneLogTypeAndFtypes.split(ONE_LOGTYPE_FTYPE_SEPARATOR);
            String name = null;
            String ftypeStr = null;
            // An entry with no name separator has its trimmed columns added with no prefix.
            if (logTypeVsFtypes.length == 1) {
                ftypeStr = logTypeVsFtypes[0];
                Set<String> trimmedSet = getTrimmedSet(ftypeStr.split(FTYPES_SEPARATOR));

                addAllWithPrefix(metaQueries, "", trimmedSet);

            } else if (logTypeVsFtypes.length == 2) {
                name = logTypeVsFtypes[0];
                ftypeStr = logTypeVsFtypes[1];
                name = name.trim();
                Set<String> trimmedSet = getTrimmedSet(ftypeStr.split(FTYPES_SEPARATOR));

                String[] split = name.split(ALL_LOGTYPE_LOG_NAME_PREFIX_SEPARATOR);
                // A name with more than one prefix separator adds nothing, and no error is raised.
                if (split.length == 1) {
                    addAllWithPrefix(metaQueries, "logtype." + split[0], trimmedSet);
                } else if (split.length == 2) {
                    addAllWithPrefix(metaQueries, name, trimmedSet);
                }
            } else {
                // More than one name separator in an entry stops the whole parse, and nothing
                // collected so far is returned.
                throw new TrixSyntaxException("SOMETHING WENT REALLY WRONG ");
            }
        }
        return metaQueries;

    }

    private static void addAllWithPrefix(Set<String> metaQueries, String prefix, Set<String> columns) {

        for (String column : columns) {
            // An empty prefix means the column is added alone, with no leading dot.
            if (StringUtils.isEmpty(prefix)) {
                metaQueries.add(column);
            } else {
                metaQueries.add(prefix + "." + column);
            }
        }

    }

    private static Set<String> getTrimmedSet(String[] columns) {
        // Columns are trimmed but empty ones are kept, so "a,,b" also adds an empty name;
        // duplicates merge in the set.
        return Arrays.stream(columns).map(String::trim).collect(Collectors.toSet());
    }
}
