/*
 * Carries a directory, a mode and a file filter for a file list request, serializable with a fixed
 * version id.
 */
package zalmerio.eye.messaging.producers.browse;

import java.io.Serializable;

import zalmerio.eye.data.util.FileFilterConfiguration;

public record FileListRequest(String directory,int mode,FileFilterConfiguration fileFilterConfiguration) implements Serializable {

    private static final long serialVersionUID = -2122878792610813810L;
}
