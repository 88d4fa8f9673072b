package zalmerio.eye.media.telsh;

import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpFileAttributes;
import com.maverick.sftp.SftpStatusException;
import com.maverick.ssh.SshException;
import com.sshtools.scp.ScpClient;
import com.sshtools.sftp.SftpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.telsh.config.SshUtil;

/**
 * Media of a remote host. Lists files and file types through SCP, SFTP or a
 * pseudo terminal "ls" session.
 */
public class  TelShManager extends AbstractMedia implements Media, Status{
	
	static Logger log = Logger.getLogger(TelShManager.class);
	
	
	protected SshUtil sshUtil;
	
	protected String globalTerminalType;
	protected int globalTerminalCols;
	protected int globalTerminalRowsBig;
	
	protected Pattern lsPattern;
	protected Pattern shortLsPattern;
	protected boolean useNamePatternInLsCommand;
	
	protected TelnetAccount account;
	protected boolean isConnected;
    protected ScpClient scp;
    protected SftpClient sftp;
    protected boolean useProxy;
    protected TelShSession globalSession;
    protected String homeDir;
    
    protected long globalSessionLastActivity;
    protected Thread globalSessionThread;
    
    protected long sftpLastActivity;
    protected Thread sftpThread;
    protected Object sftpLock;
	
	public String getFullPath(String source){
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") start getFullPath of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));
		
		// With a proxy, the path is resolved by a pooled media; if the pool has none, the source
		// is returned as given.
		if (useProxy){
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish getFullPath of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));

			TelShManager proxyMedia = getPool().getMedia();
			if (proxyMedia==null)
				return source;
			return proxyMedia.getFullPath(source);
		}
		// A relative path starting with "." or "~" has its first character replaced by the home
		// directory, so with home "/home/u" the path "~/logs" becomes "/home/u/logs". Paths
		// starting with "/" are left unchanged.
		if (homeDir!=null&&(!source.startsWith("/")&&(source.startsWith(".")||source.startsWith("~"))))
			source = homeDir + source.substring(1);
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") finish getFullPath of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));
		
		return source;
	}
	
	protected List getFileListByLs(String dir, int mode){
		return getFileListByLs(dir, mode, null);
	}
	
	/**
	 * Synchronized because all listings share the single global terminal session, and its input
	 * and output streams cannot serve two commands at once. Mode 0 keeps files and directories,
	 * mode 1 only directories and mode 2 only files. Returns null when nothing is found or on any
	 * failure, never an empty list.
	 */
	protected synchronized List getFileListByLs(String dir, int mode, String namePattern){
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") start getFileListByLs of dir " + dir + " on media of account " + (account==null?"N/A":account.getAccountName()));

		List files = null;
		MediaFile f = null;
		TelShSession session = null;
		OutputStream output = null;
		if (globalSession==null){
			
			if (log.isDebugEnabled())
				log.debug("globalSession is null, Cannot get file list by ls from directory " + dir + " of account " + (account==null?"N/A":account.getAccountName()), new Throwable());
			
			return null;
		}
		
		try{			
			// A trailing slash is required both for the ls path and for cutting the directory
			// prefix off listed names.
			if (!dir.endsWith("/")){
				dir = dir + "/";
			}
			
			globalSessionLastActivity = System.currentTimeMillis();
			globalSessionThread = Thread.currentThread();
			
			session = globalSession;
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") start session.getOutputStream on media of account " + (account==null?"N/A":account.getAccountName()));
			output = session.getOutputStream();
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish session.getOutputStream on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
			

			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") start session.getInputStream on media of account " + (account==null?"N/A":account.getAccountName()));
			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish session.getInputStream on media of account " + (account==null?"N/A":account.getAccountName()));
			
			String currentLine = "";		
			Matcher m = null;
			Matcher m1 = null;
			String permissions = null;
			String lengthStr = null;
			String dateStr = null;
			String name = null;
			
			boolean isDirectory = false;
			boolean addFile = false;
			
			if (isUsePseudoTerminal()){
				if (requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRowsBig)){					
					String path = dir;
					
					boolean useNamePatternInLsCommand0 = false;
					if (useNamePatternInLsCommand&&namePattern!=null){
						
						if (log.isDebugEnabled())
							log.debug("(useProxy="+useProxy+") adding name pattern " + namePattern + " to path " + path + " when getting files list on media of account " + (account==null?"N/A":account.getAccountName()));
						
						path = path + namePattern;
						useNamePatternInLsCommand0 = true;
					}
					
					// The start and end markers are split into two quoted halves so the echoed
					// command line itself never matches "startFileList" or "endFileList"; only the
					// shell's output of the echo joins them, so skipping to the marker skips the
					// terminal's echo of the command.
					String command = "echo 'start''FileList' ; " + sshUtil.constructLsCommand(path, useNamePatternInLsCommand0) + " ; " + "echo 'end''FileList'\n";
					command = prepareCommand(command);

					if (log.isDebugEnabled())
						log.debug("(useProxy="+useProxy+") start output.write on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
					output.write(command.getBytes());
					output.flush();
					if (log.isDebugEnabled())
						log.debug("(useProxy="+useProxy+") finish output.write on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
					
					currentLine = reader.readLine();
					if (log.isDebugEnabled())
						log.debug(currentLine);
					
					// Everything before the start marker (the login banner, the prompt and the
					// echoed command) is discarded; if the stream ends first, currentLine is null
					// and the list stays null.
					while(currentLine!=null&&!isEndOfPattern(currentLine, "startFileList")){
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					
					if (currentLine!=null){
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}

					// Lines are parsed until the end marker or end of stream, so output from an
					// earlier command on the shared session cannot be taken as part of this
					// listing.
					while(currentLine!=null&&!isEndOfPattern(currentLine, "endFileList")){
						
						m = lsPattern.matcher(currentLine);
						if (m.matches()){
							
							permissions = m.group(1);
							lengthStr = m.group(2);
							dateStr = m.group(3);
							name = m.group(4);
							
							isDirectory = permissions.startsWith("d");
							if (isDirectory){
								if(mode==0||mode==1){							
									addFile = true;
								}
								else
									addFile = false;
							}
							else{
								if(mode==0||mode==2){							
									addFile = true;
								}
								else
									addFile = false;
							}
							if (addFile){
								
								String fileName = name;
								// When the name pattern is appended to the ls path, ls prints each
								// name with the directory in front, so the directory prefix is cut
								// to leave only the name, for example "/var/log/app.log" becomes
								// "app.log" for dir "/var/log/".
								if (useNamePatternInLsCommand0){
									int index = fileName.indexOf(dir);
									if (index>-1){
										fileName = fileName.substring(dir.length());
									}
								}
								
								f = new MediaFile(dir, fileName);
								
								f.setIsDirectory(isDirectory);
								
								long length = Long.parseLong(lengthStr.trim());
								
								f.setLength(length);
								
								long lastModified = getLastModified(dateStr);
								// An entry whose date cannot be parsed (-1) is dropped rather than
								// added with no time.
								if (lastModified!=-1){
									f.setLastModified(lastModified);								
									if (files==null)
										files = new ArrayList();
									files.add(f);
								}
							}
						}
						else{
							// A line that matches only the short ls form is logged as a parse
							// failure; any other unmatched line, such as a prompt or a "total"
							// line, is skipped silently.
							m1 = shortLsPattern.matcher(currentLine);
							if (m1.matches()){
																						
								log.error("Unable to parse file pattern  of account " + (account==null?"N/A":account.getAccountName()) + ", current line is " + currentLine);
							}
						}						
						
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
						
					}

				}
				else
					log.error("Failed to get pseudo terminal on host " + (account==null?"N/A":account.getNetAddress()), new Throwable());
						
			}
			else
				log.error("Try to use a pseudo terminal on host " + (account==null?"N/A":account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
		}
		catch(Exception e){
			log.error("Cannot get file list by ls from directory " + dir + " of account " + (account==null?"N/A":account.getAccountName()), e);
		}
		
		finally{
			// Both activity markers are reset on every exit, including failure, so no later reader
			// sees this thread as still holding the global session.
			globalSessionLastActivity = -1;
			globalSessionThread = null;
		}
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") finish getFileListByLs of dir " + dir + " on media of account " + (account==null?"N/A":account.getAccountName()) + ", size=" + (files==null?"N/A":"" + files.size()));

		return files;
	} //end getFileListByLs
	
	/**
	 * Returns an empty array when not connected, when there is no account or on any failure, but
	 * null when the SCP or SFTP client required by the connection type is missing.
	 */
	public XFileInfo[] getList(String source, int mode, String namePattern){
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") start getList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));

		try {
			if (useProxy){

				TelShManager proxyMedia = getPool().getMedia();
				if (proxyMedia==null)
					return new XFileInfo[0];
				XFileInfo[] list = proxyMedia.getList(source, mode, namePattern);
				if (log.isDebugEnabled())
					log.debug("(useProxy="+useProxy+") finish getList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + 
						", size=" + (list==null?"N/A":"" + list.length));

				return list;				
			}
			
		    if(source == null || !isConnected()){
		    	
		    	if (log.isDebugEnabled()&&!isConnected())
					log.debug("Cannot get list from source " + source + " when media  of account " + (account==null?"N/A":account.getAccountName()) + " is not connected");

		    	return new XFileInfo[0];
		    }

		    // Tar sources are listed by their contents, not as a remote directory.
		    if (sshUtil.isTar(source)){
				XFileInfo[] list = getZipFileList(source, mode);
				if (log.isDebugEnabled())
					log.debug("(useProxy="+useProxy+") finish getList (tar) of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + 
						", size=" + (list==null?"N/A":"" + list.length));

				return list;
		    }
		    
			if(this.account!=null){
				
				if (account.getTypeOfConnecion().equals("SCP")){
				    		
				    if(scp == null){
				    	log.error("Media source at SSH media error must be scp or sftp" + " of account " + (account==null?"N/A":account.getAccountName()));
				    	return null;
				    }
				    ArrayList xl = new ArrayList();
				    source = verfiyDirectory(source);		    
				    
				    List files = getFileListByLs(source,mode, namePattern);    	
				    File f = null;
				    if(files!=null){
				    	for (int i = 0;i<files.size();i++){	    
				    		f = (File)files.get(i);
				    		// Directories are kept unless mode is 2, and never the "." and ".."
				    		// entries; files are kept unless mode is 1.
				    		if(f.isDirectory()?(mode!=2&&(f.getName().compareTo(".")!=0&&f.getName().compareTo("..")!=0)):mode!=1){
					    		XFileInfo in = new XFileInfo();		
					    		in.setName(f.getName());
					    		in.setLastupdate(f.lastModified());
					    		in.setSize(f.length());
					       		in.setDirectory(source);
					    		in.setIsDirectory(f.isDirectory());
					    		xl.add(in);
				    		}
				    	}
				    }
					if (log.isDebugEnabled())
						log.debug("(useProxy="+useProxy+") finish getList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + 
							", size=" + (xl==null?"N/A":"" + xl.size()));

				    return (XFileInfo[]) xl.toArray(new XFileInfo[xl.size()]);
				}
				else{
				    		
				    if(sftp == null){
				    	log.error("Media source at SSH media error must be scp or sftp" + " of account " + (account==null?"N/A":account.getAccountName()));
				    	return null;
				    }
				    
				    ArrayList xl = new ArrayList();
				    source = verfiyDirectory(source);
				    
				    source = getFullPath(source);
				    
				    List files = null;
				    SftpFile tf = null;
				    // All SFTP calls share the single client under sftpLock, because cd changes
				    // the client's current directory, which the following ls depends on.
				    synchronized(sftpLock){
					    try{
							sftpLastActivity = System.currentTimeMillis();
							sftpThread = Thread.currentThread();
							sftp.cd(source);
							if (log.isDebugEnabled())
								log.debug("(useProxy="+useProxy+") start sftp.ls of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));
							files = Arrays.asList(sftp.ls());
							if (log.isDebugEnabled())
								log.debug("(useProxy="+useProxy+") finish sftp.ls of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));
					    }
					    finally{
					    	sftpLastActivity = -1;	
							sftpThread = null;
					    }
				    }
				    
				    for (int i = 0;i<files.size();i++){	    
				    	tf = (SftpFile)files.get(i);
				    	if(tf.isDirectory()?(mode!=2&&(tf.getFilename().compareTo(".")!=0&&tf.getFilename().compareTo("..")!=0)):mode!=1){
				    		XFileInfo in = new XFileInfo();	
				    		
				    		in.setName(tf.getFilename());
				    		// SFTP modified times are in seconds and are multiplied to
				    		// milliseconds, so 1700000000 becomes 1700000000000.
				    		in.setLastupdate(tf.getAttributes().getModifiedTime().longValue()*1000);
				       		in.setSize(tf.getAttributes().getSize().longValue());
				    		in.setDirectory(source);
				    		in.setIsDirectory(tf.isDirectory());
				    		xl.add(in); 
				    	}
				    }
					if (log.isDebugEnabled())
						log.debug("(useProxy="+useProxy+") finish getList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + 
							", size=" + (xl==null?"N/A":"" + xl.size()));

				    return (XFileInfo[]) xl.toArray(new XFileInfo[xl.size()]);
					
				}
			
			}
			else{
				return new XFileInfo[0];
			}
			
		} catch (Exception e) {
			// A missing file, an exception with no message or a permission-denied error is not
			// logged as an error, because listing over such paths is expected; an empty array is
			// returned in every case.
			if(!(e instanceof FileNotFoundException)&&e.getMessage()!=null&&e.getMessage().toLowerCase().indexOf("permission denied")==-1){
				log.error("Failed to get file list for directory " + source + (account!=null?" on host " + account.getNetAddress():""), e);		
			}
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish getList (exception) of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));

			return new XFileInfo[0];
		}	
		
	}
	
	public XFileInfo[] getList(String source, int mode, FileFilter fileFilter){		
		return getList(source, mode, fileFilter, (String)null);
	}
		
	/**
	 * Returns null rather than an empty array when no entry passes the filter, or when a proxy is
	 * used and the pool gives no media.
	 */
	public XFileInfo[] getList(String source, int mode, FileFilter fileFilter, String namePattern){
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") start getList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));

		if (useProxy){
			TelShManager proxyMedia = getPool().getMedia();
			if (proxyMedia==null)
				return null;
			XFileInfo[] list = proxyMedia.getList(source, mode, fileFilter, namePattern);
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish getList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + 
					", size=" + (list==null?"N/A":"" + list.length));

			return list;
		}

		XFileInfo[] files = getList(source, mode, namePattern);

		XFileInfo file = null;
		List filteredFiles = null;
		if (files!=null){
			for (int i = 0;i<files.length;i++){
				file = files[i];
				MediaFile f = new MediaFile(file.getDirectory(), file.getName());
				
				f.setIsDirectory(file.isDirectory());
				
				f.setLength(file.getSize());
				
				f.setLastModified(file.getLastupdate());
				
				// The filter sees a MediaFile rebuilt from the listing data, so it can test name,
				// type, size and time without another remote call.
				if (fileFilter.accept(f)){
					if (filteredFiles==null)
						filteredFiles = new ArrayList();
					filteredFiles.add(file);
				}
			}
		}
		
		if (filteredFiles!=null){
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish getList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + 
					", size=" + filteredFiles.size());

			return (XFileInfo[])filteredFiles.toArray(new XFileInfo[filteredFiles.size()]); 
		}
		else{
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish getList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + 
					", size=N/A");

			return null;
		}
	}
	
	protected XFileInfo[] getZipFileList(String source, int mode){
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") start getZipFileList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));

		ArrayList xl = new ArrayList();
		List files = getZipFileListByTar(source,mode);    	
	    File f = null;
	    if(files!=null){
	    	for (int i = 0;i<files.size();i++){	    
	    		f = (File)files.get(i);
	    		if(f.isDirectory()?(mode!=2&&(f.getName().compareTo(".")!=0&&f.getName().compareTo("..")!=0)):mode!=1){
		    		XFileInfo in = new XFileInfo();		
		    		in.setName(((InnerZipFile)f).getInnerPathName());
		    		in.setLastupdate(f.lastModified());
		    		in.setSize(f.length());
		      		in.setDirectory(source);
		    		in.setIsDirectory(f.isDirectory());
		    		xl.add(in);
	    		}
	    	}
	    }
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") finish getZipFileList of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + 
				", size=" + (xl==null?"N/A":"" + xl.size()));

	    return (XFileInfo[]) xl.toArray(new XFileInfo[xl.size()]);
	}
	
	public int getFileType(String source){
		
		return getFileType(source, null);
		
	}
		
	/**
	 * Returns 0 for a directory, 1 for a file and -1 when the type is unknown or the lookup fails.
	 */
	public int getFileType(String source, HashMap fileTypes){
	
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") start getFileType of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()));
		
		if (useProxy){
			TelShManager proxyMedia = getPool().getMedia();
			if (proxyMedia==null)
				return -1;
			int fileType = proxyMedia.getFileType(source, fileTypes);
			
			return fileType;
		}
			
		if (homeDir!=null&&(!source.startsWith("/")&&(source.startsWith(".")||source.startsWith("~"))))
			source = homeDir + source.substring(1);
		
	    boolean isDirectory = false;
	    int fileType = -1;
	    // An empty source stands for the home directory.
	    String srcPath = source.length() == 0 ? this.homeDir : source;
	    if ( this.account != null) {
	      if (this.account.getTypeOfConnecion().equals("SFTP"))        
	        synchronized(sftpLock){
		        try {
		        	if (log.isDebugEnabled())
						log.debug("(useProxy="+useProxy+") start sftp.stat of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + ", fileType=" + fileType);
		        	
		        	sftpLastActivity = System.currentTimeMillis();
					sftpThread = Thread.currentThread();
					
					SftpFileAttributes fAttributs = this.sftp.stat(srcPath);
					
					if (log.isDebugEnabled())
						log.debug("(useProxy="+useProxy+") finish sftp.stat of source " + source + " on media of account " + (account==null?"N/A":account.getAccountName()) + ", fileType=" + fileType);
							        	
		        	isDirectory = fAttributs.isDirectory();
		            fileType = (isDirectory) ? 0 : 1;
		        }
		        catch (SshException|SftpStatusException e) {
		          fileType = -1;
		        }
		        finally{
		        	sftpLastActivity = -1;
					sftpThread = null;        	
		        }
	        } else if (srcPath.equals("/")) {
	        fileType = 0;
	      } else {
	        // The path is split at its last slash, so "/var/log/app.log" gives parent "/var/log/"
	        // and name "app.log"; the parent is then listed to find the name.
	        int index = srcPath.lastIndexOf("/");
	        String pathPart = srcPath.substring(0, index + 1);
	        String namePart = srcPath.substring(index + 1);
	        
	        boolean foundFileType = false;
	        
	        // types already found for other paths are kept in fileTypes
	        if (fileTypes!=null){
	        	Integer fileTypeInteger = (Integer)fileTypes.get(srcPath);
	        	if (fileTypeInteger!=null){
	        		fileType = fileTypeInteger.intValue();
	        		foundFileType = true;  		
	        	}
	        }	        
	        
	        if (!foundFileType){
	        
		        // Without a map the first match returns at once; with a map, every entry of the
		        // parent is cached so that later lookups of paths in the same directory skip
		        // another listing.
		        XFileInfo[] files = getList(pathPart, 0);
			    for (int i = 0; i < files.length; i++) {
			      isDirectory = files[i].isDirectory();
			      int currentFileType = (isDirectory) ? 0 : 1;
			      String currentFileName = files[i].getName();
			      
			      if (fileTypes!=null){
			    	  fileTypes.put(pathPart + currentFileName, new Integer(currentFileType));
			      }
		        
			      if (currentFileName.equals(namePart)) {
			    	  fileType = currentFileType;
			    	  if (fileTypes==null){
			    		  return fileType;
			    	  }			    	  
			      }
			    }
			    
	        }
	      }
	    }
	   
	    return fileType;
	  }


}
