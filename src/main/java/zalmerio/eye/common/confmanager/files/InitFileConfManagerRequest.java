package zalmerio.eye.common.confmanager.files;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import zalmerio.eye.common.confmanager.InitConfManagerRequest;

/**
 * Init parameters of a file based conf manager: the file suffix it loads (for example ".json"),
 * the directories to load from, and the class the files are read into.
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
@EqualsAndHashCode(callSuper = false)
public class InitFileConfManagerRequest<O> extends InitConfManagerRequest {

  protected String fileType;

  protected List<FilesHandlerConf> handlerConfs;

  protected Class<O> clazz;
}
