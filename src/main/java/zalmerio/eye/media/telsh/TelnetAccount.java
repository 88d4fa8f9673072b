/*
 * Extends the FTP account with SSH settings: whether SSH is used, an SCP or SFTP transfer type,
 * certificate and public-key options with a private key path, and a script flag. setConfiguration
 * reads these from XML attributes after the superclass reads its own, and getConfiguration writes
 * them back with a classKey attribute. getType reports "ssh", the value TelnetAccountFilter
 * selects on.
 */
package zalmerio.eye.media.telsh;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.AccountPolicy;
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.eye.site.TelShActivityManager;
import zalmerio.eye.util.XMLUtil;

public class TelnetAccount extends FTPAccount {
    public static final String TYPE_SFTP = "SFTP";
    public static final String TYPE_SCP = "SCP";
    /**
     * These attribute names are used both when reading and when writing an element, so renaming
     * one stops stored elements from being read back.
     */
    public final String ATT_IS_SSH = "isSSH";
    public final String ATT_SCP_SFTP = "TYPE_SCP_SFTP";
    public final String ATT_IS_CERTIFICATE = "isCertificate";
    public final String ATT_CERTIFICATE_ID = "certificateId";
    public final String ATT_IS_SCRIPT = "isScriptApi";
    public final String ATT_IS_PUBLIC_KEY = "isPublicKey";
    public final String ATT_PRIVATE_KEY_PATH = "privateKeyPath";

    public static final String TYPE_SSH = "ssh";
    protected boolean isSsh = true;
    /**
     * Meant to hold TYPE_SFTP or TYPE_SCP, though the setter accepts any non-empty string.
     */
    protected String typeOfConnecion = TYPE_SFTP;
    protected boolean isCertificate = false;
    protected String certificateId = "";
    protected boolean publicKey = false;
    protected String privateKeyPath = "";
    protected boolean isScriptApi = false;

    public TelnetAccount() {
        // The port starts at 22, the standard SSH port.
        setPort(22);
    }

    /**
     * set whether the account uses ssh
     */
    public void setIsSsh(boolean _isSsh) {
        this.isSsh = _isSsh;
    }

    /**
     * whether the account uses ssh
     */
    public boolean isSsh() {
        return isSsh;
    }

    /**
     * set the configuration element
     */
    @Override
    public void setConfiguration(Element elem) {
        // Each lookup below passes a fallback equal to the field's declared default, for example
        // TYPE_SFTP for the connection type and an empty string for the certificate id.
        super.setConfiguration(elem);
        this.setIsSsh(XMLUtil.getAttribute(elem, ATT_IS_SSH, true));
        this.setTypeOfConnecion(XMLUtil.getAttribute(elem, ATT_SCP_SFTP, TelnetAccount.TYPE_SFTP));
        this.setCertificate(XMLUtil.getAttribute(elem, ATT_IS_CERTIFICATE, false));
        this.setCertificateId(XMLUtil.getAttribute(elem, ATT_CERTIFICATE_ID, ""));
        this.setScriptApi(XMLUtil.getAttribute(elem, ATT_IS_SCRIPT, false));
        this.setPublicKey(XMLUtil.getAttribute(elem, ATT_IS_PUBLIC_KEY, false));
        this.setPrivateKeyPath(XMLUtil.getAttribute(elem, ATT_PRIVATE_KEY_PATH, ""));
    }

    /**
     * get the configuration element
     */
    @Override
    public Element getConfiguration(Document doc){
        Element elem = super.getConfiguration(doc);
        // The classKey attribute stores this class's fully qualified name, replacing any classKey
        // the superclass element already carries.
        elem.setAttribute("classKey", "zalmerio.eye.media.telsh.TelnetAccount");
        elem.setAttribute(ATT_IS_SSH, String.valueOf(isSsh()));
        elem.setAttribute(ATT_SCP_SFTP, getTypeOfConnecion());
        elem.setAttribute(ATT_IS_CERTIFICATE, String.valueOf(isCertificate()));
        elem.setAttribute(ATT_CERTIFICATE_ID, getCertificateId());
        elem.setAttribute(ATT_IS_SCRIPT, String.valueOf(isScriptApi()));
        elem.setAttribute(ATT_IS_PUBLIC_KEY, String.valueOf(isPublicKey()));
        // setPrivateKeyPath accepts null, so the attribute is skipped only for a null path; an
        // empty path is still written.
        if (getPrivateKeyPath() != null){
            elem.setAttribute(ATT_PRIVATE_KEY_PATH, getPrivateKeyPath());
        }
        return elem;
    }

    @Override
    public String getType() {
        return TYPE_SSH;
    }

    @Override
    public String getTypeForDisplay() {
        return "SSH";
    }

    public String getTypeOfConnecion() {
        return typeOfConnecion;
    }

    public void setTypeOfConnecion(String typeOfConnecion) {
        // Null or empty input is ignored, so the previous type stays in place.
        if (typeOfConnecion == null || typeOfConnecion.length() == 0) return;
        this.typeOfConnecion = typeOfConnecion;
    }

    @Override
    public boolean isVerifiable() {
        return true;
    }

    public String getCertificateId(){
        return certificateId;
    }

    public void setCertificateId(String certificateId){
        // Null is ignored and keeps the previous id, while an empty string is stored.
        if (certificateId == null) return;
        this.certificateId = certificateId;
    }

    public boolean isCertificate(){
        return isCertificate;
    }

    public void setCertificate(boolean isCertificate) {
        this.isCertificate = isCertificate;
    }

    public boolean isScriptApi() {
        return isScriptApi;
    }

    public void setScriptApi(boolean isScriptApi) {
        this.isScriptApi = isScriptApi;
    }

    public String getPrivateKeyPath() {
        return privateKeyPath;
    }

    public void setPrivateKeyPath(String privateKeyPath) {
        this.privateKeyPath = privateKeyPath;
    }

    public boolean isPublicKey() {
        return publicKey;
    }

    public void setPublicKey(boolean publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public AccountPolicy getDefaultAccountPolicy() {
        // The default policy comes from the shared TelShActivityManager instance, not from this
        // account's own settings.
        return TelShActivityManager.getInstance().getDefaultTelnetAccountPolicy();
    }
}
