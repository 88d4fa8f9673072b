/*
 * Turns chart data into image bytes in memory. In map mode the input is a base64 data URL whose
 * payload is decoded; otherwise it is SVG text, written as is for the SVG type or rasterized
 * through SVGRasterizer for other types.
 */
package zalmerio.eye.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

import zalmerio.eye.util.chart.export.MimeType;
import zalmerio.eye.util.chart.export.SVGRasterizer;

public class ImageUtil {
    private final static Logger log = Logger.getLogger(ImageUtil.class);

    /**
     * get stream for image ( base stream or imagemap stream )
     *
     * @param chartData pass base64str when isMap=true else pass svg stream string
     * @param isMap     pass true to get image map stream
     * @param type      mime type of the image, JPEG when unknown
     * @param widthFloat
     * @return
     */
    public static ByteArrayOutputStream getStreamForImage(String chartData, final boolean isMap, String type, Float widthFloat) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            if (isMap) {
                // For input such as "data:image/png;base64,AAAA" everything up to the semicolon,
                // then up to the comma, is cut off; if either separator is missing the stream
                // stays empty.
                int index = chartData.indexOf(";");
                if (index != -1) {
                    chartData = chartData.substring(index + 1);
                    index = chartData.indexOf(",");
                    if (index != -1) {
                        chartData = chartData.substring(index + 1);
                        byte[] chartDataBytes = Base64Coder.decode(chartData);
                        if (chartDataBytes != null)
                            stream.write(chartDataBytes);
                    }
                }
            } else {
                MimeType mime = MimeType.get(type);
                if (mime == null) {
                    // An unknown type falls back to JPEG, so the SVG is rasterized.
                    mime = MimeType.JPEG;
                }
               
                
                if (!MimeType.SVG.equals(mime)) {
                    try {
                        // The rasterizer returns its own stream, which replaces the empty one
                        // created above.
                        stream = SVGRasterizer.getInstance().transcode(stream, chartData, mime, widthFloat);
                    } catch(Exception te) {
                        // The cause is dropped here; only this message reaches the outer handler.
                        throw new Exception("Error while transcoding svg file to an image");
                    }
                } else {
                    stream.write(chartData.getBytes());
                }
            }
        } catch (Exception e) {
            // Logs and rethrows, so callers get the exception rather than an empty stream.
            log.error("An error occured while generating stream for image, isMap="+isMap, e);
            throw e;
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so the returned stream's bytes
                // can still be read.
                stream.close();
            } catch (IOException e1) {
            }
        }
        return stream;
    }
}
