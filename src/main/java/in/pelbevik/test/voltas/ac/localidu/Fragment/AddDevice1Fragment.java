/*
 * Collects what adding an AC needs: an AC name, a hotspot password, and one nearby Wi-Fi network
 * whose SSID starts with VSAC. While the fragment is resumed, a scan receiver refills the spinner
 * from WifiManager scan results, starting with the cached results and then a fresh scan. On Next,
 * the validated values, the chip id cut from the SSID, and a Weather holding the last known
 * location (only if none is stored yet) go into StaticTempStorage. AddDevice3Fragment then
 * replaces this fragment on the back stack, created with no arguments, so the values travel
 * through those static fields.
 */
package in.pelbevik.test.voltas.ac.localidu.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import in.pelbevik.test.voltas.ac.localidu.Model.Weather;
import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;

import io.nlopez.smartlocation.SmartLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * First step of Add AC: the AC's name, its hotspot (VSAC + chip id) and the new hotspot password.
 */
public class AddDevice1Fragment extends Fragment {

    /**
     * Prefix that marks an AC hotspot; the rest of the SSID is taken as the chip id.
     */
    private static final String SOFTAP_SSID_PREFIX = "VSAC";

    private View rootView;
    private EditText editTextDeviceName, editTextHotspotPassword;
    private Spinner spinnerSoftAPSSID;
    private Button buttonNext;

    /**
     * Backing list of softAPDataAdapter; it is cleared and refilled in place, so the adapter keeps
     * the same list object.
     */
    private List<String> softAPList;
    private ArrayAdapter<String> softAPDataAdapter;

    private WifiManager wifiManager;
    private WifiScanReceiver wifiScanReceiver;

    public AddDevice1Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wifiScanReceiver = new WifiScanReceiver();
        // Obtained in onCreate because it needs the activity; onResume and every refresh use it.
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_device_1, container, false);

        editTextDeviceName = (EditText) rootView.findViewById(R.id.editTextDeviceName);
        editTextHotspotPassword = (EditText) rootView.findViewById(R.id.editTextHotspotPassword);

        spinnerSoftAPSSID = (Spinner) rootView.findViewById(R.id.spinnerSoftAPSSID);
        softAPList = new ArrayList<String>();
        softAPDataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, softAPList);
        softAPDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSoftAPSSID.setAdapter(softAPDataAdapter);

        buttonNext = (Button) rootView.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateDetails()) {
                    showAddDevice3();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the scan starts, so the scan's result broadcast is not missed; it is
        // unregistered in onPause.
        getActivity().registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Shows cached results at once; the new scan's broadcast refreshes the list again later.
        refreshSoftAPList();
        wifiManager.startScan();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(wifiScanReceiver);
        super.onPause();
    }

    /**
     * Rebuilds the list from the latest scan, keeping only SSIDs with the VSAC prefix, each listed
     * once even if several access points share it. For example, results VSAC1A2B, HomeNet and
     * VSAC1A2B give a single entry, VSAC1A2B.
     */
    private void refreshSoftAPList() {
        softAPList.clear();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        // getScanResults can return null; in that case the list stays empty.
        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                if (scanResult.SSID != null && scanResult.SSID.startsWith(SOFTAP_SSID_PREFIX) && !softAPList.contains(scanResult.SSID)) {
                    softAPList.add(scanResult.SSID);
                }
            }
        }
        softAPDataAdapter.notifyDataSetChanged();
    }

    private boolean validateDetails() {
        boolean rc = true;
        String name = editTextDeviceName.getText().toString().trim();
        String password = editTextHotspotPassword.getText().toString();

        editTextDeviceName.setError(null);
        editTextHotspotPassword.setError(null);

        if (name.length() == 0) {
            editTextDeviceName.setError("Enter AC Name");
            rc = false;
        }

        // Inclusive bounds in characters: lengths 8 and 16 pass, while 7 and 17 fail.
        if (password.length() < 8 || password.length() > 16) {
            editTextHotspotPassword.setError("Length should be between 8-16 characters");
            rc = false;
        }

        // An empty spinner has no selected item, so this check also catches the case where no
        // hotspot was found.
        if (spinnerSoftAPSSID.getSelectedItem() == null) {
            Toast.makeText(getActivity(), "No Smart AC hotspot (VSAC..) found. Switch on the AC and try again.", Toast.LENGTH_SHORT).show();
            rc = false;
        }

        return rc;
    }

    private void showAddDevice3() {
        String softAPSSID = (String) spinnerSoftAPSSID.getSelectedItem();
        StaticTempStorage.newDeviceName = editTextDeviceName.getText().toString().trim();
        StaticTempStorage.newDeviceSoftAPSSID = softAPSSID;
        // Example: SSID VSAC1A2B gives chip id 1A2B.
        StaticTempStorage.newDeviceChipID = softAPSSID.substring(SOFTAP_SSID_PREFIX.length());
        StaticTempStorage.newDeviceSoftAPPassword = editTextHotspotPassword.getText().toString();

        // Runs only when no weather is stored yet; an existing one is kept. The new Weather has no
        // location when the last known location is null or when location access throws
        // SecurityException.
        if (StaticTempStorage.currentLocationWeatherDetails == null) {
            Weather weather = new Weather();
            try {
                Location location = SmartLocation.with(getActivity()).location().getLastLocation();
                if (location != null) {
                    weather.setLocation(location);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            StaticTempStorage.currentLocationWeatherDetails = weather;
        }

        // Cleared before the next step begins.
        StaticTempStorage.isDeviceAdded = false;
        // addToBackStack lets Back return to this step.
        getFragmentManager().beginTransaction().replace(R.id.fragment_screens, new AddDevice3Fragment())
                .addToBackStack("AddDevice3").commit();
    }

    /**
     * Reacts only to scan-result broadcasts, refreshing the spinner each time.
     */
    class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                refreshSoftAPList();
            }
        }
    }
}
