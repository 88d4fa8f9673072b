/*
 * A serializable job result whose payload can be moved to disk. flushData writes the data to a new
 * jobs data file and keeps only the file name, but only when the property
 * jobs.process.result.writeDataToDisk is true (it defaults to true). getData reads the file back
 * into memory the first time it is called and then deletes the file. getOriginalData returns only
 * what is in memory and never reads the file.
 */
package zalmerio.eye.jobs.core;

import java.io.File;
import java.io.Serializable;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.util.ZalmeRioJobsManagerHelper;
import zalmerio.eye.util.FileUtil;

public class ZalmeRioJobResult implements Serializable
{


    private static final long serialVersionUID=3890318487709825139L;

    protected Serializable data=null;

    protected String fileName=null; // to hold and delete data

    protected transient boolean initData=false;

    public Serializable getOriginalData()
    {
        return data;
    }

    public void setData(Serializable data) throws Exception
    {
        this.data=data;
    }

    public Serializable getData() throws Exception
    {
        // The file is read only when no data is held in memory and a file name is set.
        if(data==null&&fileName!=null&&fileName.length()>0)
        {

            File f=ZalmeRioJobsManagerHelper.getJobsDataFile(fileName);
            if(f!=null)
            {
                try
                {
                    data=(Serializable)FileUtil.readFromSerializedFile(f.getAbsolutePath(), true);
                }
                finally
                {
                    // The file is deleted whether or not the read succeeds, so it can be read back
                    // only once.
                    f.delete();
                }
            }
        }
        return data;
    }

    public void flushData() throws Exception
    {
        if(data!=null&&Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.process.result.writeDataToDisk", true))
        {

            File f=ZalmeRioJobsManagerHelper.createJobsDataFile();
            // If no file could be created, the data stays in memory and fileName is left
            // unchanged.
            if(f!=null)
            {
                FileUtil.writeToSerializedFile(f.getAbsolutePath(), data, true, true);
                fileName=f.getName();
                data=null;
            }
        }
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName=fileName;
    }

}
