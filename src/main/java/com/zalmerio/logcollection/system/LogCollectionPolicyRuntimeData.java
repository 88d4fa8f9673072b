/*
 * Holds runtime storage state for one log collection policy, identified by the id and name given
 * to its constructor. The storage volume, check and alert fields start at -1 and storageStatus
 * starts at 0, and each keeps that value until its setter is called. The class only stores values:
 * it derives, validates or synchronizes nothing, so callers keep the values consistent and guard
 * shared instances themselves.
 */
package com.zalmerio.logcollection.system;

public class LogCollectionPolicyRuntimeData {
    
    protected String logCollectionPolicyId;

    protected String logCollectionPolicyName;

    /**
     * Keeps -1 until a caller sets it; nothing in this class compares it with
     * currentStorageVolume.
     */
    protected long maxStorageVolume = -1;

    protected long currentStorageVolume = -1;

    protected long lastStorageVolumeCheck = -1;

    protected long lastStorageVolumeAlert = -1;
    
    protected long lastCollectionStopAlert = -1;
    
    /**
     * Starts at 0; this class gives no meaning to any of its values and accepts any int.
     */
    protected int storageStatus = 0;

    /**
     * Sets only the id and name; every other field keeps its initial value until its setter is
     * called.
     */
    public LogCollectionPolicyRuntimeData(String logCollectionPolicyId, String logCollectionPolicyName) {
        this.logCollectionPolicyId = logCollectionPolicyId;
        this.logCollectionPolicyName = logCollectionPolicyName;
    }
    /**
     * @return String
     */
    public String getLogCollectionPolicyId() {
        return logCollectionPolicyId;
    }

    /**
     * @param logCollectionPolicyId
     *        String
     */
    public void setLogCollectionPolicyId(String logCollectionPolicyId) {
        // Replaces the id given to the constructor without any check, so null is accepted.
        this.logCollectionPolicyId = logCollectionPolicyId;
    }
    
    /**
     * @return String
     */
    public String getLogCollectionPolicyName() {
        return logCollectionPolicyName;
    }

    /**
     * @param logCollectionPolicyName
     *        String
     */
    public void setLogCollectionPolicyName(String logCollectionPolicyName) {
        this.logCollectionPolicyName = logCollectionPolicyName;
    }

    /**
     * @return long
     */
    public long getMaxStorageVolume() {
        return maxStorageVolume;
    }

    /**
     * @param maxStorageVolume
     *        long
     */
    public void setMaxStorageVolume(long maxStorageVolume) {
        this.maxStorageVolume = maxStorageVolume;
    }

    /**
     * @return long
     */
    public long getCurrentStorageVolume() {
        return currentStorageVolume;
    }

    /**
     * @param currentStorageVolume
     *        long
     */
    public void setCurrentStorageVolume(long currentStorageVolume) {
        this.currentStorageVolume = currentStorageVolume;
    }

    /**
     * @return long
     */
    public long getLastStorageVolumeCheck() {
        return lastStorageVolumeCheck;
    }

    /**
     * @param lastStorageVolumeCheck
     *        long
     */
    public void setLastStorageVolumeCheck(long lastStorageVolumeCheck) {
        this.lastStorageVolumeCheck = lastStorageVolumeCheck;
    }

    /**
     * @return long
     */
    public long getLastStorageVolumeAlert() {
        return lastStorageVolumeAlert;
    }

    /**
     * @param lastStorageVolumeAlert
     *        long
     */
    public void setLastStorageVolumeAlert(long lastStorageVolumeAlert) {
        this.lastStorageVolumeAlert = lastStorageVolumeAlert;
    }
    
    /**
     * @return long
     */
    public long getLastCollectionStopAlert() {
        return lastCollectionStopAlert;
    }
    /**
     * @param lastCollectionStopAlert
     *        long
     */
    public void setLastCollectionStopAlert(long lastCollectionStopAlert) {
        this.lastCollectionStopAlert = lastCollectionStopAlert;
    }
    
    
    /**
     * @return int
     */
    public int getStorageStatus() {
        return storageStatus;
    }

    /**
     * @param storageStatus
     *        int
     */
    public void setStorageStatus(int storageStatus) {
        this.storageStatus = storageStatus;
    }

}
