/*
 * Holds a user's profile fields, the key from login, and the user's devices in a map keyed by
 * system chip id. addDevice, getDevice and deleteDevice all use that key, so a device's chip id
 * decides which entry it fills.
 */
package in.pelbevik.test.voltas.ac.localidu.Model;

import java.util.HashMap;

/**
 * User Class; stored as JSON by UserPrefsHandler, with the user's devices keyed by chip id.
 */
public class User {

    /**
     * Token taken from the login response's key.token by LoginActivity.
     */
    private String user_key;
    private String name;
    private String email;
    private String mobile;
    private String address_line_1;
    private String address_line_2;
    private String city;
    private String state;
    private String country;
    private String pin;
    /**
     * Initialised here, so a newly constructed User starts with an empty device map.
     */
    private HashMap<String, Device> deviceHashMap = new HashMap<String, Device>();

    public String getUser_key() {
        return user_key;
    }

    public void setUser_key(String user_key) {
        this.user_key = user_key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress_line_1() {
        return address_line_1;
    }

    public void setAddress_line_1(String address_line_1) {
        this.address_line_1 = address_line_1;
    }

    public String getAddress_line_2() {
        return address_line_2;
    }

    public void setAddress_line_2(String address_line_2) {
        this.address_line_2 = address_line_2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    /**
     * Returns the live map, not a copy; changes made through it change this user.
     */
    public HashMap<String, Device> getDeviceHashMap() {
        return deviceHashMap;
    }

    /**
     * Returns null when no device has that chip id.
     */
    public Device getDevice(String system_chip_id) {
        return deviceHashMap.get(system_chip_id);
    }

    /**
     * Adds the device, or replaces the stored one with the same chip id.
     */
    public void addDevice(Device device) {
        deviceHashMap.put(device.getSystem_chip_id(), device);
    }

    /**
     * Removing a chip id that is not present does nothing.
     */
    public void deleteDevice(String system_chip_id) {
        deviceHashMap.remove(system_chip_id);
    }
}
