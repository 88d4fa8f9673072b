/*
 * Serves static files for GET and POST requests by mapping the request path to a file on disk or
 * to a URL. doGet looks for a series of marker substrings in a fixed order; each marker picks a
 * base directory or a lookup service, and base-directory lookups go through resolveUnder so the
 * result stays inside that base. If no suitable file turns up, the path is tried under the site
 * root. The result is sent through streamCharacterData for xml, html, js and css names and through
 * streamBinaryData for everything else. Exceptions are logged instead of being reported to the
 * client.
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
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.site.servlets.filter.FilterRequestUtil;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;

/**
 * Stream images, css and java script files 
 * from specific folders
 * 
 */

public class StreamingContent extends HttpServlet {
	
	protected Logger log=Logger.getLogger(StreamingContent.class);
	
	static final long serialVersionUID = -5599256289033789245L;

	/**
	 * POST requests are served exactly like GET.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
		doGet(req, res);
	}
    
	/**
	 * Get call. It handles the streaming of the images, css 
	 * and java script files to the client
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)	throws ServletException, IOException {
    	try{
    		// Clearing the response first drops any status, headers or buffered output set
    		// earlier.
    		resp.reset();
    		URL streamURL=null;
    		String uri =  req.getRequestURI();
    		// The lookup works on the servlet path joined with the path info; for example, servlet
    		// path /res with path info /a.png gives /res/a.png.
    		uri=req.getServletPath()+(req.getPathInfo()==null?"":req.getPathInfo());
    		// The container's real path is the first candidate, and later branches replace it when
    		// a marker matches.
    		String fPath = getServletContext().getRealPath(uri);
    		File file = (fPath==null)?null:new File(fPath);
    		if(uri!=null){
    			// Everything from the graph/runtime/ marker onward is kept and looked up under the
    			// logic images folder.
    			int index=uri.indexOf("graph/runtime/");
    			if(index!=-1){
    				uri=uri.substring(index);
    				file=resolveUnder(Configuration.ZALMERIO_ROOT_PATH+"conf/ui/logic/images/", uri);
    			}
    			if(index==-1){
    				// Tried only when the previous marker was absent; only these five top-level
    				// folders are mapped to the apps directory, and any other folder keeps the
    				// earlier candidate file.
    				String pathToSearch="resources/apps/resources/";
    				index=uri.indexOf(pathToSearch);
        			if(index!=-1){
        				uri=uri.substring(index+pathToSearch.length());
        				if(uri.startsWith("icons")||
        						uri.startsWith("deploy")||
        						uri.startsWith("custom")||
        						uri.startsWith("gadgets")||
        						uri.startsWith("templates")){
        					file=resolveUnder(AppsManager.APPS_DIR, uri);
        				}
        			}
    			}
    			if(index==-1){
    				String pathToSearch="images/apps/images/";
    				index=uri.indexOf(pathToSearch);
        			if(index!=-1){
        				uri=uri.substring(index+pathToSearch.length());
        				if(uri.startsWith("icons")||
        						uri.startsWith("deploy")||
        						uri.startsWith("custom")||
        						uri.startsWith("gadgets")||
        						uri.startsWith("templates")){
        					file=resolveUnder(AppsManager.APPS_DIR, uri);
        				}else if(uri.startsWith("platform")){//for platform folder images
        					file=resolveUnder(Configuration.ZALMERIO_ROOT_PATH, uri);
        					// When the platform image is missing, the default dashboard gadget
        					// image is used; with a gadgetImageType parameter, a gadget-specific
        					// image is looked for instead.
        					if(file==null||!file.exists()){
        						String path=PortalGadget.getDefaultDashboardBoxGadgetImagePath();
        						file=new File(AppsManager.APPS_DIR+path);
        						String gadgetImageType=req.getParameter("gadgetImageType");
        						if(gadgetImageType!=null){
        							boolean foundGadgetImage=false;
        							String gadgetId=req.getParameter("gadgetId");
        							if(gadgetId!=null){
        								// The gadget's own image is used only when the cache holds
        								// a request key for gadgetId and the resulting file
        								// exists; otherwise the default image for the requested
        								// type is used.
        								WidgetsDataCache cache=ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getWidgetsDataCache();
        								if(cache!=null){
        									String requestKey=cache.getRequestkey(gadgetId);
        									if(requestKey!=null){
        										String gadgetDataDirectoryPath=PortalGadget.getGadgetDataDirectoryPath(gadgetId, requestKey);
        										if(gadgetDataDirectoryPath!=null){
        											String gadgetImageFilePath=PortalGadget.getGadgetImageFilePath(gadgetDataDirectoryPath, gadgetId);
        											if(gadgetImageFilePath!=null){
        												File gadgetImageFile=new File(gadgetImageFilePath);
        												if(gadgetImageFile.exists()){
        													path=gadgetImageFilePath;
        													foundGadgetImage=true;
        												}
        											}
        										}
        									}
        								}
        							}
        							if(!foundGadgetImage){
        								path=PortalGadget.getDefaultDashboardBoxGadgetImagePath(gadgetImageType);
        							}
        							file=new File(path);
        						}
        					}
        				}
        			}else{//check if the path is external resource
        				// Reached only when neither the resources nor the images marker matched.
        				pathToSearch="/external/resources/";
        				index=uri.indexOf(pathToSearch);
        				if(index!=-1){
        					int index1=uri.indexOf("apps/external/resources/");
        					int index2=uri.indexOf("external/resources/plugins/");
        					int index3=uri.indexOf("external/resources/assets/");
        					// App and plugin resources are served only when their property is set
        					// to true, and both default to false.
        					if(index1>=0&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.externalResources.allowUseAppsResources",false)){
        						uri=uri.substring(index1+pathToSearch.length()+3);
        						file=resolveUnder(AppsManager.APPS_DIR, uri);
        					}else if(index2>0&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("plugins.external.resources.allowUsePluginsResources",false)){
        						// The plugin key is the text from the first { to the first }, with
        						// slashes removed, and the resource path starts two characters
        						// after the }. Example: external/resources/plugins/{k}/img/a.png
        						// gives key {k} and path img/a.png.
        						int pathStart=uri.indexOf("}");
        						String pluginKeyStr=uri.substring(uri.indexOf("{"),pathStart+1);
        						pluginKeyStr=pluginKeyStr.replaceAll("/", "");
        						PluginKey pluginKey=PluginKey.createKeyFromJsonString(pluginKeyStr);
        						if(pluginKey!=null){
        							URI pluginURIResource=PluginManager.getInstance().getPluginURIResource(pluginKey, uri.substring(pathStart+2));
        							streamURL=(pluginURIResource==null)?null:pluginURIResource.toURL();
        							if(streamURL!=null&&streamURL.getFile()!=null){
        								file=new File(streamURL.getFile());
        							}
        						}
        					}else if(index3>0){//look for asset resources
        						uri=uri.substring("external/resources/assets/".length());
        						// The limit of three parts keeps any slashes inside the location.
        						// Example: x/type/dir/a.png gives asset type type and location
        						// dir/a.png.
        						String[] array=uri.split("/",3);
        						String assetType=(array[1]!=null)?array[1]:"";
        						String location =(array[2]!=null)?array[2]:"";
        						AssetsActionsAPI<?> api=new AssetsActionsAPI<>();
        						URI assetURIResource=api.fetchResource(assetType, location);
        						streamURL=(assetURIResource==null)?null:assetURIResource.toURL();
        						if(streamURL!=null&&streamURL.getFile()!=null){
        							file=new File(streamURL.getFile());
        						}
        					}else{
            					uri=uri.substring(index+pathToSearch.length());
            					file=resolveUnder(Configuration.ZALMERIO_ROOT_PATH+"conf/ui"+pathToSearch, uri);
        					}
        					// Conditional-request handling applies only inside this
        					// external-resources branch.
        					String ifModifiedSince=req.getHeader("If-Modified-Since");
        					String ifNoneMatch=req.getHeader("If-None-Match");
        					long time=(file==null)?0:file.lastModified();
        					if(time>0){
        						long size=file.length();
        						// The weak tag combines size and modification time, so a 120-byte
        						// file last modified at 1000 ms gets W/"120-1000".
        						String tag="W/\""+size + "-" + time + "\"";
        						resp.addHeader("ETag", tag);
        						resp.setDateHeader("Last-Modified", time);
        						// A 304 is sent only when If-None-Match equals the tag and
        						// If-Modified-Since is present and non-blank; the date in that
        						// header is not compared.
        						if(ifNoneMatch!=null&&ifNoneMatch.equalsIgnoreCase(tag)
        								&&ifModifiedSince!=null&&ifModifiedSince.trim().length()>0){
        							resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        							return;
        						}
        					}
        				}
        				else{
        					//handle favicon
        					index=uri.indexOf("favicon.ico");//lets check if it's favicon.ico request
        					if(index!=-1){
        						// The favicon path is taken relative to the root path and replaces
        						// the candidate only when that file exists.
        						String faviconPath=Configuration.getInstance().getPropertiesManager().getProperty("ui.faviconPath",null);
        						if(faviconPath!=null&&faviconPath.length()>0){
        							File favFile = new File(Configuration.ZALMERIO_ROOT_PATH+faviconPath);
        							if(favFile.exists()){
        								file=favFile;
        							}
        						}
        					}
        					else{
        						index=uri.indexOf("export");
        						// Export files are served unless the property is set to false, and
        						// only from under temp/export.
        						if(index!=-1&&Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.allowExportPdf", true)){
        							uri=uri.substring(index+"export".length());
        							file=resolveUnder(Configuration.ZALMERIO_ROOT_PATH+"temp/export", uri);
        						}
        					}
        				}
        			}
    			}
    		}
    		//filter module
    		if(FilterRequestUtil.shouldRejectDownloadURL(uri)){
    			return;
    		}
    		
    		// Results that the plugin or asset services resolved to a URL skip the existence check
    		// and the site-root fallback.
    		if(streamURL==null&&(file==null||!file.exists())){
    			file = resolveUnder(Configuration.ZALMERIO_SITE_ROOT, uri);
    			if(file==null||!file.exists()){

    				log.warn("file does not exists - "+file);
    				return;
    			}
    		}
    		// The lower-cased name drives both the MIME lookup and the choice between text and
    		// binary output.
    		String name=(streamURL!=null)?streamURL.getPath():file.getName();
    		name=name.toLowerCase();
    		URL url=(streamURL!=null)?streamURL:file.toURL();
    		String mime = getServletContext().getMimeType(name);
    		
    		// Only png, gif and jpg have a fallback type; any other name the container does not
    		// recognise is sent with a null content type.
    		if(mime==null){
    			if(name.endsWith(".png")){
    				mime = "image/png";
    			}else if(name.endsWith(".gif")){
        			mime = "image/gif";
        		}
    			else if(name.endsWith(".jpg")){
    				mime = "image/jpeg";
    			}
    		}
    		if((name.endsWith(".xml")||name.endsWith(".html")||name.endsWith(".js")||name.endsWith(".css"))){//text
    			PrintWriter pWriter = resp.getWriter();
        		streamCharacterData(url, mime, pWriter, resp);
    		}else{//binary format
    			ServletOutputStream sOutStream = resp.getOutputStream();
        		streamBinaryData(url, mime, sOutStream, resp);
    			
    		}
    	}catch(Exception e){
    		log.error("Failed to stream file",e);
    	}
	}

    /**
     * Joins base and relative by plain concatenation, so either base must end with a separator or
     * relative must start with one. Returns the file only when its canonical path is the base
     * itself or lies below it, and null otherwise. Example: base /srv/img/ with ../conf/a resolves
     * to /srv/conf/a, which is outside /srv/img, so the result is null. An empty base is compared
     * against the working directory.
     */
    private static File resolveUnder(String base, String relative) throws IOException {
    	String basePath=new File(base.length()==0?".":base).getCanonicalPath();
    	File file=new File(base+relative);
    	String filePath=file.getCanonicalPath();
    	String prefix=basePath.endsWith(File.separator)?basePath:basePath+File.separator;
    	if(filePath.equals(basePath)||filePath.startsWith(prefix)){
    		return file;
    	}
    	return null;
    }

    /**
     * Copies the URL's bytes to the servlet stream, using the connection's content length for both
     * the header and the buffer size. On a read failure the error text is written into the body,
     * and the servlet stream is flushed and closed in every case.
     */
    private void streamBinaryData(URL url,String mime,ServletOutputStream outstr, HttpServletResponse resp){

		String ErrorStr=null;	
		try{
			resp.setContentType(mime);
			java.io.BufferedInputStream bis=null;
			java.io.BufferedOutputStream bos=null;
			try {
				URLConnection urlc = url.openConnection();
				int length = urlc.getContentLength();
				resp.setContentLength(length);	
				java.io.InputStream in = urlc.getInputStream();
				bis=new java.io.BufferedInputStream(in);
				bos=new java.io.BufferedOutputStream(outstr);
				// empty or unknown length: a zero-sized buffer would never reach end of stream
				byte[] buff = new byte[length > 0 ? length : 2048];
				int bytesRead;
				while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
					bos.write(buff, 0, bytesRead);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ErrorStr="Error Streaming the Data";
				outstr.print(ErrorStr);
			}finally{
				if(bis!=null)bis.close();
				if(bos!=null)bos.close();
				if(outstr!=null){
					outstr.flush();	
					outstr.close();	
				}
			}
		}catch(Exception e){
			log.error("Failed to stream file",e);
		}
    }
    
	/**
	 * Reads the URL one byte at a time and prints each byte as a single char, with no charset
	 * decoding; the content length is set from the connection before copying starts.
	 */
	private void streamCharacterData(URL url,String mime,PrintWriter outstr, HttpServletResponse resp){
		try{
			resp.setContentType(mime);
			InputStream in = null;
			try {
				URLConnection urlc = url.openConnection();
				int length = urlc.getContentLength();
				in = urlc.getInputStream();
				resp.setContentLength(length);
				int ch;
				while ((ch = in.read()) != -1){
					outstr.print((char)ch);
				}
			} catch (Exception e) {
				log.error("Failed to stream data",e);
			}finally{
				if(in!=null){
					in.close();
				}
				if(outstr!=null){
					outstr.flush();	
					outstr.close();	
				}
			}
		}catch(Exception e){
			log.error("Failed to stream data",e);
		}
	}
}
