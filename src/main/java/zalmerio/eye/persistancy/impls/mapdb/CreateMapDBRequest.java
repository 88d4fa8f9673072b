/*
 * Carries the settings for creating a MapDB database file: where the file goes, how many creation
 * attempts to make, and file options such as memory mapping, deletion after close, file channel
 * use, allocation increment and read-only mode. The nested builder starts from field defaults,
 * lets configuration properties override them, then lets setters or a map init request override
 * those in turn. Build packs the result into a request that has getters only. When no location was
 * given, build picks a local or an external storage directory depending on free disk space.
 */
package zalmerio.eye.persistancy.impls.mapdb;

import java.io.File;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.persistancy.map.LargeScaleMapDBMapInitRequest;
import zalmerio.eye.util.StringUtil;

public class CreateMapDBRequest {

	protected String dirPath;
	protected String fileName;
	protected String fullFilePath;
	protected int createDbRetries;
	protected boolean closeOnJvmShutdown;
	protected boolean fileMmapEnableIfSupported;
	protected boolean fileDeleteAfterClose;
	protected boolean fileChannelEnable;
	protected long allocateIncrement;
	protected boolean isReadOnly;

	public static CreateDBRequestBuilder builder(){
		return new CreateDBRequestBuilder();
	}

	/**
	 * Protected, so instances are made through the builder's build method.
	 */
	protected CreateMapDBRequest(String dirPath, String fileName, String fullFilePath, int createDbRetries,
			boolean closeOnJvmShutdown, boolean fileMmapEnableIfSupported, boolean fileDeleteAfterClose, boolean fileChannelEnable,
			long allocateIncrement, boolean isReadOnly) {
		this.dirPath = dirPath;
		this.fileName = fileName;
		this.fullFilePath = fullFilePath;
		this.createDbRetries = createDbRetries;
		this.closeOnJvmShutdown = closeOnJvmShutdown;
		this.fileMmapEnableIfSupported = fileMmapEnableIfSupported;
		this.fileDeleteAfterClose = fileDeleteAfterClose;
		this.fileChannelEnable = fileChannelEnable;
		this.allocateIncrement = allocateIncrement;
		this.isReadOnly = isReadOnly;
	}

	public String getDirPath() {
		return dirPath;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFullFilePath() {
		return fullFilePath;
	}

	public int getCreateDbRetries() {
		return createDbRetries;
	}

	public boolean isCloseOnJvmShutdown() {
		return closeOnJvmShutdown;
	}

	public boolean isFileMmapEnableIfSupported() {
		return fileMmapEnableIfSupported;
	}

	public boolean isFileDeleteAfterClose() {
		return fileDeleteAfterClose;
	}

	public boolean isFileChannelEnable() {
		return fileChannelEnable;
	}

	public long getAllocateIncrement() {
		return allocateIncrement;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	public static class CreateDBRequestBuilder {
		/**
		 * Evaluated once, when the builder class is initialized, so later changes in free disk
		 * space or in the threshold property are not seen by later builds.
		 */
		protected static final boolean hasMinimalLocalDiskSpace = hasMinimalLocalDiskSpace();
		protected String dirPath = null;
		protected String fileName = null;
		protected String fullFilePath = null;
		/**
		 * Only steers directory selection in build; it is not passed on to the request.
		 */
		protected boolean useExternalStorage = false;
		protected int createDbRetries = 3;
		protected boolean closeOnJvmShutdown = true;
		protected boolean fileMmapEnableIfSupported = true;
		protected boolean fileDeleteAfterClose = true;
		protected boolean fileChannelEnable = false;
		protected long allocateIncrement = -1;
		protected boolean isReadOnly = false;

		/**
		 * The field initializers are the fallback values. Each property read below replaces one of
		 * them when it is configured, so a new builder's starting state depends on the
		 * configuration at construction time.
		 */
		public CreateDBRequestBuilder(){
			//get some predetermined static props
			PropertyManager propManager = Configuration.getInstance().getPropertiesManager();
			useExternalStorage = propManager.getPropertyAsBoolean("largeScaleCollections.mapDB.useExternalStorage", useExternalStorage);
			createDbRetries = propManager.getPropertyAsInt("largeScaleCollections.mapDB.createDbRetries", createDbRetries);
			closeOnJvmShutdown = propManager.getPropertyAsBoolean("largeScaleCollections.mapDB.closeOnJvmShutdown", closeOnJvmShutdown);
			fileMmapEnableIfSupported = propManager.getPropertyAsBoolean("largeScaleCollections.mapDB.fileMmapEnableIfSupported", fileMmapEnableIfSupported);
			fileDeleteAfterClose = propManager.getPropertyAsBoolean("largeScaleCollections.mapDB.fileDeleteAfterClose", fileDeleteAfterClose);
			fileChannelEnable = propManager.getPropertyAsBoolean("largeScaleCollections.mapDB.fileChannelEnable", fileChannelEnable);
			allocateIncrement = propManager.getPropertyAsLong("largeScaleCollections.mapDB.allocateIncrement", allocateIncrement);
			isReadOnly = propManager.getPropertyAsBoolean("largeScaleCollections.mapDB.isReadOnly", isReadOnly);
		}

		/**
		 * Compares the free space of the filesystem root with a threshold property that defaults
		 * to 10 GiB. For example, 5 GiB free against the default gives false. A threshold of -1 or
		 * lower always gives false, which sends default directory selection to external storage.
		 */
		private static boolean hasMinimalLocalDiskSpace(){
			long freeSpace = new File("/").getFreeSpace();
			long minDiskSizeForUsage = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("largeScaleCollections.mapDB.internal.minDiskSizeForUsage", 10737418240l); //10 GiB
			if(freeSpace > minDiskSizeForUsage && minDiskSizeForUsage > -1){
				return true;
			}
			return false;
		}

		public CreateDBRequestBuilder setDirPath(String dirPath) {
			this.dirPath = dirPath;
			return this;
		}

		public CreateDBRequestBuilder setFileName(String fileName) {
			this.fileName = fileName;
			return this;
		}

		public CreateDBRequestBuilder setFullFilePath(String fullFilePath) {
			this.fullFilePath = fullFilePath;
			return this;
		}

		public CreateDBRequestBuilder setUseExternalStorage(boolean useExternalStorage) {
			this.useExternalStorage = useExternalStorage;
			return this;
		}

		public CreateDBRequestBuilder setCreateDbRetries(int createDbRetries) {
			this.createDbRetries = createDbRetries;
			return this;
		}

		public CreateDBRequestBuilder setCloseOnJvmShutdown(boolean closeOnJvmShutdown) {
			this.closeOnJvmShutdown = closeOnJvmShutdown;
			return this;
		}

		public CreateDBRequestBuilder setFileMmapEnableIfSupported(boolean fileMmapEnableIfSupported) {
			this.fileMmapEnableIfSupported = fileMmapEnableIfSupported;
			return this;
		}

		public CreateDBRequestBuilder setFileDeleteAfterClose(boolean fileDeleteAfterClose) {
			this.fileDeleteAfterClose = fileDeleteAfterClose;
			return this;
		}

		public CreateDBRequestBuilder setFileChannelEnable(boolean fileChannelEnable) {
			this.fileChannelEnable = fileChannelEnable;
			return this;
		}

		public CreateDBRequestBuilder setAllocateIncrement(long allocateIncrement) {
			this.allocateIncrement = allocateIncrement;
			return this;
		}

		public CreateDBRequestBuilder setReadOnly(boolean readOnly) {
			isReadOnly = readOnly;
			return this;
		}

		/**
		 * Copies only the values the map request actually sets, so null ones leave the builder's
		 * property-derived values untouched. The temp file flag becomes the delete-after-close
		 * option. The argument must not be null, since it is dereferenced without a check.
		 */
		public CreateDBRequestBuilder setMapInitRequest(LargeScaleMapDBMapInitRequest<?, ?> mapInitRequest) {
			if(mapInitRequest.getFileName() != null) {
				setFileName(mapInitRequest.getFileName());
			}
			if(mapInitRequest.getFullFilePath() != null) {
				setFullFilePath(mapInitRequest.getFullFilePath());
			}
			if(mapInitRequest.getDirPath() != null) {
				setDirPath(mapInitRequest.getDirPath());
			}
			if(mapInitRequest.getUseTempFile() != null) {
				setFileDeleteAfterClose(mapInitRequest.getUseTempFile());
			}
			if(mapInitRequest.getReadOnly() != null) {
				setReadOnly(mapInitRequest.getReadOnly());
			}
			return this;
		}

		public CreateMapDBRequest build(){
			// A directory is chosen only when neither a directory nor a full path was given; a
			// file name alone does not count. The chosen path is stored back in the builder, so
			// building again reuses it.
			if(StringUtil.isEmpty(dirPath) && StringUtil.isEmpty(fullFilePath)) {
				dirPath = getUpdateDirPath();
			}
			return new CreateMapDBRequest(dirPath, fileName, fullFilePath, createDbRetries, closeOnJvmShutdown,
					fileMmapEnableIfSupported, fileDeleteAfterClose, fileChannelEnable, allocateIncrement, isReadOnly);
		}

		private String getUpdateDirPath() {
			String dirPath = null;
			// if disk space is low below threshold (10 GiB default), can be controlled using conf. prop, use an external storage
			if(!useExternalStorage && hasMinimalLocalDiskSpace){
				dirPath = MapDBUtil.getLocalStorageDirPath();
			}else{
				dirPath = MapDBUtil.getExtStorageDirPath();
			}
			return dirPath;
		}
	}

}
