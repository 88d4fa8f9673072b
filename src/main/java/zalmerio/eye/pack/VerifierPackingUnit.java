/*
 * Packs one verifier into an export archive and imports verifiers back from an unpacked archive.
 * To pack, set the verifier and target document, then call scanEntityForPackInfo. That builds a
 * descriptor element and adds two entries to packsList: the verifier's config file and a metaInfo
 * properties entry. To import, set verifierDirName and call unpackFromData. It loads the verifier
 * from its config file and registers it with the site's VerifierManager. A multi-verifier's
 * children are imported first, by recursion. When ids clash, verifiers are renamed, and the
 * old-to-new ids are kept in idsMapping so later verifiers can remap their references.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.util.HashSet;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

public class VerifierPackingUnit extends PackingUnit {
	public static final String VERIFIER_TAG = "Verifier";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";

	protected Verifier verifier = null;
	protected String verifierDirName = null;
	protected Element elemDescriptor = null;
	protected Document docDescriptor = null;
	/**
	 * Ids treated as already existing; for a multi-verifier, membership decides the conflict path.
	 * Child units receive this same set object through setVerIdsSet.
	 */
	protected HashSet verIdsSet = null;

	/**
	 * Static, so it is shared by every instance and every import run. It holds packed (pre-rename)
	 * ids already registered, so a verifier referenced twice is added once. It is created lazily
	 * and replaced only through setAddedVerIdsSet.
	 */
	private static HashSet addedVerIdsSet = null;

	public VerifierPackingUnit() {
		verIdsSet = new HashSet<String>();
	}

	/**
	 * Needs verifier and docDescriptor set beforehand, otherwise it does nothing. The element is
	 * created on docDescriptor but not attached here; callers fetch it through getElemDescriptor.
	 */
	@Override
	public void scanEntityForPackInfo() {

		if (verifier == null || docDescriptor == null) {
			return;
		}

		File conf = null;

		try {
			String f = VerifierManager.VERIFIERS_CONF_DIR + verifier.getId() + ".xml";
			if (f == null)
				return;
			conf = new File(f);
		} catch (Exception e) {

		}

		elemDescriptor = docDescriptor.createElement(VERIFIER_TAG);
		elemDescriptor.setAttribute(ID_ATT, verifier.getId());
		elemDescriptor.setAttribute(NAME_ATT, verifier.getName());
		elemDescriptor.setAttribute(DESC_ATT, verifier.getDescription());

		confEntry = new PackInfo();
		confEntry.file = conf;
		// For id v_1 the entry is /verifiers/v_1/conf/v_1.xml. unpackFromData reads exactly this
		// layout, so verifierDirName must equal the packed id.
		confEntry.name = "/verifiers/" + verifier.getId() + "/conf/" + conf.getName();
		confEntry.path = "/verifiers/" + verifier.getId();

		metaInfo = new MetaInfo();
		metaInfo.name = "/verifiers/" + verifier.getId() + "/conf/metaInfo";
		metaInfo.header = "Meta for " + verifier.getId();
		metaInfo.prop = new Properties();
		metaInfo.prop.setProperty("type", getType());
		metaInfo.prop.setProperty("conf", conf.getName());

		packsList.add(confEntry);
		packsList.add(metaInfo);

		return;
	}

	@Override
	public void unpackFromData(String directory) throws Exception {
		unpackFromData(directory, null);
	}

	/**
	 * Each child unit passes idsMapping along, so renames made deep in the tree are visible when
	 * the parent remaps its child references.
	 */
	public void unpackFromData(String directory, PackingUnitIdsMaps idsMapping) throws Exception {
		if (idsMapping == null) {
			idsMapping = new PackingUnitIdsMaps();
		}

		if (addedVerIdsSet == null) {
			addedVerIdsSet = new HashSet<String>();
		}

		// The canonical-path check rejects a dir name such as ../x, whose config would resolve
		// outside directory/verifiers/.
		File dirConf = new File(directory + "/verifiers/" + getVerifierDirName() + "/conf/" + getVerifierDirName() + ".xml");
		String verifiersBase = new File(directory + "/verifiers/").getCanonicalPath() + File.separator;
		if (!dirConf.getCanonicalPath().startsWith(verifiersBase)) {
			throw new Exception("Invalid file. ZalmeRio did not find configuration entries in the file.");
		}
		if (!dirConf.exists()) {
			throw new Exception("Invalid file. ZalmeRio did not find configuration entries in the file.");
		}

		VerifierManager verMng = SiteManagment.getInstance().getVerifierManager();

		this.verifier = verMng.getVerifierFromFile(dirConf);

		// Name prefix of the id, up to the last '_'
		String name = "";
		// For id check_42 the prefix is check; with no underscore it stays empty. The prefix seeds
		// generateID for renamed verifiers.
		int index = verifier.getId().lastIndexOf('_');
		if (index != -1) {
			name = verifier.getId().substring(0, index);
		}

		if (verifier.getType().equals("MultiVerifier")) {
			if (verifier.getId().equals("rootVerifier")) {// the root verifier is skipped
				return;
			}

			MultiVerifier multiVer = (MultiVerifier) verifier;
			// No clash: children are imported first, then updateVerifiers rewrites any child ids
			// renamed along the way, and the verifier keeps its own id.
			if (!verIdsSet.contains(multiVer.getId())) { // No conflict
															// occurs.Adding
															// verifier as is.

				String[] childs = multiVer.getVerifiersIds();

				// One child unit is reused for every child; only its dir name changes between
				// calls.
				VerifierPackingUnit verUnit = new VerifierPackingUnit();
				verUnit.setVerIdsSet(verIdsSet);
				for (int i = 0; i < childs.length; i++) {
					verUnit.setVerifierDirName(childs[i]);
					verUnit.setOverrideConfImage(overrideConfImage);
					verUnit.unpackFromData(directory, idsMapping);
				}

				multiVer.updateVerifiers(idsMapping);
				verMng.addVerifier(multiVer);
				addedVerIdsSet.add(multiVer.getId());

			} else {// verifier id already exist ===> NEED TO CHECK OVERRIDE
					// FLAG
				if (overrideConfImage) { // override
					// With override set, the existing id is reused as-is; the verifier is still
					// added unless this run already added it.
					if (!addedVerIdsSet.contains(multiVer.getId())) {
						verMng.addVerifier(multiVer);
					}
				} else {
					if (!addedVerIdsSet.contains(multiVer.getId())) {
						// First read multiVer sub verifiers and update them
						// with the new mapping
						String oldId = multiVer.getId();
						// Without override, a clashing multi-verifier is renamed only after its
						// children have been imported and mapped.
						String newId = ZalmerioUtil.generateID(name);
						String[] childs = multiVer.getVerifiersIds();

						VerifierPackingUnit verUnit = new VerifierPackingUnit();
						verUnit.setVerIdsSet(verIdsSet);
						for (int i = 0; i < childs.length; i++) {
							verUnit.setVerifierDirName(childs[i]);
							verUnit.setOverrideConfImage(overrideConfImage);
							verUnit.unpackFromData(directory, idsMapping);
						}

						multiVer.setId(newId);
						multiVer.updateVerifiers(idsMapping);
						verMng.addVerifier(multiVer);
						idsMapping.getVerifiersIdsMapping().put(oldId, newId);
						// The old id is recorded, because later lookups see the packed id, not the
						// generated one.
						addedVerIdsSet.add(oldId);
					}
				}
			}
		} else { // This is not MultiVerifier

			// A plain verifier is not checked against verIdsSet; without override it is always
			// given a new id and mapped.
			if (!overrideConfImage) { // NO OVERRIDE FLAG
				if (!addedVerIdsSet.contains(verifier.getId())) {
					String oldId = verifier.getId();
					String newId = ZalmerioUtil.generateID(name);
					verifier.setId(newId);
					verifier.updateVerifiers(idsMapping);
					verMng.addVerifier(verifier);
					idsMapping.getVerifiersIdsMapping().put(oldId, newId);
					addedVerIdsSet.add(oldId);
				}

			} else { // OVERRIDE FLAG
				if (!addedVerIdsSet.contains(verifier.getId())) {
					verMng.addVerifier(verifier);
				}
			}

		}

	}

	public Document getDocDescriptor() {
		return docDescriptor;
	}

	public void setDocDescriptor(Document docDescriptor) {
		this.docDescriptor = docDescriptor;
	}

	public Element getElemDescriptor() {
		return elemDescriptor;
	}

	public void setElemDescriptor(Element elemDescriptor) {
		this.elemDescriptor = elemDescriptor;
	}

	public Verifier getVerifier() {
		return verifier;
	}

	public void setVerifier(Verifier verifier) {
		this.verifier = verifier;
	}

	public String getVerifierDirName() {
		return verifierDirName;
	}

	public void setVerifierDirName(String verifierDirName) {
		this.verifierDirName = verifierDirName;
	}

	public void setVerIdsSet(HashSet verIdsSet) {
		this.verIdsSet = verIdsSet;
	}

	public static HashSet getAddedVerIdsSet() {
		return addedVerIdsSet;
	}

	public static void setAddedVerIdsSet(HashSet addedVerIdsSet) {
		VerifierPackingUnit.addedVerIdsSet = addedVerIdsSet;
	}

}
