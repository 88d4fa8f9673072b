package zalmerio.eye.error;

import java.util.HashSet;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Collects error messages in insertion order and a set of supplementary params; blank or null
 * input is silently dropped in both.
 */
public class ErrorModel {

    public static Logger log = Logger.getLogger(ErrorModel.class);

    static String empty = "";

    LinkedList errlist = null;

    HashSet errParams = null;

    public ErrorModel() {
        errlist = new LinkedList();
        errParams = new HashSet();
    }

    //adds a new error to the model
    public void addError(String errstr) {
        if ((errstr == null) || (errstr.trim().equals(empty))) {
            return;
        }
        errlist.add(errstr);
    }

    //adds a new error to the model at pos
    public void addErrorAt(String errstr, int pos) {
        if ((errstr == null) || (errstr.trim().equals(empty))) {
            return;
        }
        // pos must be between 0 and the current count, otherwise LinkedList throws
        // IndexOutOfBoundsException.
        errlist.add(pos, errstr);
    }

    //returns all errors
    public String[] getErrors() {
        String[] str = new String[errlist.size()];
        errlist.toArray(str);
        return str;
    }

    //returns error count
    public int getErrorCount() {
        return errlist.size();
    }

    //Error supplementary params

    //adds a new error param to the model
    public void addErrorParam(String errParam) {
        if ((errParam == null) || (errParam.trim().equals(empty))) {
            return;
        }
        // Params are held in a HashSet, so duplicates collapse and getErrorParams returns them in
        // no fixed order.
        errParams.add(errParam);
    }

    //returns all error params
    public String[] getErrorParams() {
        return (String[])(errParams.toArray(new String[errParams.size()]));
    }

    //returns error param count
    public int getErrorParamsCount() {
        return errParams.size();
    }
}
