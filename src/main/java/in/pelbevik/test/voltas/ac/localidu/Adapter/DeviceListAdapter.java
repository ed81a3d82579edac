/*
 * Binds Device objects to item_device rows. Each row's status line is derived from reachability,
 * power and communication method, and the row is tinted when the device's info is showing.
 * DeviceSettingsListAdapter extends this class and reuses its list, count and update handling,
 * which is why context and devicesList are protected.
 */
package in.pelbevik.test.voltas.ac.localidu.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.pelbevik.test.voltas.ac.localidu.Model.CommMethods;
import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Model.Toggle;
import in.pelbevik.test.voltas.ac.localidu.R;

import java.util.List;

/**
 * Home screen list of the user's ACs: name and state; the AC whose weather page is shown is
 * highlighted.
 */
public class DeviceListAdapter extends BaseAdapter {

    protected Context context;
    /**
     * Protected so that the subclass's getView reads the same list that updateAdapter replaces.
     */
    protected List<Device> devicesList;

    public DeviceListAdapter(Context context, List<Device> devicesList) {
        this.context = context;
        this.devicesList = devicesList;
    }

    /**
     * Shows the given list; the adapter keeps the list itself, so changes to its devices show on
     * the next notifyDataSetChanged.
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
    public Object getItem(int position) {
        return devicesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when the list is reordered or replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        }
        Device device = devicesList.get(position);

        TextView textViewDeviceName = (TextView) convertView.findViewById(R.id.textViewDeviceName);
        TextView textViewDeviceStatus = (TextView) convertView.findViewById(R.id.textViewDeviceStatus);

        textViewDeviceName.setText(device.getName());

        String status;
        // Reachability is checked before power, so an unreachable device shows Unreachable even if
        // its remote says ON. For example, reachable, ON and LOCAL gives "On - Local"; unreachable
        // over the cloud gives "Unreachable - Cloud".
        if (!device.isReachable()) {
            status = "Unreachable";
        } else if (device.getRemote().getPower() == Toggle.ON) {
            status = "On";
        } else {
            status = "Off";
        }
        // Any method other than LOCAL is labelled Cloud.
        status += (device.getCommMethods() == CommMethods.LOCAL) ? " - Local" : " - Cloud";
        textViewDeviceStatus.setText(status);

        // Both branches set a colour, so a recycled row never keeps another device's highlight.
        convertView.setBackgroundColor(device.isInfoVisible() ? Color.parseColor("#D6ECF7") : Color.TRANSPARENT);

        return convertView;
    }
}
