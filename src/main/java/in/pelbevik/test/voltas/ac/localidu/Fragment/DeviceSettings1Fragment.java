/*
 * Shows the user's stored devices as a single-selection list and opens a settings screen or a
 * delete screen for the chosen device. On creation it copies the devices from the user prefs
 * handler, marks the first as selected and the rest as not, and saves each one back. Tapping a row
 * moves the selection, saves every device again and refreshes the adapter. As a result, exactly
 * one device is selected after creation and after each tap whenever the list is not empty. The two
 * buttons replace the shared fragment container with a cached second or third settings fragment
 * and push the change onto the back stack.
 */
package in.pelbevik.test.voltas.ac.localidu.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import in.pelbevik.test.voltas.ac.localidu.Adapter.DeviceSettingsListAdapter;
import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment responsible for Device Settings Screen 1
 * <p>
 * Containing list of devices from which user to select
 */

public class DeviceSettings1Fragment extends Fragment implements View.OnClickListener {

    /**
     * Holds the objects taken from the user's device map; their selection flags are persisted
     * through updateDevice whenever they change.
     */
    private List<Device> deviceList;

    private View rootView;
    private Button buttonSettings, buttonDelete;
    private ListView listViewDevices;
    private DeviceSettingsListAdapter deviceSettingsListAdapter;

    /**
     * Created lazily on the first button press and reused afterwards, so pressing again shows the
     * same instance.
     */
    private DeviceSettings2Fragment deviceSettings2Fragment = null;
    private DeviceSettings3Fragment deviceSettings3Fragment = null;

    public DeviceSettings1Fragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceList = new ArrayList<>();
        int i = 0;
        // The map's iteration order decides which device starts selected; with no devices the list
        // stays empty and nothing is selected.
        for (Device d : UserPrefsHandler.getInstance().getUser().getDeviceHashMap().values()) {
            if (i == 0) {
                d.setDeviceSettingsSelected(true);
            } else {
                d.setDeviceSettingsSelected(false);
            }
            // Saves every device so the stored flags match the list, clearing any selection left
            // from an earlier visit.
            UserPrefsHandler.getInstance().updateDevice(d);
            deviceList.add(d);
            i++;
        }

        // Clears the shared flag that CustomerCareFragment sets to true.
        StaticTempStorage.inParentFragment = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_device_settings_1, container, false);

        buttonDelete = (Button) rootView.findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(this);

        buttonSettings = (Button) rootView.findViewById(R.id.buttonSettings);
        buttonSettings.setOnClickListener(this);

        listViewDevices = (ListView) rootView.findViewById(R.id.listViewDevices);
        deviceSettingsListAdapter = new DeviceSettingsListAdapter(getActivity(), deviceList);
        listViewDevices.setAdapter(deviceSettingsListAdapter);
        listViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View rowView, int position, long id) {
                // Walks the whole list rather than only the tapped row so the previously selected
                // device is cleared; tapping position 2 in a three-item list leaves only index 2
                // selected.
                for (int i = 0; i < deviceList.size(); i++) {
                    if (i == position) {
                        deviceList.get(i).setDeviceSettingsSelected(true);
                    } else {
                        deviceList.get(i).setDeviceSettingsSelected(false);
                    }

                    UserPrefsHandler.getInstance().updateDevice(deviceList.get(i));
                }

                // Passes the updated flags to the adapter so the rows reflect the new selection.
                deviceSettingsListAdapter.updateAdapter(deviceList);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Both buttons are ignored when there are no devices, so the next screens open only when
        // one device is selected.
        if (deviceList.size() != 0) {
            switch (view.getId()) {
                case R.id.buttonSettings:
                    if (deviceSettings2Fragment == null) {
                        deviceSettings2Fragment = new DeviceSettings2Fragment();
                    }
                    // The replace swaps this fragment out of fragment_screens, and the back stack
                    // entry lets Back return to the device list.
                    getFragmentManager().beginTransaction().replace(R.id.fragment_screens, deviceSettings2Fragment).addToBackStack("DeviceSettings2").commit();
                    break;
                case R.id.buttonDelete:
                    if (deviceSettings3Fragment == null) {
                        deviceSettings3Fragment = new DeviceSettings3Fragment();
                    }
                    getFragmentManager().beginTransaction().replace(R.id.fragment_screens, deviceSettings3Fragment).addToBackStack("DeviceSettings3").commit();
                    break;
            }
        }
    }
}
