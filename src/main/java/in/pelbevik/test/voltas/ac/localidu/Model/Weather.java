package in.pelbevik.test.voltas.ac.localidu.Model;

import android.location.Location;

/**
 * Weather Class; the weather at a device's place, as the weather service reports it.
 */
public class Weather implements Cloneable {

    /**
     * The location is kept as latitude and longitude, null until set, so that Gson stores it
     * without the Android Location object.
     */
    private Double latitude;
    private Double longitude;
    private String city;
    /**
     * Zero until set, so unfetched weather shows as 0°c and 0% on the home page.
     */
    private float temperature;
    private float humidity;
    private float wind_speed;
    private long cityId;
    private String icon;
    private String description;

    /**
     * Returns a new Location built from the stored coordinates, or null when none is set.
     */
    public Location getLocation() {
        if (latitude == null || longitude == null) {
            return null;
        }
        // Each call builds a new Location, so changes to it do not reach this Weather.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public void setLocation(Location location) {
        // A null location clears both coordinates, so getLocation returns null again.
        if (location == null) {
            latitude = null;
            longitude = null;
        } else {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getHumidity() {
        return humidity;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public float getWind_speed() {
        return wind_speed;
    }

    public void setWind_speed(float wind_speed) {
        this.wind_speed = wind_speed;
    }

    public long getCityId() {
        return cityId;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Every field is a value or an immutable object, so the shallow copy is independent.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
