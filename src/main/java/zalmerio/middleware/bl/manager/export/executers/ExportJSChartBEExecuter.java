/*
 * Renders chart data to an image through ImageUtil and writes it as a uniquely named .jpg file
 * under the site root's temp/charts folder, returning only the file name. Width, map flag and type
 * come from the params given at construction; the stored request is not read here.
 */
package zalmerio.middleware.bl.manager.export.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import zalmerio.config.Configuration;
import zalmerio.eye.util.ImageUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.export.pojos.ExportJSChartParams;

public class ExportJSChartBEExecuter extends BEExecuter {

    private HttpServletRequest request;
    private ExportJSChartParams params;

    public ExportJSChartBEExecuter(HttpServletRequest request, ExportJSChartParams params) {
        this.request = request;
        this.params = params;
    }

    @Override
    protected Object executeProcess() throws Exception {
        Float width = params.getWidth();
        // A missing width defaults to 800.
        if (width == null) width = 800f;
        String chartData = params.getChartData();
        boolean isMap = params.getMap();
        String type = params.getType();
        ByteArrayOutputStream stream = ImageUtil.getStreamForImage(chartData, isMap, type, width);
        String pathToSaveFolder = Configuration.ZALMERIO_SITE_ROOT + "temp/charts/";
        File saveFolder = new File(pathToSaveFolder);
        // mkdirs also creates missing parent folders; createTempFile needs the folder to exist.
        if (!saveFolder.exists()) saveFolder.mkdirs();
        // createTempFile inserts a generated part between the jsChart_ prefix and the .jpg suffix,
        // so repeated exports get distinct names.
        File saveFile = File.createTempFile("jsChart_", ".jpg", saveFolder);
        FileOutputStream fios = new FileOutputStream(saveFile);
        fios.write(stream.toByteArray());
        fios.close();
        return saveFile.getName();
    }

}
