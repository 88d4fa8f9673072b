/*
 * Applies a configured patch to this server: it loads the PatchBuilder that DeployPatchBEExecuter
 * stored under DEPLOY_CACHE_KEY and, when that builder is marked publish-to-self, creates the
 * patch with this request's context path and server port.
 */
package zalmerio.middleware.bl.manager.administration.about.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.patch.PatchBuilder;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class DeployPatchToCurrentBEExecuter extends BEExecuter {
	
	private HttpServletRequest request;
	
	public DeployPatchToCurrentBEExecuter(HttpServletRequest request) {
		super();
		this.request = request;
		this.setCacheKey(DeployPatchBEExecuter.DEPLOY_CACHE_KEY);
	}
	
	/**
     * @see zalmerio.middleware.bl.commons.core.BEExecuter#getAuditMessage()
     */
    @Override
    public AuditMessage getAuditMessage() {
    	// Before loadModel runs the model may be null, giving the text "Deploy patch  on current"
    	// with an empty name.
    	PatchBuilder patchBuilder=(PatchBuilder) this.model;
    	String patch="";
    	if(patchBuilder!=null) {
    		patch=patchBuilder.getPatchFile().getName();
    	}
        return new AuditMessage("Deploy patch " +patch+" on current", AuditActionType.CHANGE, AuditActionContext.CONFIGURATION);
    }
	
    @Override
	protected Object getStoreModel() {
		// Returns null because this executer only reads the stored builder.
		return null;
	}

	@Override
	protected Object executeProcess() throws Exception {
		this.loadModel();
		// No stored builder, or one not marked publish-to-self, still returns true without doing
		// anything.
		if (this.model != null) {
			PatchBuilder patchBuilder = (PatchBuilder) this.model;
			if(patchBuilder!=null
					&&patchBuilder.isPublishToSelf()) {
				
				String context = this.request.getContextPath();
				int localPort = this.request.getServerPort();
				patchBuilder.setSourceContext(context);
				patchBuilder.setPort(localPort);
				// A creation failure becomes a false result instead of an exception, and the
				// exception is not logged.
				try {
					patchBuilder.setPublish(false);
					patchBuilder.createPatch();
				} catch (Exception e) {
					return false;
				}

			}
		}
		return true;
	}
}
