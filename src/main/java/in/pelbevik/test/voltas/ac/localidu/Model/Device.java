/*
 * Holds what the app keeps about one air conditioner unit: identity and keys, firmware versions,
 * setup Wi-Fi credentials, the nested Remote and Weather objects, how it is reached, cloud and
 * reachability flags, energy figures and error codes. Most members are plain getters and setters
 * with no checks. The constructor gives non-null starting values to the nested objects and
 * collections. clone copies Remote and Weather, so a clone can change them without touching the
 * original.
 */
package in.pelbevik.test.voltas.ac.localidu.Model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Device Class
 */
public class Device implements Cloneable {

    private int deviceId;
    private String name;
    private String deviceKey;
    private String deviceToken;
    private int deviceKey_id;
    private int product_type;
    private String rom_version;
    private String latest_rom_version;
    private boolean isInfoVisible;
    private String deviceSerial;
    private String system_chip_id;
    private String softAPSSID;
    private String softAPPassword;
    private String wifiSSID;
    private String wifiPassword;
    private Remote remote;
    private Weather weather;
    private int productId;
    /**
     * Devices start with LOCAL communication until setCommMethods changes it.
     */
    private CommMethods commMethods = CommMethods.LOCAL;
    private String localIpAddress;
    private boolean deviceSettingsSelected;
    private boolean deletFlag;
    private boolean isAC_StatusSubscribed;
    /**
     * Starts at 0 until setAuthorize_status is called; active_status likewise starts at 0.
     */
    private int authorize_status = 0;
    private Date cloudExpiryDate;
    /**
     * Cloud use is on by default, while isReachable starts false.
     */
    private boolean isCloudEnabled = true;
    private boolean isReachable = false;
    private int active_status = 0;
    private float monthlyLimit = 0;
    /**
     * Defaults to 5 until setUnitRate changes it; monthlyLimit starts at 0.
     */
    private float unitRate = 5f;
    private Date analyticsFetchDatetime;
    /**
     * Created with four slots in the constructor; setAnalyticsDataArray can replace it with an
     * array of any length.
     */
    private int[] analyticsDataArray;
    private int totalConsumtion;
    /**
     * Holds distinct error strings, kept that way by addError.
     */
    private List<String> errorList;

    public Device() {
        // Starts from a fixed default local IP address until setLocalIpAddress overrides it.
        localIpAddress = "192.168.4.1";
        // Remote and weather start non-null, which clone relies on when it clones them.
        remote = new Remote();
        weather = new Weather();
        // Stays null until setAnalyticsFetchDatetime is called.
        analyticsFetchDatetime = null;
        analyticsDataArray = new int[4];
        totalConsumtion = 0;
        errorList = new ArrayList<String>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getSoftAPSSID() {
        return softAPSSID;
    }

    public void setSoftAPSSID(String softAPSSID) {
        this.softAPSSID = softAPSSID;
    }

    public String getSoftAPPassword() {
        return softAPPassword;
    }

    public void setSoftAPPassword(String softAPPassword) {
        this.softAPPassword = softAPPassword;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public boolean isInfoVisible() {
        return isInfoVisible;
    }

    public void setIsInfoVisible(boolean isInfoVisible) {
        this.isInfoVisible = isInfoVisible;
    }

    public Remote getRemote() {
        return remote;
    }

    public void setRemote(Remote remote) {
        this.remote = remote;
    }

    public Weather getWeather() {
        return weather;
    }

    public void setWeather(Weather weather) {
        this.weather = weather;
    }

    public boolean isCloudEnabled() {
        return isCloudEnabled;
    }

    public void setIsCloudEnabled(boolean isCloudEnabled) {
        this.isCloudEnabled = isCloudEnabled;
    }

    public String getRom_version() {
        return rom_version;
    }

    public void setRom_version(String rom_version) {
        this.rom_version = rom_version;
    }

    public String getLatest_rom_version() {
        return latest_rom_version;
    }

    public void setLatest_rom_version(String latest_rom_version) {
        this.latest_rom_version = latest_rom_version;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public int getActive_status() {
        return active_status;
    }

    public void setActive_status(int active_status) {
        this.active_status = active_status;
    }

    public int getProduct_type() {
        return product_type;
    }

    public void setProduct_type(int product_type) {
        this.product_type = product_type;
    }

    public Date getCloudExpiryDate() {
        return cloudExpiryDate;
    }

    public void setCloudExpiryDate(Date cloudExpiryDate) {
        this.cloudExpiryDate = cloudExpiryDate;
    }

    public int getAuthorize_status() {
        return authorize_status;
    }

    public void setAuthorize_status(int authorize_status) {
        this.authorize_status = authorize_status;
    }

    public int getDeviceKey_id() {
        return deviceKey_id;
    }

    public void setDeviceKey_id(int deviceKey_id) {
        this.deviceKey_id = deviceKey_id;
    }

    public String getSystem_chip_id() {
        return system_chip_id;
    }

    public void setSystem_chip_id(String system_chip_id) {
        this.system_chip_id = system_chip_id;
    }

    public boolean isAC_StatusSubscribed() {
        return isAC_StatusSubscribed;
    }

    public void setIsAC_StatusSubscribed(boolean isAC_StatusSubscribed) {
        this.isAC_StatusSubscribed = isAC_StatusSubscribed;
    }

    public CommMethods getCommMethods() {
        return commMethods;
    }

    public void setCommMethods(CommMethods commMethods) {
        this.commMethods = commMethods;
    }

    public String getLocalIpAddress() {
        return localIpAddress;
    }

    public void setLocalIpAddress(String localIpAddress) {
        this.localIpAddress = localIpAddress;
    }

    public boolean isDeviceSettingsSelected() {
        return deviceSettingsSelected;
    }

    public void setDeviceSettingsSelected(boolean deviceSettingsSelected) {
        this.deviceSettingsSelected = deviceSettingsSelected;
    }

    public boolean isDeletFlag() {
        return deletFlag;
    }

    public void setDeletFlag(boolean deletFlag) {
        this.deletFlag = deletFlag;
    }

    public boolean isReachable() {
        return isReachable;
    }

    public void setIsReachable(boolean isReachable) {
        this.isReachable = isReachable;
    }

    public float getMonthlyLimit() {
        return monthlyLimit;
    }

    public void setMonthlyLimit(float monthlyLimit) {
        this.monthlyLimit = monthlyLimit;
    }

    public float getUnitRate() {
        return unitRate;
    }

    public void setUnitRate(float unitRate) {
        this.unitRate = unitRate;
    }

    public Date getAnalyticsFetchDatetime() {
        return analyticsFetchDatetime;
    }

    public void setAnalyticsFetchDatetime(Date analyticsFetchDatetime) {
        this.analyticsFetchDatetime = analyticsFetchDatetime;
    }

    /**
     * Returns the array itself, so writes by the caller change this device's data.
     */
    public int[] getAnalyticsDataArray() {
        return analyticsDataArray;
    }

    public void setAnalyticsDataArray(int[] analyticsDataArray) {
        this.analyticsDataArray = analyticsDataArray;
    }

    public int getTotalConsumtion() {
        return totalConsumtion;
    }

    public void setTotalConsumtion(int totalConsumtion) {
        this.totalConsumtion = totalConsumtion;
    }

    /**
     * Adds the error only when no equal string is already present; adding 'E1' twice leaves one
     * entry. The check scans the whole list.
     */
    public void addError(String error) {
        if(!errorList.contains(error))
            errorList.add(error);
    }

    /**
     * Empties the list in place, so any caller still holding the list from getErrorList sees it
     * empty too.
     */
    public void clearError() {
        errorList.clear();
    }

    /**
     * Returns the live list, so callers that add or remove entries change this device directly.
     */
    public List<String> getErrorList() {
        return errorList;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies each field as is, so references such as errorList, analyticsDataArray
        // and the Dates stay shared with the original.
        Device cloned = (Device) super.clone();
        // Remote and weather are replaced by their own clones, so edits to them stay separate. If
        // either is null, this throws NullPointerException.
        cloned.setRemote((Remote) cloned.getRemote().clone());
        cloned.setWeather((Weather) cloned.getWeather().clone());
        return cloned;
    }
}
