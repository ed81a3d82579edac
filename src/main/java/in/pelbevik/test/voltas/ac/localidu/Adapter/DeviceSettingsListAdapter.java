/*
 * Reuses DeviceListAdapter's list, count and update handling but draws item_device_settings rows.
 * Each row shows only the device name and a selected marker, driven by isDeviceSettingsSelected.
 */
package in.pelbevik.test.voltas.ac.localidu.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.R;

import java.util.List;

/**
 * Device settings list; the device chosen for settings or deletion (isDeviceSettingsSelected) is
 * marked.
 */
public class DeviceSettingsListAdapter extends DeviceListAdapter {

    public DeviceSettingsListAdapter(Context context, List<Device> deviceList) {
        super(context, deviceList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates its own layout; the parent's getView and its status line are not used.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device_settings, parent, false);
        }
        Device device = devicesList.get(position);

        TextView textViewDeviceName = (TextView) convertView.findViewById(R.id.textViewDeviceName);
        TextView textViewSelected = (TextView) convertView.findViewById(R.id.textViewSelected);

        textViewDeviceName.setText(device.getName());
        // The marker and the background are both set on every call, so a recycled row never keeps
        // a previous device's selection. INVISIBLE keeps the marker's space in the layout.
        textViewSelected.setVisibility(device.isDeviceSettingsSelected() ? View.VISIBLE : View.INVISIBLE);
        convertView.setBackgroundColor(device.isDeviceSettingsSelected() ? Color.parseColor("#D6ECF7") : Color.TRANSPARENT);

        return convertView;
    }
}
