// A stand-in for the weather service (http://weather.acservice.example/api/weather/weather), written for this
// app's tests and start command: a small table of cities; ?cityid=N answers that city, ?lat=..&lon=.. the
// nearest one, with the fields the app reads.
package standins;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static standins.StandIns.json;

public class Weather {
    public static class City {
        public long id;
        public String name, icon, description;
        public double lat, lon, temperature, humidity, windSpeed;

        public City(long id, String name, double lat, double lon, double temperature, double humidity, double windSpeed,
                    String icon, String description) {
            this.id = id;
            this.name = name;
            this.lat = lat;
            this.lon = lon;
            this.temperature = temperature;
            this.humidity = humidity;
            this.windSpeed = windSpeed;
            this.icon = icon;
            this.description = description;
        }
    }

    public final List<City> cities = new ArrayList<>(List.of(
            new City(1, "Mumbai", 19.076, 72.878, 31, 74, 4.1, "02d", "few clouds"),
            new City(2, "Delhi", 28.614, 77.209, 36, 28, 3.2, "01d", "clear sky"),
            new City(3, "Bengaluru", 12.972, 77.595, 27, 60, 2.6, "03d", "scattered clouds"),
            new City(4, "Chennai", 13.083, 80.271, 33, 70, 5.0, "10d", "light rain")));

    public City city(long id) {
        for (City c : cities) if (c.id == id) return c;
        return null;
    }

    public City nearest(double lat, double lon) {
        City best = null;
        double bestDistance = Double.MAX_VALUE;
        for (City c : cities) {
            double dLat = c.lat - lat, dLon = (c.lon - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = c;
            }
        }
        return best;
    }

    JSONObject handle(StandIns.Request r) throws Exception {
        if (!r.path.equals("/api/weather/weather")) return null;
        City c = r.q("cityid") != null ? city(Long.parseLong(r.q("cityid")))
                : r.q("lat") != null ? nearest(Double.parseDouble(r.q("lat")), Double.parseDouble(r.q("lon"))) : null;
        if (c == null) return null;
        return json("cityid", c.id, "cityname", c.name, "temperature", c.temperature, "humidity", c.humidity,
                "windspeed", c.windSpeed, "weathergroupicon", c.icon, "weatherdescription", c.description);
    }
}
