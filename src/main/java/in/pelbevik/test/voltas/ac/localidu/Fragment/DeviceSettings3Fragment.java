/*
 * Lists the devices marked as selected for device settings and, when the delete button is pressed,
 * removes the first of them. Removal factory-resets the device through the cloud RPC or its local
 * IP, may delete its cloud key after a delay, and drops it from the saved preferences before
 * switching to the home screen. The key-delete reply comes back as a broadcast under
 * DELETE_DEVICE_KEY to DeleteDeviceReceiver, which is registered only between onResume and
 * onPause. The field device is shared by performDeleteDevice, the timer task and both receivers,
 * so a delete must have started before any of them read it.
 */
package in.pelbevik.test.voltas.ac.localidu.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;

import in.pelbevik.test.voltas.ac.localidu.Model.CommMethods;
import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Network.VolleyApplication;
import in.pelbevik.test.voltas.ac.localidu.OtherScreensActivity;
import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;
import in.pelbevik.test.voltas.ac.localidu.Util.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettings3Fragment extends Fragment
{
    private View rootView;
    private ListView listViewDevices;
    private Button buttonDelete;
    private ArrayAdapter<String> listAdapter;
    private List<Device> devicesList;
    private List<String> devicesName;
    /**
     * Intent action under which delete replies are delivered, and the filter action of
     * DeleteDeviceReceiver.
     */
    public static final String DELETE_DEVICE_KEY = "Iota.Service.Device.Delete.ReceiverKey";
    public static final String DELETE_DEVICE_URL = "http://iot.espressif.com/v1/key/?method=DELETE";
    private DeleteDeviceReceiver deleteDeviceReceiver;

    public static final String FACTORY_RESET_KEY = "Iota.Service.Device.FactoryReset.ReceiverKey";
    public static final String LOCAL_FACTORY_RESET_URL = "http://%s/config?command=factory"; //GET
    private FactoryResetReceiver factoryResetReceiver;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment; the timer
     * task uses it to move the request off the Timer thread.
     */
    private final Handler handler = new Handler();
    private Timer timer = null;
    private TimerTask timerTask;
    /**
     * The device being deleted; it stays null until the first delete click, and both receivers and
     * the timer task dereference it.
     */
    private Device device;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
         // Both receivers are built once and then registered and unregistered on each resume and
         // pause.
         deleteDeviceReceiver = new DeleteDeviceReceiver();
         factoryResetReceiver = new FactoryResetReceiver();
        // Clears the shared inParentFragment flag, as the FAQ and getting-started screens also do
        // when they show.
        StaticTempStorage.inParentFragment = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_device_settings_3, container, false);

        devicesList = new ArrayList<>();
        devicesName = new ArrayList<>();

        //Getting selected devices and their names
        for(Device d:UserPrefsHandler.getInstance().getUser().getDeviceHashMap().values())
        {
            // devicesList and devicesName are filled together, so they stay index-aligned: list
            // row i shows the name of devicesList.get(i).
            if(d.isDeviceSettingsSelected())
            {
                devicesList.add(d);
                devicesName.add(d.getName());
            }
        }

        //Setting list of selected devices
        listViewDevices = (ListView) rootView.findViewById(R.id.listViewDevices);
        // The adapter wraps devicesName itself, so the rows are exactly the names collected above.
        listAdapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1,devicesName);
        listViewDevices.setAdapter(listAdapter);

        buttonDelete = (Button) rootView.findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no selected devices the click does nothing and no loading dialog appears.
                if(devicesList.size()!=0)
                {
                    Utilities.showLoading(DeviceSettings3Fragment.this.getActivity(),true,"Deleting Devices. Please wait..");
                    performDeleteDevice();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Replies that arrive while the fragment is paused are not received, because both
        // receivers are unregistered in onPause.
        getActivity().registerReceiver(deleteDeviceReceiver, deleteDeviceReceiver.getIntentFilter());
        getActivity().registerReceiver(factoryResetReceiver, factoryResetReceiver.getIntentFilter());
    }

    @Override
    public void onPause()
    {
        // Hides any open loading dialog so it does not outlive this screen.
        Utilities.showLoading(getActivity(),false,null);
        getActivity().unregisterReceiver(deleteDeviceReceiver);
        getActivity().unregisterReceiver(factoryResetReceiver);
        super.onPause();
    }

    class DeleteDeviceReceiver extends BroadcastReceiver
    {
        public IntentFilter getIntentFilter()
        {
            return new IntentFilter(DELETE_DEVICE_KEY);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(DELETE_DEVICE_KEY.equals(intent.getAction()))
            {
                try
                {
                    // The reply JSON travels in the "return" string extra; unparseable text ends
                    // in the catch below with a toast.
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));

                    // Status 200 is a success only if the ids match, 500 resends the delete, 404
                    // means the key is already gone so the device is removed locally, and anything
                    // else shows a toast.
                    if(jsonObject.getInt("status")==200)
                    {
                        // Checks that the reply is for the device being deleted by matching both
                        // its device id and its key id.
                        if(device.getDeviceId() == jsonObject.getJSONObject("key").getInt("device_id") && device.getDeviceKey_id() == jsonObject.getJSONObject("key").getInt("id"))
                        {
                            if(UserPrefsHandler.getInstance().getDevice(device.getSystem_chip_id())!=null)
                                UserPrefsHandler.getInstance().deleteDevice(device.getSystem_chip_id());

                            redirectToHome();
                        }
                        else
                        {
                            Toast.makeText(getActivity(), "Operation failed due to network issue. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if(jsonObject.getInt("status")==500)
                    {
                        // Each 500 reply sends another identical request whose reply returns to
                        // this receiver, with no cap on repeats in this code.
                        VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.POST, DELETE_DEVICE_URL, device.getDeviceKey(), null, DELETE_DEVICE_KEY);
                    }
                    else if(jsonObject.getInt("status")==404)
                    {
                        UserPrefsHandler.getInstance().deleteDevice(device.getSystem_chip_id());
                        redirectToHome();
                    }
                    else
                    {
                        Toast.makeText(getActivity(), "Operation failed due to network issue. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Operation failed due to network issue. Please try again.", Toast.LENGTH_SHORT).show();
                }

                // The dialog is hidden after every handled reply, including after a 500 resend, so
                // the resend runs without it.
                Utilities.showLoading(getActivity(),false,null);
            }
        }
    }

    private void performDeleteDevice()
    {
        // Only the first selected device is handled per click.
        device = devicesList.get(0);

        // The delete flag is saved before any network call, so it persists even when the requests
        // fail.
        device.setDeletFlag(true);

        UserPrefsHandler.getInstance().updateDevice(device);

        // Cloud devices with cloud enabled wait for the receiver before local removal; local
        // devices with cloud enabled are removed at once while the key delete still fires 3
        // seconds later; all others get only a local reset and local removal.
        if(device.getCommMethods() == CommMethods.CLOUD && device.isCloudEnabled())
        {
            //factory reset device
            //delete the key after a short delay
            VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.GET, "http://iot.espressif.com/v1/device/rpc/?deliver_to_device=true&action=factory_reset", device.getDeviceKey(), null, null);
            startDeleteTimer();
        }
        else if (device.getCommMethods() == CommMethods.LOCAL && device.isCloudEnabled())
        {
            //factory reset device
            //delete the key after a short delay
            VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.GET, String.format(LOCAL_FACTORY_RESET_URL, device.getLocalIpAddress()), null, null,null);
            startDeleteTimer();

            // The null check avoids deleting a device that is no longer stored.
            if(UserPrefsHandler.getInstance().getDevice(device.getSystem_chip_id())!=null)
                UserPrefsHandler.getInstance().deleteDevice(device.getSystem_chip_id());

            redirectToHome();
        }
        else
        {
            //factory reset device
            VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.GET, String.format(LOCAL_FACTORY_RESET_URL, device.getLocalIpAddress()), null, null,null);

            //remove device locally
            UserPrefsHandler.getInstance().deleteDevice(device.getSystem_chip_id());

            redirectToHome();
        }
    }

    public void startDeleteTimer()
    {
        // Each call makes a new Timer, and so a new background thread, and replaces timerTask.
        timer = new Timer();
        initializeDeleteTimerTask();
        // Runs the task once, 3000 ms from now.
        timer.schedule(timerTask, 3000);
    }

    public void initializeDeleteTimerTask()
    {
        timerTask = new TimerTask()
        {
            public void run()
            {
                //use a handler to send the delete request from the main thread
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        // Reads device when the post runs, so it uses whichever device the field
                        // holds at that moment.
                        VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.POST, DELETE_DEVICE_URL, device.getDeviceKey(), null, DELETE_DEVICE_KEY);
                    }
                });
                // Cancelling after the single run ends the Timer thread; the post has already been
                // queued.
                timer.cancel();
            }
        };
    }

    class FactoryResetReceiver extends BroadcastReceiver
    {

        public IntentFilter getIntentFilter()
        {
            return new IntentFilter(FACTORY_RESET_KEY);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(FACTORY_RESET_KEY.equals(intent.getAction()))
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));

                    // A reply carrying err_msg is turned into an exception so it takes the same
                    // toast path as a parse failure.
                    if(jsonObject.has("err_msg"))
                    {
                        throw new Exception("Network Error");
                    }

                    // Cloud replies carry status at the top level, while local replies nest it
                    // under "response".
                    if(device.getCommMethods() == CommMethods.CLOUD)
                    {
                        if(jsonObject.getInt("status")==200)
                        {
                            VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.POST, DELETE_DEVICE_URL, device.getDeviceKey(), null, DELETE_DEVICE_KEY);
                        }
                        else
                        {
                            Toast.makeText(getActivity(),"Operation failed due to network issue. Please try again.",Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        if(jsonObject.getJSONObject("response").getInt("status")==200)
                        {
                            VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.POST, DELETE_DEVICE_URL, device.getDeviceKey(), null, DELETE_DEVICE_KEY);
                        }
                        else
                        {
                            Toast.makeText(getActivity(), "Operation failed due to network issue. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(getActivity(),"Operation failed due to network issue. Please try again.",Toast.LENGTH_SHORT).show();
                }

                // The dialog is hidden whatever the outcome.
                Utilities.showLoading(getActivity(),false,null);
            }
        }
    }

    /**
     * Marks the device list as not yet refreshed and resets deviceInitCheckTimeout before
     * switching; the cast requires the host activity to be an OtherScreensActivity.
     */
    private void redirectToHome()
    {
        StaticTempStorage.deviceRefreshed = false;
        StaticTempStorage.deviceInitCheckTimeout = 20;

        ((OtherScreensActivity)getActivity()).switchToHomeFragment();
    }
}
