/*
 * Builds a list of device error codes from every stored device and shows it, or a "no error found"
 * text when there are none. Each error code becomes its own row tagged with its device's name, and
 * the rows are collected once when the view is created.
 */
package in.pelbevik.test.voltas.ac.localidu.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import in.pelbevik.test.voltas.ac.localidu.Adapter.DeviceErrorListAdapter;
import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Model.DeviceError;
import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;

import java.util.ArrayList;
import java.util.List;

public class ErrorFragment extends Fragment
{
    private View rootView;

    private ListView listViewErrors;

    private List<DeviceError> deviceErrorList;
    private DeviceErrorListAdapter deviceErrorListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_error, container, false);

        listViewErrors = (ListView) rootView.findViewById(R.id.listViewErrors);

        deviceErrorList = new ArrayList<>();
        List<Device> devices = UserPrefsHandler.getInstance().getDevicesList();
        // Flattens devices and their codes into one row per code: two devices with 2 and 1 codes
        // give 3 rows, and a device with no codes adds none.
        for(int i=0;i<devices.size();i++)
        {
            List<String> errorList = devices.get(i).getErrorList();
            for(int j=0;j<errorList.size();j++)
            {
                DeviceError deviceError = new DeviceError(devices.get(i).getName());
                deviceError.setErrorCode(errorList.get(j));
                deviceErrorList.add(deviceError);
            }
        }

        // The adapter gets the already-filled list, so the notify call only asks the ListView to
        // redraw.
        deviceErrorListAdapter = new DeviceErrorListAdapter(getActivity(),deviceErrorList);
        listViewErrors.setAdapter(deviceErrorListAdapter);
        deviceErrorListAdapter.notifyDataSetChanged();

        // The empty-state text is shown only when no device has any error code, and hidden
        // otherwise.
        if(deviceErrorList.size()==0)
        {
            ((TextView)rootView.findViewById(R.id.textViewNoErrorFound)).setVisibility(View.VISIBLE);
        }
        else
        {
            ((TextView)rootView.findViewById(R.id.textViewNoErrorFound)).setVisibility(View.GONE);
        }

        return rootView;
    }
}
