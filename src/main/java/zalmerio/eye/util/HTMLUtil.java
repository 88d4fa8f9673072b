package zalmerio.eye.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.tools.ZalmerioSystemInfo;

/**
 * Utility class for working with HTML pages
 */
public class HTMLUtil {
    public static final String XPLOLG_TEXT = "[ZALMERIO_TEXT]";
    protected static final Logger log = org.apache.log4j.Logger.getLogger(HTMLUtil.class);

    /**
     * Method to retrieve an HTML page via URL connection
     *
     * @param urlStr URL of html page to get
     * @return HTMLParseResult containing converted html page with css, image and js
     * @throws MalformedURLException Exception for invalid URL
     * @throws IOException           Exception for issues with file access
     */
    public HTMLParseResult createStringFromUrl(String urlStr) throws MalformedURLException, IOException {
        return createStringFromUrl(urlStr, null);
    }

    /**
     * Method to retrieve an HTML page via URL connection
     *
     * @param urlStr      URL of html page to get
     * @param failureLink Link displayed on failure
     * @return HTMLParseResult containing converted html page with css, image and js
     * @throws MalformedURLException Exception for invalid URL
     * @throws IOException           Exception for issues with file access
     */
    public HTMLParseResult createStringFromUrl(String urlStr, String failureLink) throws MalformedURLException, IOException {
        // urlStr is a path relative to the base URL. origStr keeps the full URL, query included,
        // for the failure link.
        String baseUrl = WebUtil.getBaseURL(true);
        urlStr = baseUrl + urlStr;
        HashMap map = new HashMap();
        String origStr = urlStr;
        String data = null;

        // the query string is sent as POST data
        int index = urlStr.indexOf("?");
        if (index != -1) {
            data = urlStr.substring(index + 1);
            urlStr = urlStr.substring(0, index);
        }

        OutputStreamWriter wr = null;
        BufferedReader reader = null;
        StringBuffer sb = new StringBuffer();
        URL url = new URL(urlStr);

        try {
            URLConnection con = url.openConnection();

            if (data != null) {
                con.setDoOutput(true);
                wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(data);
                wr.flush();
            }

            InputStream is = null;
            is = con.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));
            String s;
            // Matching is done line by line, so a tag is recognized only when its attribute sits
            // on the same line. The greedy ".*" takes the last css href on a line.
            Pattern cssP = Pattern.compile(".*href=\"(.*\\.css)\".*>");
            Pattern jsP = Pattern.compile("src=\"(.*\\.js)\".*>");
            Pattern imgP = Pattern.compile("<img.*src=\"([^\"]*)\".*>");
            Pattern imgOpenP = Pattern.compile("<img .*");
            Pattern srcP = Pattern.compile("src=\"([^\"]*)");
            boolean inImg = false;

            int cid = 0;
            String sitePath = Configuration.ZALMERIO_SITE_ROOT;
            if (sitePath == null)
                sitePath = "";

            // Forward slashes let the site root stand in for leading "../" runs in resource paths.
            sitePath = sitePath.replaceAll("\\\\", "/");

            while ((s = reader.readLine()) != null) {

                Matcher cssM = cssP.matcher(s);
                Matcher jsM = jsP.matcher(s);
                Matcher imgM = imgP.matcher(s);
                Matcher imgOpenM = imgOpenP.matcher(s);
                Matcher srcM = srcP.matcher(s);
                String file = null;

                // Each css or image reference becomes "cid:N", with N counting from 0 in document
                // order, and only the first on a line is rewritten. For example,
                // href="../css/a.css" becomes href="cid:0", mapped to the site root plus
                // "css/a.css".
                if (cssM.find()) {
                    file = cssM.group(1);
                    s = s.replaceFirst(Pattern.quote(file), "cid:" + cid);

                    file = file.replaceAll("(\\.\\./)+", sitePath);
                    map.put(new Integer(cid), file);
                    sb.append(s);
                    cid++;
                } else if (imgM.find()) {
                    file = imgM.group(1);
                    s = s.replaceFirst(Pattern.quote(file), "cid:" + cid);

                    file = file.replaceAll("(\\.\\./)+", sitePath);
                    map.put(new Integer(cid), file);
                    sb.append(s);
                    cid++;
                } else if (inImg || imgOpenM.find()) {
                    inImg = true;
                    if (srcM.find()) {
                        file = srcM.group(1);
                        s = s.replaceFirst(Pattern.quote(file), "cid:" + cid);

                        file = file.replaceAll("(\\.\\./)+", sitePath);
                        map.put(new Integer(cid), file);
                        sb.append(s);
                        cid++;
                        inImg = false;
                    } else {
                        // an img tag spanning lines is kept joined until its src is found
                        sb.append(s);
                        continue;
                    }
                } else if (s.trim().length() > 0) {
                    // Whitespace-only lines lose their content. After the first output, they still
                    // leave a newline.
                    sb.append(s);
                }

                // No newline is written before any content, so leading blank lines are dropped.
                if (sb.length() > 0)
                    sb.append("\n");
            }
        } catch (Exception e) {
            log.error("Failed to create html from url", e);
            // Output gathered before the failure is kept, followed by a link to the full URL. Its
            // text is failureLink, or the URL without its query when failureLink is null or empty.
            sb.append("<a href=\"" + origStr + "\">" + (failureLink == null || failureLink.length() == 0 ? urlStr : failureLink) + "</a>");
        } finally {
            //close the stream

            if (wr != null) {
            	// Errors from closing propagate as IOException even though read errors above were
            	// caught.
            	wr.close();
            }

            if (reader != null) {
    			reader.close();
    		}
        }

        return new HTMLParseResult(sb.toString(), map);
    }

    /**
     * Method to wrap a string representing an html page as a parse result
     *
     * @param body String supposed to represent an html page
     * @return HTMLParseResult holding the body as is, with an empty cid map
     */
    public HTMLParseResult createStringFromBody(String body) {

        // The body is not scanned, so no cid references are produced.
        return new HTMLParseResult(body, new HashMap());
    }

    public static void main(String[] args) throws Exception {
        HTMLUtil util = new HTMLUtil();
        String url = "http://localhost:30303/logeye/reports/agg/aggReport.jsp?reportId=Aggregation_1142511641343&reportRuntimeId=1142760306484";
        util.createStringFromUrl(url);
    }
    
    /**
	 * Method to generate an image file for a chart export
	 * @param isFile if true, pathToHTML is full file path, if false, pathToHTML is chart core data base 64 encoded
	 * @param pathToHTML full path for a file or base64 encoded data chart
	 * @param outputFilePath output file path
	 * @return File if generated successfully, null otherwise
	 */
	public static File generateImageFileFromHTML(boolean isFile, String pathToHTML, String outputFilePath){
		// Returns null when phantomjs or rasterize.js is missing, when the run reports an error,
		// or when no output file appears.
		File outFile = new File(outputFilePath);
		
		ExeTask exe = new ExeTask(true);
		exe.setWriteToEvent(false);
		exe.setDoRegister(false);
		exe.setRetriveOutput(true);
		
		File phantomJsFile = ImageFileRenderingUtil.getPhantomJsFileForHighCharts();
		File rasterizeFile = getRasterizeFile();
		if (phantomJsFile == null || !phantomJsFile.exists() || rasterizeFile == null || !rasterizeFile.exists()) {
			return null;
		}
		
		// On Windows, the executable, the script, a file input and the output path are quoted so
		// spaces survive. Base64 data is never quoted. Elsewhere, a relative executable gets "./"
		// so it runs from the working directory rather than through a PATH lookup.
		String command = 
				(ZalmerioSystemInfo.isWindows() ? "\"" : (phantomJsFile.isAbsolute() ? "" : "./")) +
				phantomJsFile +
				(ZalmerioSystemInfo.isWindows() ? "\" \"" : " ") + 
				rasterizeFile +
				(ZalmerioSystemInfo.isWindows() ? "\"" : "") +
				" " +
				(ZalmerioSystemInfo.isWindows() && isFile ? "\"" : "") +
				pathToHTML +
				(ZalmerioSystemInfo.isWindows() && isFile ? "\"" : "") + 
				" " +
				(ZalmerioSystemInfo.isWindows() ? "\"" : "") +
				outFile.getAbsolutePath() +
				(ZalmerioSystemInfo.isWindows() ? "\"" : "");
		
		if (log.isDebugEnabled()) {
			log.debug("execute command to export chart: " + command);
		}
		
		exe.setExePath(command);
		exe.setHost("localhost");
		
		exe.executeExe();
		String exeResult = exe.getOutput();
		String exeError = exe.getError();
		
		// Error output wins: a file written despite errors is not returned.
		if ((exeError != null && exeError.length() > 0) ||
			(exeResult != null && exeResult.startsWith("Error"))) {
			log.error("An error occured while generating a chart image for export: " + exeError);
		} else if (outFile.exists()) {
			return outFile;
		}
		
		return null;
	}
	
	/**
	 * getRasterizeFile method to return rasterize file
	 * @return File for rasterize file
	 */
	private static File getRasterizeFile() {
		// Relative to the working directory, except in a war deployment, where it is prefixed with
		// the root path.
		String rasterizePath =  "bin" + File.separator + "highcharts" + File.separator + "rasterize.js";
		if(Configuration.isWar())
			rasterizePath = Configuration.ZALMERIO_ROOT_PATH + rasterizePath;
		
		File rasterizeFile = new File(rasterizePath);
		if (Configuration.isWar())
			rasterizeFile = new File(rasterizePath).getAbsoluteFile();
		
		if (rasterizeFile.exists()) {
			return rasterizeFile;
		} else {
			return null;
		}
	}
	
	/**
	 * Util method to get css file content as String
	 * @param path css files relative folder path
	 * @param cssFileName css file name
	 * @param baseUrl url to replace relative "../" paths with
	 * @return String css file content
	 */
	public static String loadCss(String path, String cssFileName, String baseUrl) {
		// A null path means the css root folder itself.
		String cssFolderPath = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/css/";
		if (path != null)
			cssFolderPath += path;
		
		return loadCss(new File(cssFolderPath, cssFileName), baseUrl);
	}
	
	/**
	 * Util method to get css file content as String
	 * @param cssFile css file
	 * @param baseUrl url to replace relative "../" paths with
	 * @return String css file content
	 */
	public static String loadCss(File cssFile, String baseUrl) {
		String cssStr = FileUtil.getStringFormFile(cssFile, false);
		
		if (cssStr == null) {
			cssStr = "";
		} else {
			// Longest runs are replaced first so each run of up to six "../" becomes a single
			// baseUrl. Starting with "../" would leave one baseUrl per step.
			cssStr = ZalmerioUtil.replaceAll(cssStr, "../../../../../../", baseUrl);
			cssStr = ZalmerioUtil.replaceAll(cssStr, "../../../../../", baseUrl);
			cssStr = ZalmerioUtil.replaceAll(cssStr, "../../../../", baseUrl);
			cssStr = ZalmerioUtil.replaceAll(cssStr, "../../../", baseUrl);
			cssStr = ZalmerioUtil.replaceAll(cssStr, "../../", baseUrl);
			cssStr = ZalmerioUtil.replaceAll(cssStr, "../", baseUrl);
		}
		
		return cssStr;
	}
}
