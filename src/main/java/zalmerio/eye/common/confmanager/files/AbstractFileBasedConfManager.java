/*
 * Applies the generic manager to files: ids are strings, keys are normalized absolute file paths,
 * and each handler conf lists directories. initFromRequest reads the file type, class and confs
 * from a file request. Unless the confmanager.files.useFileWatchers property is false, it also
 * creates one FileWatcher per directory. getAllLoadRequests turns matching files into load
 * requests, and checkForChanged reloads the files changed since the last check. Each conf gets a
 * file cache handler, and its persistence settings come from overridable hooks.
 */
package zalmerio.eye.common.confmanager.files;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.NewlyModifiedFileFilter;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandler;
import zalmerio.eye.cache.handlers.files.CachedFileWrapper;
import zalmerio.eye.cache.handlers.files.FilesCacheHandlerUtil;
import zalmerio.eye.cache.handlers.files.FilesZalmeRioMemoryCacheHandler;
import zalmerio.eye.cache.persistence.PersistenceType;
import zalmerio.eye.common.confmanager.AbstractConfManager;
import zalmerio.eye.common.confmanager.HandlerConf;
import zalmerio.eye.common.confmanager.InitConfManagerRequest;
import zalmerio.eye.common.confmanager.LoadObjectRequest;
import zalmerio.eye.util.FileWatcher;

public abstract class AbstractFileBasedConfManager<O> extends AbstractConfManager<String, O, String> {
  protected String fileType;
  protected Class<O> clazz;
  /**
   * The watcher at index i watches dirPathTemplates index i of the same conf, which
   * checkForChanged relies on; it stays null when watchers are disabled.
   */
  protected Map<FilesHandlerConf, List<FileWatcher>> fileWatchersMap;

  @Override
  protected void initFromRequest(InitConfManagerRequest initRequest) {
    super.initFromRequest(initRequest);
    // The cast fails with ClassCastException for any request that is not an
    // InitFileConfManagerRequest.
    InitFileConfManagerRequest<O> request = (InitFileConfManagerRequest) initRequest;
    this.fileType = request.getFileType();
    this.clazz = request.getClazz();
    // Set here so that the loop in init that creates handlers sees the confs.
    this.handlerConfs = request.getHandlerConfs();

    // init file watchers
    if (Configuration.getInstance().getPropertiesManager()
        .getPropertyAsBoolean("confmanager.files.useFileWatchers", true))
    {
      Map<FilesHandlerConf, List<FileWatcher>> fileWatchersMap = new HashMap<>();
      for (FilesHandlerConf handlerConf : request.getHandlerConfs()) {
        fileWatchersMap.put(handlerConf, handlerConf.getDirPathTemplates().stream().map((f -> new FileWatcher(f)))
            .toList());
      }
      // The field is assigned only after the watchers of every conf have been built.
      this.fileWatchersMap = fileWatchersMap;
    }
  }

  /**
   * The file of a new object: named by its id, in the first folder of the last conf, whose cache handler
   * takes the keys that no other handler holds.
   */
  @Override
  protected String createKeyFromIdAndObject(String id, O o) {
    FilesHandlerConf handlerConf = (FilesHandlerConf) getHandlerConfs().get(getHandlerConfs().size() - 1);
    File file = new File(handlerConf.getDirPathTemplates().get(0), id + getFileType());
    return FilesCacheHandlerUtil.normalizeFilePath(file.getAbsolutePath());
  }

  @Override
  protected List<LoadObjectRequest<String>> getAllLoadRequests(HandlerConf handlerConf) {
    FilesHandlerConf filesHandlerConf = (FilesHandlerConf) handlerConf;
    FileFilter fileFilter = getFileFilter();
    // Only the first directory that exists and has a matching file is listed. For example, with
    // dirs [a, b], where a is empty and b holds x.json, the result is one request for b/x.json. If
    // a held a file, b would not be read.
    for (String dirPathTemplate : filesHandlerConf.getDirPathTemplates()) {
      File dir = new File(dirPathTemplate);
      if (dir.exists() && dir.isDirectory()) {
        File[] files = dir.listFiles(fileFilter);
        if (ArrayUtils.isNotEmpty(files)) {
          return Arrays.stream(files)
                  .map((f -> createLoadRequest(FilesCacheHandlerUtil.normalizeFilePath(f.getAbsolutePath()))))
                  .collect(Collectors.toList());
        }
      }
    }

    // No directory has a match, which loadFromLoadRequests treats as nothing to load.
    return null;
  }

  protected String getFileType() {
    return this.fileType;
  }

  public Class<O> getClazz() {
    return this.clazz;
  }

  protected String getObjectType() {
    // Without a class the cache name falls back to the current time in milliseconds.
    return getClazz() == null ? String.valueOf(System.currentTimeMillis()) : getClazz().getSimpleName();
  }

  /**
   * Starts at -1 and only grows; it is the largest last-change time reported by any watcher and is
   * passed to NewlyModifiedFileFilter as the lower bound.
   */
  protected long lastCheck = -1;

  @Override
  public void checkForChanged() {
    // The handlers run their own checks first, even when no file watchers exist.
    super.checkForChanged();
    if (MapUtils.isEmpty(this.fileWatchersMap)) {
      return;
    }

    long max = -1;
    FileFilter fileFilter = getFileFilter();
    for (Map.Entry<FilesHandlerConf, List<FileWatcher>> confVsWatchers : this.fileWatchersMap
        .entrySet())
    {
      FilesHandlerConf handlerConf = confVsWatchers.getKey();
      List<String> dirPathTemplates = handlerConf.getDirPathTemplates();
      List<FileWatcher> watchers = confVsWatchers.getValue();
      for (int i = 0; i < watchers.size(); i++) {
        FileWatcher fileWatcher = watchers.get(i);
        if (fileWatcher.isFileChanged(true)) {

          // Lists only the directory of the changed watcher, because watcher i and path i pair up.
          File[] modifiedFiles =
              new File(dirPathTemplates.get(i))
                  .listFiles(new NewlyModifiedFileFilter(fileFilter, lastCheck, 10 * 1000L));
          if (ArrayUtils.isNotEmpty(modifiedFiles)) {
            List<LoadObjectRequest<String>> loadObjectRequests =
                Arrays.stream(modifiedFiles)
                    .map((f -> createLoadRequest(FilesCacheHandlerUtil.normalizeFilePath(f.getAbsolutePath()))))
                    .toList();

            // A null map means the reload only updates idToKey and the handlers.
            loadFromLoadRequests(null, loadObjectRequests);
          }
        }

        // The maximum includes watchers that saw no change, so lastCheck advances on every call.
        max = Math.max(max, fileWatcher.getLastFilesChanged());
      }
    }

    lastCheck = Math.max(lastCheck, max);
  }

  private FileFilter getFileFilter() {
    // Matches on the end of the absolute path, e.g. ".json" for the JSON subclass.
    return name -> name.getAbsolutePath().endsWith(getFileType());
  }

  @Override
  protected ZalmeRioMemoryCacheHandler<String, O> createCacheHandler(HandlerConf handlerConf) {
    // Each conf gets its own handler, and every handler reads keys through loadObj via
    // getContentLoaderFunction.
    FilesZalmeRioMemoryCacheHandler<O> handler =
        new FilesZalmeRioMemoryCacheHandler.Builder<O>()
            .setCacheName("fileBasedConf_" + getObjectType()).noExpiration()
            .setContentLoaderFunction(getContentLoaderFunction())
            .setPersistenceType(getPersistenceType())
            .setContentPersistenceFunc(getContentPersistenceFunc())
            .setSync(true)
            .build();
    return handler;
  }

  protected Function<CachedFileWrapper<O>, String> getContentPersistenceFunc() {
    // There is no persistence function here; subclasses may supply one along with a persistence
    // type.
    return null;
  }
  
  protected PersistenceType getPersistenceType() {
    // The JSON subclass overrides this with JSON.
    return PersistenceType.NONE;
  }

}
