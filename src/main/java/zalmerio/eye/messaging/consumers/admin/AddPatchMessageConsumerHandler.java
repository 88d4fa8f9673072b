/*
 * Builds and applies patches received as admin messages, choosing one of three paths by the
 * message's type property. In the cluster path, only the node named in the message builds a patch
 * file that already sits under the installation root. In the api path, the first attached file is
 * built locally. In the remote path, an attached patch is picked and a PatchBuilder is configured
 * for publishing. It is validated, then either built here or handed to the enterprise manager
 * together with the target instance from the message data. Every path reports failures through
 * responseMessage.
 */
package zalmerio.eye.messaging.consumers.admin;

import java.io.File;
import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.patch.EnterpriseInstance;
import zalmerio.eye.patch.EnterpriseManager;
import zalmerio.eye.patch.PatchBuilder;

public class AddPatchMessageConsumerHandler extends ZalmerioMessageConsumerHandler {
  
  public void messageArrived(ZalmeRioMessage message) {
    String type = message.getProperty("type");
    // Any other type, including a missing one, goes to the remote path.
    if(type != null && type.equals("cluster")) {
      handleClusterPatch(message);
    } else if(type != null && type.equals("api")) {
      handleApiPatch(message);
    } else {
      handleRemotePatch(message);
    }
  }
  
  private void handleClusterPatch(ZalmeRioMessage message) {
    File patchFile = null;
    try {
      String clusterNodeId = message.getProperty("clusterNodeId");
      // A message for a different node returns without setting an error, so only the named node
      // acts on it.
      if(clusterNodeId == null || clusterNodeId.trim().length() == 0) {
        responseMessage.setError("Cluster node was not specified");
        return;
      } else if(!clusterNodeId.equals(Configuration.getMachineNameUid())) {
        // Only the addressed cluster node applies the patch
        return;
      }
      
      String relativePath = message.getProperty("relativePath");
      if(relativePath == null || relativePath.trim().length() == 0) {
        responseMessage.setError("No patch file was delivered");
        return;
      }
      
      // The root path and relativePath are joined by plain string concatenation, so any separator
      // between them must come from one of the two values.
      patchFile = new File(Configuration.ZALMERIO_ROOT_PATH+relativePath);
      if(!patchFile.exists()) {
        responseMessage.setError("Patch file does not exist: "+patchFile.getAbsolutePath());
        return;
      }

      PatchBuilder patchBuilder = new PatchBuilder(patchFile);
      
      // "temp" is resolved against the working directory and used only outside a WAR deployment
      // when it already exists. Otherwise PatchBuilder keeps its own target directory.
      File targetDir = new File("temp");
      if(!Configuration.isWar() && targetDir.getAbsoluteFile().exists()) {
        patchBuilder.setPatchTargetDir(targetDir.getAbsolutePath());
      }
      
      patchBuilder.createPatch();
      
    } catch (Exception e) {
      log.error("Failed to add patch"+patchFile, e);
      responseMessage.setError("Failed to add patch "+patchFile, e);
    }
  }
  
  private void handleApiPatch(ZalmeRioMessage message) {
    File patchFile = null;
    try {
      File[] files = message.getAttachedFiles();
      if(files == null || files.length == 0) {
        responseMessage.setError("No patch file was delivered");
        return;
      }
      
      // Only the first attachment is used, and any others are ignored.
      patchFile = files[0].getAbsoluteFile();
      if(!patchFile.exists()) {
        responseMessage.setError("Patch files was removed");
        return;
      }

      PatchBuilder patchBuilder = new PatchBuilder(patchFile);
      
      File targetDir = new File("temp");
      if(!Configuration.isWar() && targetDir.getAbsoluteFile().exists()) {
        patchBuilder.setPatchTargetDir(targetDir.getAbsolutePath());
      }
      
      patchBuilder.createPatch();
      
    } catch (Exception e) {
      log.error("Failed to add patch"+patchFile, e);
      responseMessage.setError("Failed to add patch "+patchFile, e);
    }
  }
  
  private void handleRemotePatch(ZalmeRioMessage message) {
    File patchFile = null;
    try {
      File[] files = message.getAttachedFiles();
      String patchName = message.getProperty("patchName");
      // A given patchName is matched case-insensitively, so "fix.ZIP" picks "FIX.zip". Without a
      // patchName, the first attachment ending in ".zip" is picked.
      for(int i=0; files != null && i<files.length; i++) {
        if(patchName != null && files[i].getName().equalsIgnoreCase(patchName) ||  
           patchName == null && files[i].getName().toLowerCase().endsWith(".zip")) {
          patchFile = files[i];
          break;
        }
      }
      if(patchFile == null) {
        responseMessage.setError("No patch file was delivered");
        return;
      }
      
      String target = message.getProperty("target");
      
      // The message data must be an EnterpriseInstance or null. Any other type throws
      // ClassCastException, which the catch below reports.
      EnterpriseInstance remoteInstance = (EnterpriseInstance)message.getData();
      boolean hasNodes = false;
      if(remoteInstance != null) {
        // Read before the instance is renamed, this value becomes the builder's publish flag.
        hasNodes = remoteInstance.hasSelectedInstances();
        String sourceId = message.getProperty("sourceId");
        if(sourceId != null) {
          remoteInstance.updateSourceId(sourceId, false);
        }
        
        if(remoteInstance.getDeploymentType() == EnterpriseInstance.DEPLOYMENT_TYPE_CLUSTER) {
          remoteInstance.setName(EnterpriseInstance.getClusterInstanceName());
        } else {
          remoteInstance.setName(Configuration.getMachineNameUid());
        }
        remoteInstance.updatePublishingnfo(2, "Started publishing patch");
      }

      String numberOfRemotePublishingThreadsStr = message.getProperty("numberOfRemotePublishingThreads");
      
      // Stays -1 when the property is absent, blank or not an integer; for example, "abc" leaves
      // -1.
      int numberOfRemotePublishingThreads = -1;
      if(numberOfRemotePublishingThreadsStr != null && numberOfRemotePublishingThreadsStr.trim().length() > 0) {
        try {
          numberOfRemotePublishingThreads = Integer.parseInt(numberOfRemotePublishingThreadsStr);
        } catch (Exception e) {}
      }
      
      boolean publishToSelf = false;
      // Publishing to self needs a selected instance that also has at least one cluster instance.
      if(remoteInstance != null && remoteInstance.isSelected()) {
        List<EnterpriseInstance> clusterInstances= remoteInstance.getClusterInstances();
        if(clusterInstances != null && clusterInstances.size() > 0) publishToSelf = true;
      }
      
      PatchBuilder patchBuilder = new PatchBuilder(patchFile);
      patchBuilder.setCurrentInstance(remoteInstance);
      patchBuilder.setPublish(hasNodes);

      patchBuilder.setPublishToSelf(publishToSelf);
      patchBuilder.setManual(false);
      patchBuilder.setNumberOfRemotePublishingThreads(numberOfRemotePublishingThreads);
      patchBuilder.setTarget(target);
      
      File targetDir = new File("temp");
      if(!Configuration.isWar() && targetDir.getAbsoluteFile().exists()) {
        patchBuilder.setPatchTargetDir(targetDir.getAbsolutePath());
      }
      
      // Validation runs before either execution path, and its exceptions end in the catch below.
      patchBuilder.validate();
      
      // With no remote instance the patch is built synchronously here; otherwise EnterpriseManager
      // runs the builder for that instance.
      if(remoteInstance == null) {
        patchBuilder.createPatch();
      } else {
        EnterpriseManager.getInstance().startRunning(patchBuilder, remoteInstance);
      }
      
    } catch (Exception e) {
      log.error("Failed to add patch"+patchFile, e);
      responseMessage.setError("Failed to add patch "+patchFile, e);
    }
  }
}
