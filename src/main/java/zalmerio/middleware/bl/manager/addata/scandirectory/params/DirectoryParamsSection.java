package zalmerio.middleware.bl.manager.addata.scandirectory.params;

import zalmerio.middleware.bl.manager.addata.scandirectory.executers.UIScanDirectoryRunner;

/**
 * Секция настроек для сканирования директорий
 */
public interface DirectoryParamsSection
{
    /**
     * Обновить конфиг запуска сканирования
     * 
     * @param runner
     * @throws Exception
     */
    public void updateConfiguration(UIScanDirectoryRunner runner) throws Exception;

}
