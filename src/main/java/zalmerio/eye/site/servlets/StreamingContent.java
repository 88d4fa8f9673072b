/*
 * Serves files for GET and POST alike. doGet rebuilds the path from servlet path and path info,
 * then maps known prefixes (runtime graphs, app resources and images, platform gadget images,
 * external and plugin resources, favicon, exports) to directories on disk, mostly through
 * resolveUnder, which refuses paths leaving their base. If nothing matched or the file is missing,
 * it falls back to the site root. The file is streamed as text for xml, html, js and css, and as
 * bytes otherwise.
 */
package zalmerio.eye.site.servlets;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.site.servlets.filter.FilterRequestUtil;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;

public class StreamingContent extends HttpServlet {

	protected Logger log = Logger.getLogger(StreamingContent.class);
	
	static final long serialVersionUID = -5599256289033789245L;
	
	public StreamingContent() {
		super();
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
	
	public void doGet(
		HttpServletRequest request,
		HttpServletResponse response) throws ServletException, IOException {
				
		try{	
			
			response.reset();
			
			String uri = request.getRequestURI();
			// The value from getRequestURI is overwritten here, so the context path never takes
			// part in matching.
			uri = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
			
			String fPath = getServletContext().getRealPath(uri);
			
			File f = fPath == null ? null : new File(fPath);
			
			if (uri != null){
				// The branches are chained through index: each later check runs only while index
				// is still -1, and each search reassigns it.
				int index = uri.indexOf("graph/runtime/");
				
				if (index != -1){
					// Keeps the path from graph/runtime/ onward, e.g. /x/graph/runtime/a.png
					// becomes graph/runtime/a.png under conf/ui/logic/images/.
					uri = uri.substring(index);
					f = resolveUnder(Configuration.ZALMERIO_ROOT_PATH + "conf/ui/logic/images/", uri);
				}
				
				if (index == -1){
					String pathToSearch = "resources/apps/resources/";
					index = uri.indexOf(pathToSearch);
					if (index != -1){
						uri = uri.substring(index + pathToSearch.length());
						// Only these subfolders are served from the apps directory; any other path
						// after the prefix leaves f as the real-path default.
						if (uri.startsWith("icons") 
								|| uri.startsWith("deploy")
								|| uri.startsWith("custom")
								|| uri.startsWith("gadgets")
								|| uri.startsWith("templates")){
							
							f = resolveUnder(AppsManager.APPS_DIR, uri);
						}
					}
				}
				
				if (index == -1){
					String pathToSearch = "images/apps/images/";
					index = uri.indexOf(pathToSearch);
					if (index != -1){
						uri = uri.substring(index + pathToSearch.length());
						if (uri.startsWith("icons") 
								|| uri.startsWith("deploy")
								|| uri.startsWith("custom")
								|| uri.startsWith("gadgets")
								|| uri.startsWith("templates")){
							
							f = resolveUnder(AppsManager.APPS_DIR, uri);
						} else if (uri.startsWith("platform")){
							f = resolveUnder(Configuration.ZALMERIO_ROOT_PATH, uri);
							
							// A missing platform image falls back to the default gadget image, and
							// when gadgetImageType is given, to the cached image of the gadget
							// named by gadgetId, or else to that type's default image.
							if (f == null || !f.exists()){
								String path = PortalGadget.getDefaultDashboardBoxGadgetImagePath();
								f = new File(AppsManager.APPS_DIR + path);
								
								String gadgetImageType = request.getParameter("gadgetImageType");
								if (gadgetImageType != null){
									
									boolean foundGadgetImage = false;
									
									String gadgetId = request.getParameter("gadgetId");   // GADGET ID
									if (gadgetId != null){
										WidgetsDataCache cache = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getWidgetsDataCache();
										if (cache != null){
											String requestKey = cache.getRequestkey(gadgetId);
											if (requestKey != null){
												String gadgetDataDirectoryPath = PortalGadget.getGadgetDataDirectoryPath(gadgetId, requestKey);
												if (gadgetDataDirectoryPath != null){
													String gadgetImageFilePath = PortalGadget.getGadgetImageFilePath(gadgetDataDirectoryPath, gadgetId);
													
													if (gadgetImageFilePath != null){
														File gadgetImageFile = new File(gadgetImageFilePath);
														if (gadgetImageFile.exists()){
															path = gadgetImageFilePath;
															foundGadgetImage = true;
														}
													}
												}
											}
										}
									}
									
									if (!foundGadgetImage){
										path = PortalGadget.getDefaultDashboardBoxGadgetImagePath(gadgetImageType);
									}
									
									f = new File(path);
								}
							}
						}
					}else{
						// Reached only when uri has no images/apps/images/ part; external
						// resources, favicon and export are tried in that order.
						pathToSearch= "/external/resources/";
						index = uri.indexOf(pathToSearch);
						
						if (index != -1){
							int index1 = uri.indexOf("apps/external/resources/");
							int index2 = uri.indexOf("external/resources/plugins/");
							
							if (index1 >= 0
									&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.externalResources.allowUseAppsResources", false)){
								// Example: for .../apps/external/resources/x.js, skipping the 20
								// characters of /external/resources/ plus 3 from the start of
								// apps/ leaves /x.js, keeping its leading slash.
								uri = uri.substring(index1 + pathToSearch.length() + 3);
								f = resolveUnder(AppsManager.APPS_DIR, uri);
							}else if (index2 > 0 
									&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("plugins.external.resources.allowUsePluginsResources", false)){
								// The plugin key is the brace-delimited JSON text in the path with
								// slashes removed, and the text after the closing brace is the
								// resource path. Example:
								// .../external/resources/plugins/{k}/img/a.png gives key text {k}
								// and resource /img/a.png.
								int pathStart = uri.indexOf("}");
								String pluginKeyStr = uri.substring(uri.indexOf("{"), pathStart+1);
								pluginKeyStr = pluginKeyStr.replaceAll("/", "");
								PluginKey pluginKey = PluginKey.createKeyFromJsonString(pluginKeyStr);
								if (pluginKey != null){
									String resourcePath = PluginManager.getInstance().getPluginResource(pluginKey, uri.substring(pathStart+1));
									f = new File(resourcePath);
								}
								
							}else{
								uri = uri.substring(index + pathToSearch.length());
								f = resolveUnder(Configuration.ZALMERIO_ROOT_PATH + "conf/ui" + pathToSearch, uri);
							}
							
							String str = request.getHeader("If-Modified-Since");
							String match = request.getHeader("If-None-Match");
							
							// Only external resources get validators: a weak ETag from size and
							// modification time, e.g. W/"120-1000" for a 120-byte file modified at
							// 1000 ms, plus Last-Modified. A 304 is sent only if If-None-Match
							// equals the tag, ignoring case, and If-Modified-Since is non-blank;
							// that date is not compared.
							long time = f == null ? 0L : f.lastModified();
							if (time > 0L) {
								long size = f.length();
								String tag = "W/\"" + size + "-" + time + "\"";
						
								response.addHeader("ETag", tag);
								response.setDateHeader("Last-Modified", time);
						
								if (match != null && match.equalsIgnoreCase(tag)) {
									if (str != null && str.trim().length() > 0) {
										response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
										
										return;
									}
								}
							}
						}else{
							index = uri.indexOf("favicon.ico");
							if (index != -1){
								// The favicon comes from ui.faviconPath under the root path only
								// when the property is set and the file exists; otherwise the
								// real-path default stays.
								String faviconPath = Configuration.getInstance().getPropertiesManager().getProperty("ui.faviconPath", null);
								if (faviconPath != null && faviconPath.length() > 0){
									File favFile = new File(Configuration.ZALMERIO_ROOT_PATH + faviconPath);
									if (favFile.exists()){
										f = favFile;
									}
								}
							}else{
								index = uri.indexOf("export");
								if (index != -1 
										&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.allowExportPdf", true)){
									// Exports are served from temp/export only while
									// allowExportPdf is true, which is its default.
									uri = uri.substring(index + "export".length());
									f = resolveUnder(Configuration.ZALMERIO_ROOT_PATH + "temp/export", uri);
								}
							}
						}
					}
				}
			}
			
			// Checked on the final rewritten uri; a rejected URL ends the request without writing
			// a body.
			if (FilterRequestUtil.shouldRejectDownloadURL(uri)) {
				return;
			}
			
			if (f == null || !f.exists()){
				// The rewritten uri is resolved under the site root, which InitializationService
				// may have moved to the container temp directory.
				File siteFile = resolveUnder(Configuration.ZALMERIO_SITE_ROOT, uri);
				
				if (siteFile == null || !siteFile.exists()){
					log.warn("file does not exists - " + (siteFile == null ? uri : siteFile.toString()));
					return;
				}
				f = siteFile;
			}
			
			String name = f.getName();
			name = name.toLowerCase();
			
			URL url = f.toURL();
			
			String mime = getServletContext().getMimeType(name);
	        
	        // When the container knows no MIME type, only png, gif and jpg are recognised; for
	        // anything else mime stays null.
	        if (mime == null){
	        	if (name.endsWith(".png")){
	        		mime = "image/png";
	        	}else if (name.endsWith(".gif")){
	        		mime = "image/gif";
	        	}else if (name.endsWith(".jpg")){
	        		mime = "image/jpeg";
	        	}
	        }
	        
	        // Text types go through the response writer and all others through the output stream;
	        // a servlet response allows only one of the two.
	        if (name.endsWith(".xml") || name.endsWith(".html") || name.endsWith(".js") || name.endsWith(".css")){
				PrintWriter pWriter = response.getWriter();
				streamCharacterData(url, mime, pWriter, response);
	        }else{
				ServletOutputStream sOutStream = response.getOutputStream();
				streamBinaryData(url, mime, sOutStream, response);
	        }
			
		}catch (Exception e){
			log.error("Failed to stream file", e);
		}
	}

	
	/**
	 * Joins base and relative by plain concatenation, normalises both to absolute paths and
	 * returns the file only if it stays under base, otherwise null. Example: base /a/ with
	 * ../etc/x gives /etc/x, which is outside /a, so null is returned.
	 */
	private File resolveUnder(String base, String relative) {
		File file = new File(base + relative);
		Path basePath = new File(base).getAbsoluteFile().toPath().normalize();
		Path filePath = file.getAbsoluteFile().toPath().normalize();
		return filePath.startsWith(basePath) ? file : null;
	}
	
	private void streamBinaryData(URL url, String mime, ServletOutputStream outstr, HttpServletResponse resp){
		String ErrorStr = null;
		
		try {
			resp.setContentType(mime);
	
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try{
				URLConnection urlc = url.openConnection();
				
				// The reported length sets both the Content-Length header and the buffer size, so
				// a file of known length is copied with a single full-size buffer.
				int length = urlc.getContentLength();
				
				resp.setContentLength(length);
				
				InputStream in = urlc.getInputStream();
				
				bis = new BufferedInputStream(in);
				bos = new BufferedOutputStream(outstr);
				// an empty buffer would make read() return 0 forever
				byte[] buff = new byte[length > 0 ? length : 8192];
				
				int bytesRead;
				// Simple read/write loop.
				while(-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
					bos.write(buff, 0, bytesRead);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ErrorStr="Error Streaming the Data";
				outstr.print(ErrorStr);
			} finally {
				if (bis != null) bis.close();
				if (bos != null) bos.close();
				if (outstr != null){
					outstr.flush();
					outstr.close();
				}
			}
		} catch (Exception e) {
			log.error("Failed to stream file", e);
		}
	}
	
	private void streamCharacterData(URL url, String mime, PrintWriter outstr, HttpServletResponse resp){
		try {
			resp.setContentType(mime);

			InputStream in = null;
			try{
				URLConnection urlc = url.openConnection();
				
				int length = urlc.getContentLength();
				
				in = urlc.getInputStream();
				
				resp.setContentLength(length);
				
				int ch;
				// Copies one byte at a time, cast straight to a char, so each byte becomes one
				// character with no charset decoding.
				while ((ch = in.read()) != -1) {
					outstr.print((char)ch);
				}
			} catch (Exception e) {
				log.error("Failed to stream data",e);
			} finally {
				if (in != null) {
					in.close();
				}
				if (outstr != null){
					outstr.flush();
					outstr.close();
				}
			}			
		} catch (Exception e) {
			log.error("Failed to stream data",e);
		}
	}
	
}
