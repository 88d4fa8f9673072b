package zalmerio.eye.util;

/**
 * The CSV helpers under the name older callers import; all of them stand in
 * zalmerio.eye.util.csv.CSVUtil.
 */
public class CSVUtil extends zalmerio.eye.util.csv.CSVUtil {
}
