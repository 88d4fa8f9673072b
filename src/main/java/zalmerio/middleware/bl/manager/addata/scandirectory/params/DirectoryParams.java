package zalmerio.middleware.bl.manager.addata.scandirectory.params;

import java.io.Serializable;

import zalmerio.middleware.bl.manager.addata.scandirectory.executers.UIScanDirectoryRunner;

/**
 * Directory section: the directory to scan, local or on the account of the connection section.
 */
public class DirectoryParams implements DirectoryParamsSection, Serializable
{
    private static final long serialVersionUID = -6480183652920337196L;

    protected String directory;

    /**
     * Конструктор
     */
    public DirectoryParams()
    {
    }

    /**
     * A null directory leaves the runner's scan path unchanged.
     */
    @Override
    public void updateConfiguration(UIScanDirectoryRunner runner) throws Exception
    {
        if (directory != null) {
            runner.setScanPath(directory);
        }
    }

    /**
     * @return the directory
     */
    public String getDirectory()
    {
        return directory;
    }

    /**
     * @param directory the directory to set
     */
    public void setDirectory(String directory)
    {
        this.directory = directory;
    }

}
