/*
 * Adapts the generic file browser for picking log data files. Each FileInfo is wrapped as a
 * LogFileInfo, the listing is merged through FileBrowsePatternHelper, and grouped entries
 * (MultiLogFileInfo) list their stored children instead of the file system. When the base
 * directory holds a '{' pattern field, its entry is taken from the visited paths that
 * createTreeNode records, or else built from the file system, and is either returned alone or
 * handed to the helper as the selected pattern. init pre-selects the first name of selectedLogName
 * under the base directory.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.manager.addata.pojo.LogFileInfo;
import zalmerio.middleware.bl.manager.addata.pojo.MultiLogFileInfo;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers.FileBrowseModel;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers.FileBrowseViewExecuter;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.FileInfo;

public class DataFileBrowseViewExecuter extends FileBrowseViewExecuter {

      protected String selectedLogName;

      @Override
      protected List<FileInfo> updateFilesInfoList(FileBrowseModel fbModel, List<FileInfo> filesInfoList) {
            FileBrowsePatternHelper helper = new FileBrowsePatternHelper(filesInfoList);
            String baseDir = getBaseDir();
            if(baseDir != null && baseDir.length() > 0){
                  // dirIndex ends up as the later of the last '/' and last '\', so mixed
                  // separators work; e.g. "C:\logs/a.log" gives 7.
                  int dirIndex = baseDir.lastIndexOf("/");
                  int backslashIndex = baseDir.lastIndexOf("\\");
                  if(dirIndex == -1 || backslashIndex > dirIndex){
                        dirIndex = backslashIndex;
                  }
                  // With no separator the brace search starts at 0, and dirIndex 0 later forces
                  // the helper branch.
                  if(dirIndex == -1){
                        dirIndex = 0;
                  }

                  // Uses > 0, so a '{' at position 0 counts neither here nor in the index test
                  // below.
                  boolean hasPatternField = baseDir.indexOf("{") > 0;

                  int index = baseDir.indexOf("{", dirIndex);
                  if(index > 0 || hasPatternField) {
                        // Grouped entries recorded by createTreeNode are reused here rather than
                        // rebuilt from disk.
                        FileInfo info = fbModel.getVisitedPathToInfo().get(baseDir);
                        if (info == null) {
                              File file = handler.getFileFromPath(baseDir);
                              info = handler.convertFileBasic(file);
                        }
                        if (info != null) {
                              info = updateFileInfo(info);
                              // A '{' inside the directory part returns that entry alone:
                              // "/var/{x}/app.log" gives dirIndex 8, first '{' at 5 < 8, so one
                              // selected entry. "/var/log/app{n}.log" has its '{' at 12 > 8 and
                              // goes to the helper instead.
                              if (dirIndex > 0 && (baseDir.indexOf("{") < dirIndex || (hasPatternField && index == -1))) {
                                    ArrayList<FileInfo> result = new ArrayList<>();
                                    result.add(info);
                                    addSelectedId(info.getId());
                                    return result;
                              } else {
                                    helper.setSelectedLogPattern(info);
                              }
                        }
                  }
            }

            // On a merge failure the error is logged and the unmerged list is returned, so the
            // browser still shows files.
            try {
                  return helper.mergeLogsFileNames();
            } catch (Exception e) {
                  log.error("Failed to merge files Info list", e);
                  return filesInfoList;
            }
      }

      @Override
      protected List<FileInfo> getFilesList(FileBrowseModel fbModel, FileInfo info, HashMap fileTypes) throws Exception {
            // Grouped entries already carry their member files, so they are expanded without
            // touching the disk.
            if (info instanceof MultiLogFileInfo) {
                  return ((MultiLogFileInfo)info).getChilds();
            }
            return super.getFilesList(fbModel, info, fileTypes);
      }

      @Override
      protected TreeNodeDataModel createTreeNode(FileBrowseModel fbModel, FileInfo info) {
            if (info instanceof MultiLogFileInfo) {
                  // Records the grouped entry under its path so that updateFilesInfoList can find
                  // it again.
                  fbModel.getVisitedPathToInfo().put(info.getPath(), info);
            }
            return super.createTreeNode(fbModel, info);
      }

      @Override
      protected FileInfo updateFileInfo(FileInfo info) {
            // Entries that are already LogFileInfo are returned as they are, so an entry is never
            // wrapped twice.
            if (info instanceof LogFileInfo) {
                  return info;
            }
            LogFileInfo result = new LogFileInfo(info);
            return result;
      }

      @Override
      public void init(BERequest request) throws Exception {
            super.init(request);

            // Example: baseDir "/var/log" and selectedLogName "app.log, b.log" give
            // "/var/log/app.log" as the pre-selected id.
            if(handler != null && getSelectedLogName() != null && getSelectedLogName().length() > 0){

                  String path = getBaseDir();

                  if(path != null && path.length() > 0 && !path.endsWith("/") && !path.endsWith("\\")){
                        path += "/";
                  }

                  String[] names = getSelectedLogName().split(",");
                  if(names != null && names.length > 0){
                        // Only the first comma-separated name is used, with surrounding spaces
                        // trimmed.
                        String name = names[0].trim();
                        path += name;
                        addPathToSelectedIds(path);
                  }
            }
      }

      public String getSelectedLogName() {
            return selectedLogName;
      }

      public void setSelectedLogName(String selectedLogName) {
            this.selectedLogName = selectedLogName;
      }
}
