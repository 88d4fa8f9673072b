/*
 * Holds only static, stateless parsing that turns a column specification into a flat set of column
 * query strings, using four separators read from configuration once at class load. Duplicate
 * results collapse because both the intermediate and the final collections are sets.
 */
package zalmerio.eye.search.data.impl.complexevent.trixconfig.helpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.trix.TrixSyntaxException;
import zalmerio.eye.util.StringUtil;

/**
 * Splits a column definition string into column name queries. Groups are separated by
 * ALL_LOGTYPE_AND_FTYPES_SEPARATOR; each group is either a list of columns or a
 * name followed by ONE_LOGTYPE_FTYPE_SEPARATOR and a list of columns, in which case
 * the columns get the name (or "logtype." plus the name) as prefix.
 */
public class ColumnNameQueriesParser {
	/**
	 * String.split treats each separator as a regular expression. The name prefix default is an
	 * escaped dot so it matches a literal dot, and any configured value containing regex
	 * metacharacters needs the same escaping.
	 */
	public static final String ALL_LOGTYPE_AND_FTYPES_SEPARATOR = Configuration
			.getInstance().getPropertiesManager().getProperty(
					"complexQuery.computation.search.complex.trix.syntax.allLogtypeAndFtypesSeparator", ";");
	public static final String ALL_LOGTYPE_LOG_NAME_PREFIX_SEPARATOR = Configuration
			.getInstance().getPropertiesManager()
			.getProperty("complexQuery.computation.search.complex.trix.syntax.allLogtypeLogNamePrefixSeparator",
					"\\.");
	public static final String ONE_LOGTYPE_FTYPE_SEPARATOR = Configuration
			.getInstance().getPropertiesManager().getProperty(
					"complexQuery.computation.search.complex.trix.syntax.oneLogtypeAndFtypesSeparator", ":");
	public static final String FTYPES_SEPARATOR = Configuration.getInstance()
			.getPropertiesManager()
			.getProperty("complexQuery.computation.search.complex.trix.syntax.ftypesSeparator", ",");

	
	/**
	 * Returns null, not an empty set, for empty input. With the default separators, "a, b; app:x;
	 * log.app:y" yields a, b, logtype.app.x and log.app.y: the bare name app gets the logtype
	 * prefix, while log.app splits into two parts and is used as is.
	 */
	public static Set<String> extractColumnNameQueries(String input) {
		if (StringUtil.isEmpty(input)) {
			return null;
		}
		Set<String> metaQueries = new HashSet<>();
		String allLogTypeAndFtypes[] = input.split(ALL_LOGTYPE_AND_FTYPES_SEPARATOR);
		for (String oneLogTypeAndFtypes : allLogTypeAndFtypes) {
			String[] logTypeVsFtypes = oneLogTypeAndFtypes.split(ONE_LOGTYPE_FTYPE_SEPARATOR);
			String name = null;
			String ftypeStr = null;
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
				// A name containing more than one dot matches neither branch, and its columns add
				// nothing.
				if (split.length == 1) {
					addAllWithPrefix(metaQueries, "logtype." + split[0], trimmedSet);
				} else if (split.length == 2) {
					addAllWithPrefix(metaQueries, name, trimmedSet);
				}
			} else {
				// Reached when a group contains two or more name separators, such as "a:b:c".
				throw new TrixSyntaxException("SOMETHING WENT REALLY WRONG ");
			}

		}
		return metaQueries;
	}

	private static void addAllWithPrefix(Set<String> metaQueries2, String prefix, Set<String> set) {
		for (String string : set) {
			// An empty prefix adds the column bare; otherwise a dot joins the prefix and the
			// column.
			if (StringUtils.isEmpty(prefix)) {
				metaQueries2.add(string);
			} else {
				metaQueries2.add(prefix + "." + string);
			}
		}
	}

	private static Set<String> getTrimmedSet(String[] split) {
		// Each column is trimmed, so entries differing only by spaces merge, and a blank entry
		// becomes an empty string that is kept.
		return Arrays.stream(split).map(String::trim).collect(Collectors.toSet());
	}

}
