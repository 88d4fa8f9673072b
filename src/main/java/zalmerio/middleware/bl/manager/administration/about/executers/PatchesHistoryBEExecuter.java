/*
 * Lists deployed patches for a list view. Each PatchDescriptor from PatchManager becomes a
 * PatchHistory row with version, build, description and a deployment date formatted with the
 * configured pattern, and the rows come in reverse of the order PatchManager returns them.
 */
package zalmerio.middleware.bl.manager.administration.about.executers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.patch.PatchDescriptor;
import zalmerio.eye.patch.PatchManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.about.pojo.PatchHistory;

public class PatchesHistoryBEExecuter extends ListViewBEExecuter {

    /**
     * @see zalmerio.middleware.bl.commons.executers.ListViewBEExecuter#getAuditMessage()
     */
    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("View patches history", AuditActionType.VIEW, AuditActionContext.CONFIGURATION);
    }

    @Override
    protected List<Object> getListModel() throws Exception {
        List<Object> retVal = new ArrayList<Object>();

        PatchManager pmg = new PatchManager();

        PatchDescriptor[] pdescarr = pmg.getPatchDescriptors();

        // Iterating from the end reverses the descriptor order; for example, descriptors [p1, p2,
        // p3] give rows p3, p2, p1.
        for (int i = pdescarr.length - 1; i >= 0; i--) {

            PatchHistory patch = new PatchHistory();

            // The descriptor date is passed to Date(long), so it is taken as milliseconds since
            // the epoch, and a zero time difference formats it unshifted.
            String dateStr = this.transformDateToString(new Date(pdescarr[i].getDate()), 0);

            patch.setVersion(pdescarr[i].getVersion());
            patch.setBuild(pdescarr[i].getBuild());
            patch.setDeploymentDate(dateStr);
            patch.setDescription(pdescarr[i].getDescription());
            retVal.add(patch);
        }

        return convert(retVal, new Object());

    }

    /**
     * Returns null for a null date. A nonzero timeDiff, in milliseconds, shifts a clone so the
     * caller's Date stays unchanged; for example, 3600000 moves the time one hour later. The
     * pattern comes from the htmlInputDateFormat property, with default "MM/dd/yyyy HH:mm:ss", and
     * formatting uses the JVM default time zone.
     */
    public String transformDateToString(Date d, long timeDiff) {
        if (d == null)
            return null;

        if (timeDiff != 0) {
            // clone + time diff
            long time = d.getTime();
            d = (Date) d.clone();
            d.setTime(time + timeDiff);
        }

        String dateFormat = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");

        String format = "";
        format = dateFormat;

        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat(format);

        return formatter.format(d);
    }

}
