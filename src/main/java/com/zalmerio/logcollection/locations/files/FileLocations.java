package com.zalmerio.logcollection.locations.files;

import com.zalmerio.logcollection.data.Locations;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * A data locations that represents one or more local files
 */
public class FileLocations extends Locations {

    public static final String FILE_LOCATIONS_TYPE = "FileLocations";

    public static final String FILE_NAME_TAG = "File";

    public static final String PATH_ATT = "path";

    protected List fileNames = new LinkedList();
    
    protected List files = new LinkedList();
    
    /**
     * Mirrors files for duplicate checks. fileNames has no such set, so the same name can be added
     * twice.
     */
    protected HashSet filesSet = new HashSet();

    @Override
    public String getType()
    {
        return FILE_LOCATIONS_TYPE;
    }

    /**
     * Adds a new file name
     * @param fileName The file name to add
     */
    public void addFileName(String fileName)
    {

        fileNames.add(fileName);
    }

    /**
     * Returns an array of the file names of this locaitons
     * @return an array of the file names of this locaitons
     */
    public String[] getFileNamesArr()
    {
        return (String[]) fileNames.toArray(new String[fileNames.size()]);
    }
    
    /**
     * Adds file to this file locations
     * @param file the file to add
     */
    public void addFile(File file)
    {
    	// Duplicates are decided by File.equals, so different spellings of the same path count as
    	// different files.
    	if (!filesSet.contains(file))
    	{
    		filesSet.add(file);
    		files.add(file);
    	}
    }
    
    /**
     * Returns an array of the files of this locaitons
     * @return an array of the file names of this locaitons
     */
    public File[] getFilesArr()
    {
        // Explicit File objects take precedence. Names are converted to files only when no File
        // was added.
        if (files != null && files.size() > 0)
        {
        	return (File[]) files.toArray(new File[files.size()]);
        }
        else if (fileNames != null)
        {
        	List fileList = new LinkedList();
        	for (int i = 0; i < fileNames.size(); i++)
        	{
        		fileList.add(new File((String)fileNames.get(i)));
        	}
        	return (File[]) fileList.toArray(new File[fileList.size()]);
        }
        return null;
    }



    @Override
    public void setConfiguration(Element elem)
    {
        // filesSet is cleared along with files, so files added before reconfiguring can be added
        // again by addFile.
        fileNames.clear();
        files.clear();
        filesSet.clear();
        java.util.List list = XMLUtil.getChildsElementsByTagName(elem, FILE_NAME_TAG);
        if (list != null)
        {
            Element e;
            for (int i = 0; i < list.size(); i++)
            {
                e = (Element) list.get(i);
                String path = XMLUtil.getAttribute(e, PATH_ATT, null);
                if (path != null)
                {
                	addFileName(path);
                }
            }
        }
    }

    @Override
    public Element getConfiguration(Document doc)
    {

        Element elem = super.getConfiguration(doc);
        // Both lists are written as File elements, with files as absolute paths. After
        // setConfiguration reads them back, all of them end up in fileNames.
        if (files != null && files.size() > 0)
        {
        	for (int i = 0; i < files.size(); i++)
        	{
        		File f = (File) files.get(i);
        		Element e = doc.createElement(FILE_NAME_TAG);
        		e.setAttribute(PATH_ATT, f.getAbsolutePath());
            	elem.appendChild(e);	
        	}        	
        }
        if (fileNames != null && fileNames.size() > 0)
        {
            for (int i = 0; i < fileNames.size(); i++)
            {
                String path = (String) fileNames.get(i);
                Element e = doc.createElement(FILE_NAME_TAG);
                e.setAttribute(PATH_ATT, path);
                elem.appendChild(e);
            }
        }

        return elem;
    }
}
