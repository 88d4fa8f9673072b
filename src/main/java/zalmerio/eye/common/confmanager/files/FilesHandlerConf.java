/*
 * Handler conf that adds the directories a file handler covers; new objects are written into the
 * first directory of the last conf.
 */
package zalmerio.eye.common.confmanager.files;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;
import zalmerio.eye.common.confmanager.HandlerConf;

/**
 * General purpose file handler configuration
 */
@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
public class FilesHandlerConf extends HandlerConf {

  protected List<String> dirPathTemplates;
}
