/*
 * Builds one ViewPager page per device from that device's Weather: icon, city, temperature and
 * humidity. instantiateItem inflates a page, adds it to the container and returns the view itself
 * as the page key. destroyItem removes it again.
 */
package in.pelbevik.test.voltas.ac.localidu.Adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Model.Weather;
import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.Util.Utilities;

import java.util.List;

/**
 * Home screen pages, one per AC, each showing the weather at the AC's place.
 */
public class HomeInfoViewPagerAdapter extends PagerAdapter {

    private Context context;
    private List<Device> devicesList;

    public HomeInfoViewPagerAdapter(Context context, List<Device> devicesList) {
        this.context = context;
        this.devicesList = devicesList;
    }

    /**
     * Replacing the list and notifying rebuilds every page, because getItemPosition reports every
     * old page as gone.
     */
    public void updateAdapter(List<Device> devicesList) {
        this.devicesList = devicesList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devicesList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key, so an identity check is enough.
        return view == object;
    }

    /**
     * Pages are rebuilt on every notifyDataSetChanged so they show the latest weather.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.item_home_info, container, false);
        // Each device must have a Weather; the page reads it only when the page is created.
        Weather weather = devicesList.get(position).getWeather();

        ImageView imageViewWeatherIcon = (ImageView) page.findViewById(R.id.imageViewWeatherIcon);
        TextView textViewCity = (TextView) page.findViewById(R.id.textViewCity);
        TextView textViewTemperature = (TextView) page.findViewById(R.id.textViewTemperature);
        TextView textViewHumidity = (TextView) page.findViewById(R.id.textViewHumidity);

        // Utilities turns the stored icon code into a drawable resource id.
        imageViewWeatherIcon.setImageResource(Utilities.getWeatherImageIcon(weather.getIcon()));
        textViewCity.setText(weather.getCity());
        // Casting to int truncates rather than rounds: a temperature of 29.8 shows as 29°c, and a
        // humidity of 64.5 shows as 64%.
        textViewTemperature.setText(String.format("%d\u00B0c", (int) weather.getTemperature()));
        textViewHumidity.setText(String.format("%d%s", (int) weather.getHumidity(), "%"));

        // The page must be in the container before it is returned as the key.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
