/*
 * Binds a list of DeviceError objects to rows of item_device_error. Each row shows the device
 * name, the error code prefixed with "Error Code: ", the description and the suggested action. The
 * list is held by reference, and row ids are simply positions.
 */
package in.pelbevik.test.voltas.ac.localidu.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.pelbevik.test.voltas.ac.localidu.Model.DeviceError;
import in.pelbevik.test.voltas.ac.localidu.R;

import java.util.List;

/**
 * Error list: one row per error of a device, with its description and the suggested action.
 */
public class DeviceErrorListAdapter extends BaseAdapter {

    private Context context;
    private List<DeviceError> deviceErrorList;

    /**
     * The list is kept as given and not copied, so its size at each getCount call decides the row
     * count.
     */
    public DeviceErrorListAdapter(Context context, List<DeviceError> deviceErrorList) {
        this.context = context;
        this.deviceErrorList = deviceErrorList;
    }

    @Override
    public int getCount() {
        return deviceErrorList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceErrorList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list offers one. All four texts are rewritten below,
        // so no value from an earlier error remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device_error, parent, false);
        }
        DeviceError deviceError = deviceErrorList.get(position);

        ((TextView) convertView.findViewById(R.id.textViewErrorDeviceName)).setText(deviceError.getDeviceName());
        ((TextView) convertView.findViewById(R.id.textViewErrorCode)).setText("Error Code: " + deviceError.getErrorCode());
        ((TextView) convertView.findViewById(R.id.textViewErrorDesc)).setText(deviceError.getErrorDesc());
        ((TextView) convertView.findViewById(R.id.textViewSuggestedAction)).setText(deviceError.getSuggestedAction());

        return convertView;
    }
}
