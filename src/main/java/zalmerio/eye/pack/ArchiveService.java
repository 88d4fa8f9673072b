/*
 * Writes zip archives from files, directory trees, Properties and DOM documents, and reads them
 * back by listing or extracting entries. A caller builds an instance from a directory and base
 * name or from an existing File, calls createArchive to open the output stream, adds entries, then
 * calls closeArchive; every add method writes to the stream that createArchive opens. The static
 * helpers find the site temp directory and delete day-old files from it and from the configured
 * temp path, and each createArchive call runs that sweep first. The reading methods open
 * theArchive as a ZipFile on each call, so they work on the finished file rather than on the
 * stream being written.
 */
package zalmerio.eye.pack;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ArchiveService
{
    /**
     * Appended only when createArchive builds the file from dir and archiveName; a File given to
     * the constructor keeps its name unchanged.
     */
    public final String ZIP_FILE_TYPE = ".zip";
    
    //{{{ getTempSiteRootDir() method
    public static String getTempSiteRootDir() 
    {
    	// Plain string concatenation, so the configured site root needs its own trailing separator
    	// for the result to name a subdirectory.
    	return Configuration.ZALMERIO_SITE_ROOT + "temp";
    }
    //}}}
    
    //{{{ performCleanUpOnTemps() method
    /**
     *  Deletes files older than one day from the site temp and the temp directories.
     */
    public static void performCleanUpOnTemps() 
    {
        File dir = new File(getTempSiteRootDir());
        performCleanUpOnDir(dir);
        dir = new File(Configuration.ZALMERIO_TEMP_PATH);
        performCleanUpOnDir(dir);
    }
    //}}}
    
    //{{{ performCleanUpOnDir() method
    /**
     *  Deletes the files (not directories) of the given directory that are older than one day.
     */
    private static void performCleanUpOnDir(File dir) 
    {
        // listFiles returns null when dir does not exist or is not a directory, so the sweep then
        // does nothing.
        File[] list = dir.listFiles();
        if (list == null) 
            return;
        long cur = System.currentTimeMillis();
        // One day in milliseconds: 24*60*60 = 86,400, times 1000 = 86,400,000; the l suffix makes
        // the last multiply long.
        long gap = 24 * 60 * 60 * 1000l;
        for( int i = 0; i < list.length; i++ )
        {
            // Subdirectories are neither deleted nor entered. A file last modified 25 hours ago
            // (90,000,000 ms) exceeds the gap and is deleted; one modified 23 hours ago stays. A
            // failed delete is ignored.
            if ( list[i].isDirectory() == false && (cur - list[i].lastModified() > gap) )
            {
                list[i].delete();
            }
        }
    }
    //}}}

    // {{{ Attribute section
    File theArchive = null;
    /**
     * Null until createArchive opens it; addEntryToArchive, the Properties and XML adders and
     * closeArchive all write to it.
     */
    ZipOutputStream zos = null;
    ZipInputStream zis = null;
    HashMap entries = null;
    String archiveName = null;
    /**
     * Both constructors overwrite this default.
     */
    String dir = getTempSiteRootDir();
    String dsep = "/";
    // }}}
    
    //{{{ Constructor section
    public ArchiveService( String _dir, String _archiveName )
    {
        // No file is created yet; createArchive later joins dir, "/", the name and ".zip".
        this.archiveName = _archiveName;
        this.dir = _dir;
    }
    public ArchiveService( File archiveFile ) throws Exception
    {
        // The archive file is fixed here, so createArchive writes to it as given and the read
        // methods can use it without createArchive.
        this.theArchive = archiveFile;
        this.archiveName = archiveFile.getName();
        this.dir = archiveFile.getParent();
    }
    //}}}
    
    //{{{ createArchive() method
    public void createArchive() throws Exception
    {
        performCleanUpOnTemps();
        
        // create a new archive file
        if( theArchive == null )
            theArchive = new File( this.dir + dsep + archiveName + ZIP_FILE_TYPE );
            
        // Example: dir "/site/temp" and name "abc" give /site/temp/abc.zip. FileOutputStream
        // truncates an existing file of that name.
        zos = new ZipOutputStream(new FileOutputStream(theArchive));
    }
    //}}}

    //{{{ addFileToArchive(File,String,String) method
    public void addFileToArchive( File file, String name, String path ) throws Exception
    {
        // name becomes the path inside the zip; path is kept only as the entry comment.
        ZipEntry entry = new ZipEntry(name);
        entry.setComment(path);
        this.addFileToArchive( entry, file );
    }
    //}}}
    
    //{{{ addFileToArchive(ZipEntry, File) method
    private void addFileToArchive( ZipEntry entry, File f ) throws Exception
    {
        File absFile = f.getAbsoluteFile();

        // A path that does not exist is skipped without an error.
        if( absFile.exists() )
        {
            if( f.isDirectory() )
            {
                // For a directory the given entry supplies only its name, which is then searched
                // for in each file path.
                addDirToArchive( entry, f );
            }
            else
            {
                long lastModified = f.lastModified();
                
                // lastModified returns 0 when the time cannot be read, and the entry then keeps
                // its default time.
                if (lastModified > 0) {
                	entry.setTime(lastModified);
                }
				FileInputStream in = new FileInputStream(f);
				addEntryToArchive(entry, in);
            }
        }
    }
    //}}}
    
    //{{{ addDirToArchive(ZipEntry entry, File f) method
    private void addDirToArchive( ZipEntry entry, File f ) throws Exception
    {
        // Flat list of every regular file under f; directories themselves never become entries.
        List filesList = getAllFiles(f, null);
        HashSet entriesSet = new HashSet();
         
        for( int i = 0; i < filesList.size(); i++ )
        {
            File file = (File) filesList.get(i);
            
            String path = file.getPath().replace( '\\', '/' );
            // The name is searched in the slash-normalised path; a file whose path lacks it is
            // left out.
            int index = path.indexOf(entry.getName());
            if( index != -1 )
            {
                // Example: entry name "reports" and file /data/reports/a/b.txt give index 6 and
                // entry "reports/a/b.txt". The cut is taken from the unnormalised path, which has
                // the same length.
                String newEntryName = file.getPath().substring(index, file.getPath().length());
                ZipEntry newEntry = new ZipEntry(newEntryName);
                newEntry.setComment(file.getPath());
                
                long lastModified = file.lastModified();
                
                if (lastModified > 0) {
                	newEntry.setTime(lastModified);
                }
                
                FileInputStream in = new FileInputStream(file);
                
                // Duplicates are detected by entry name, which includes the path. Files with the
                // same name in different subdirectories are all archived.
                if( !entriesSet.contains(newEntryName))
                {
                    addEntryToArchive( newEntry, in );
                    entriesSet.add(newEntryName);
                }
            }
        }
    }
    //}}}
    
    //{{{ addEntryToArchive(ZipEntry,InputStream) method
    public void addEntryToArchive( ZipEntry entry, InputStream in ) throws Exception
    {
           // zos is null before createArchive and closed after closeArchive, so entries can only
           // be added in between.
           zos.putNextEntry(entry);
           byte[] buf = new byte[1024];
           int len;
           while( (len = in.read(buf)) > 0 ) 
               zos.write(buf, 0, len);
           zos.flush();
           // Only the entry is closed, keeping the archive open for the next one; the input stream
           // is closed here for every caller.
           zos.closeEntry();
           in.close();
    }
    //}}}
    
    //{{{ addPropertiesEntryToArchive(String name, Properties prop, String header)
    public void addPropertiesEntryToArchive( String name, Properties prop, String header ) throws Exception
    {
        ZipEntry entry = new ZipEntry(name);
        entry.setComment(header);
        zos.putNextEntry(entry);
        // store writes header as a "#" comment line and a date line before the key=value pairs,
        // and leaves zos open for later entries.
        prop.store(zos, header);
        zos.flush();
        zos.closeEntry();
    }
    //}}}
    
    //{{{ addXMLEntryToArchive(String name, Document doc, String header) method
    public void addXMLEntryToArchive( String name, Document doc, String header ) throws Exception
    {
        ZipEntry entry = new ZipEntry(name);
        entry.setComment(header);
        zos.putNextEntry(entry);
        saveXml(doc, zos);
        zos.flush();
        zos.closeEntry();
    }
    //}}}
    
	//{{{ saveXml(Document doc, OutputStream _os)
	public void saveXml(Document doc, OutputStream _os) throws Exception {
		TransformerFactory tFactory = XMLUtil.getTransformerFactory();
		// A Transformer made without a stylesheet copies the DOM as is; INDENT adds only line
		// breaks and indentation.
		Transformer transformer = tFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(_os);
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(source, result);
	}
	//}}}
	
    //{{{ closeArchive() method
    public void closeArchive() throws Exception
    {
    	zos.flush();
        // Closing writes the zip's central directory, so the file is not a readable archive before
        // this call; nothing can be added afterwards.
        zos.close();
    }
    //}}}
    
    //{{{ getArchiveFile() method
    public File getArchiveFile() {
    	return this.theArchive;
    }
    //}}}
    
    //{{{ containEntry(String entryPath, String entryName) method
    public boolean containEntry( String entryPath, String entryName )
    {
    	return false;
    }
    //}}}
    
    //{{{ extractAndGetEntry(String entryPath, String entryName, String dir) method
    public File extractAndGetEntry( String entryPath, String entryName, String dir ) 
    {
    	return null;
    }
    //}}}

    //{{{ extractAllToLocation(String dir) method
    public void extractAllToLocation( String dir ) throws Exception
    {
        if( dir == null )
            return;
        
        // This path does not restore entry times.
        this.extractAllToLocation(new File(dir));
    }
    //}}}
    
    public boolean isContainEntry(String entryName) throws Exception{        
        // With the directory-and-name constructor theArchive stays null until createArchive runs,
        // and the answer is then false.
        if( theArchive == null || entryName == null  )
            return false;
        
        ZipFile zf = new ZipFile(theArchive);
        Enumeration enumeration = zf.entries();
        ZipEntry entry = null;
       
        while( enumeration.hasMoreElements() )
        {
            entry = (ZipEntry) enumeration.nextElement();
            // Substring match on the whole entry name: "a.xml" matches "dir/data.xml". The ZipFile
            // is closed on both exits.
            if(entry.getName().indexOf(entryName) >= 0 )
            {
                zf.close();
                return true;
            }    
        }
        
        zf.close();
        return false;
    }
    
    public void addAllFromDirectory(File dir, File parentDir, boolean recurse) throws Exception
    {
        if( dir == null || dir.isDirectory() == false )
            return;
        
        File[] fa = dir.listFiles();
        for( int i = 0; fa != null && i < fa.length; i ++ )
        {
            if( fa[i].isDirectory() )
            {
                // The same parentDir is passed down so entry paths stay relative to the first
                // root; with recurse false subdirectories are skipped.
                if( recurse == true )
                    addAllFromDirectory(fa[i], parentDir, recurse);
                
                continue;
            }
            
            String path = fa[i].getParent();
                        
            path = ZalmerioUtil.replaceAll( path, parentDir.getPath(),"");
            
            // Example: a remainder "/app1/img" gets "/" here and loses its leading separator
            // below, giving "app1/img/" and entry "app1/img/x.png"; an empty remainder puts the
            // file at the archive root.
            if( path.length() > 0 )
            {
                path += "/";
            }
            if( path.startsWith("/") || path.startsWith("\\") )
            {
                path = path.substring(1);
            }
            
            addFileToArchive( fa[i], path + fa[i].getName(), path );
        }
    }
    
    public void extractAllToLocation( File dir ) throws Exception
    {
        this.extractAllToLocation(dir, false);
    }

    public void extractAllToLocation( File dir, boolean keepEntryTime ) throws Exception
    {
        // A null target returns without extracting anything. A target that does not exist yet is
        // created by the mkdir below.
        if( dir == null )
            return;
        // mkdir creates only the last level, so the target's parent has to exist already.
        if( !dir.exists() )
            dir.mkdir();
        
        ZipFile zf = new ZipFile(theArchive);
        Enumeration enumeration = zf.entries();
        ZipEntry entry = null;
        FileOutputStream fileout = null;
        DataInputStream  filein   = null;
        File nf = null;
        // The trailing separator keeps a sibling like /tmp/out2 from passing the check for
        // /tmp/out; an entry "../x" extracted into /tmp/out resolves to /tmp/x and is skipped.
        String dirPrefix = dir.getCanonicalPath() + File.separator;
        
        while( enumeration.hasMoreElements() )
        {
            entry = (ZipEntry) enumeration.nextElement();
            String et = entry.getName();
            File tf = new File(entry.getName());
            
            // skip entries that would be written outside the target directory
            if( !new File(dir, et).getCanonicalPath().startsWith(dirPrefix) )
                continue;
            
            // Names ending in a slash or backslash are directory entries; they are created with
            // any parents and get no content.
            if(tf.isDirectory()||et.endsWith("/")||et.endsWith("\\")) {
                nf = new File(dir,et);
                nf.mkdirs();
                continue;
            }
            
            String strdir = tf.getParent();
            
            // Parent folders of a file entry are recreated under dir; an entry with no parent goes
            // straight into dir.
            if(strdir!=null&&!strdir.equals("")) {
                nf = new File(dir,strdir);
                nf.mkdirs();
            }
            else 
                nf = new File(dir.getPath());
            
            File f = new File(nf, tf.getName());
            
            // createNewFile leaves an existing file alone, and the FileOutputStream below then
            // truncates it, so existing files are overwritten.
            f.createNewFile();
            
            fileout = new FileOutputStream(f);
            filein=  new DataInputStream(zf.getInputStream(entry));
            byte[] buf = new byte[10240];
            int len;
            while( (len=filein.read(buf)) > 0 ) 
            {
                fileout.write(buf,0,len);
            }
            fileout.flush();
            fileout.close();
            
            // The time is set after the contents are written, so the write does not overwrite it.
            if( keepEntryTime == true ) 
            {
            	long entryTime = entry.getTime();
            	
            	if (entryTime > 0) 
            	{
            		f.setLastModified( entryTime );
            	}
            }
        }
        
        // Closed only after the loop, because every entry's input stream reads through this
        // ZipFile.
        zf.close();
    }
    
    //{{{ getAllFiles(File dir, List list) method
    protected List getAllFiles(File dir, List list)
    {
        // One list is shared by the whole recursion; the top call passes null to start it.
        if( list == null )
        {
            list = new ArrayList();
        }
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            
            for (int i=0; i<children.length; i++) 
            {
                getAllFiles(new File(dir, children[i]), list);
            }
        }
        else
        {
            // Only non-directories are collected; a plain file as the top argument gives a
            // one-element list.
            list.add(dir);
        }
        return list;
    }
    //}}}
}
