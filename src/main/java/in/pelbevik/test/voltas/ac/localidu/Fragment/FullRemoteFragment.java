/*
 * Drives the full control screen for one air conditioner, identified by a chip id passed in the
 * fragment arguments. Clicks edit the Remote state of a device obtained through clone() from
 * UserPrefsHandler. They then redraw the icons through updateImageView, updateControlLogic and
 * updateStatusIcons, and hand the state to RemoteDataAPICall for delivery. Five broadcast
 * receivers, registered in onResume and removed in onPause, handle the replies: acknowledgements,
 * sensor readings, smart-sense results, local search results and pushed status updates. The
 * acknowledgement and sensor receivers retry once, switching between local and cloud transport or
 * running a local search; otherwise they restore the stored device and mark it unreachable.
 * retrySendingCode, isRequestingSensorStatus and powerStateChanged carry state from a request to
 * the receiver that handles its reply.
 */
package in.pelbevik.test.voltas.ac.localidu.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import in.pelbevik.test.voltas.ac.localidu.Model.CommMethods;
import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Model.FanSpeeds;
import in.pelbevik.test.voltas.ac.localidu.Model.Modes;
import in.pelbevik.test.voltas.ac.localidu.Model.Remote;
import in.pelbevik.test.voltas.ac.localidu.Model.Swing;
import in.pelbevik.test.voltas.ac.localidu.Model.Toggle;
import in.pelbevik.test.voltas.ac.localidu.Network.LocalDeviceSearch;
import in.pelbevik.test.voltas.ac.localidu.Network.RemoteDataAPICall;
import in.pelbevik.test.voltas.ac.localidu.Network.VolleyApplication;
import in.pelbevik.test.voltas.ac.localidu.OtherScreensActivity;
import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;
import in.pelbevik.test.voltas.ac.localidu.Util.ByteCode;
import in.pelbevik.test.voltas.ac.localidu.Util.Utilities;
import in.pelbevik.test.voltas.ac.localidu.View.KnobView;
import in.pelbevik.test.voltas.ac.localidu.View.OnTickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FullRemoteFragment extends Fragment implements View.OnClickListener{

    /**
     * Broadcast action shared by getSensorStatusData, which passes it as the reply action of its
     * requests, and SensorStatusReceiver, which filters on it; both sides must use this same
     * string.
     */
    private final String SENSOR_STATUS_RECEIVER_KEY = "Iota.Iot.Cloud.Service.AC.Sensor.StatusReceiver";
    private RemoteACKReceiver remoteACKReceiver;
    private LocalSearchReceiver localSearchReceiver;
    private SensorStatusReceiver sensorStatusReceiver;
    private SmartSenseACKReceiver smartSenseACKReceiver;
    private RealtimeUpdateReceiver realtimeUpdateReceiver;
    private View rootView;
    /**
     * Chip id from the arguments; used to reload the stored device whenever local edits are
     * discarded.
     */
    private String chipid;
    /**
     * Working device returned by clone() on the stored record; the receivers write it back through
     * UserPrefsHandler.updateDevice only after a successful reply.
     */
    private Device selectedDevice;
    /**
     * Remote state of selectedDevice that clicks edit; each reload of selectedDevice must be
     * followed by re-reading this field, or clicks keep editing the old object.
     */
    private Remote currentRemote = null;
    private ImageView imageViewPower;
    private ImageView imageViewSmartSense;
    private ImageView imageViewESaver;
    private ImageView imageViewIonizer;
    private ImageView imageViewFeeling;
    private ImageView imageViewTurbo;
    private ImageView imageViewLamp;
    private ImageView imageViewSleep;
    private ImageView imageViewOn;
    private ImageView imageViewOff;
    private ImageView imageViewRightArrow;
    private ImageView imageViewLeftArrow;
    private KnobView knobViewRotary;
    private ImageView imageViewWeather;
    private TextView textViewLocation;
    private TextView textViewHumidity;
    private TextView textViewTemperature;
    private ImageView imageViewStatusMode;
    private ImageView imageViewStatusFan;
    private ImageView imageViewStatusSwing;
    private ImageView imageViewStatusTimer;
    private TextView textViewRotaryText;
    private QuickRemoteFragment quickRemoteFragment;
    /**
     * Set by a power click and consumed by the next successful acknowledgement, which then clears
     * any timers and resets this flag.
     */
    private boolean powerStateChanged = false;
    /**
     * Counts fallback attempts for the current request: 0 allows one retry through a local search
     * or a switch to cloud, and any higher value makes the next failure final.
     */
    private int retrySendingCode = 0;
    /**
     * Tells LocalSearchReceiver which request to repeat once the device is found: true repeats the
     * sensor reading, false resends the remote state.
     */
    private boolean isRequestingSensorStatus = false;
    /**
     * Hours chosen on the rotary knob, kept between 0 and 24 by the tick listener; updateImageView
     * overwrites it with the hours left on an active timer.
     */
    private int timerHr = 0;






    /**
     * Puts the chip id in the argument bundle, which Android keeps when it recreates the fragment,
     * so onCreate can read it back under the same key.
     */
    public static FullRemoteFragment newInstance(String chipid){
        FullRemoteFragment fullRemoteFragment = new FullRemoteFragment();
        Bundle args = new Bundle();
        args.putString("SELECTED_DEVICE_CHIP_ID_KEY",chipid);
        fullRemoteFragment.setArguments(args);
        return fullRemoteFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remoteACKReceiver = new RemoteACKReceiver();
        localSearchReceiver = new LocalSearchReceiver();
        sensorStatusReceiver = new SensorStatusReceiver();
        smartSenseACKReceiver = new SmartSenseACKReceiver();
        realtimeUpdateReceiver = new RealtimeUpdateReceiver();

        if (getArguments() !=null){
            this.chipid = getArguments().getString("SELECTED_DEVICE_CHIP_ID_KEY");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_full_remote,container,false);
        /* Initialize */
        initializeViews();
        updateStatusIcons();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((OtherScreensActivity)getActivity()).showActionbarShowTitle(selectedDevice.getName());
        getActivity().registerReceiver(remoteACKReceiver, remoteACKReceiver.getIntentFilter());
        getActivity().registerReceiver(localSearchReceiver, localSearchReceiver.getIntentFilter());
        getActivity().registerReceiver(sensorStatusReceiver, sensorStatusReceiver.getIntentFilter());
        getActivity().registerReceiver(smartSenseACKReceiver, smartSenseACKReceiver.getIntentFilter());
        getActivity().registerReceiver(realtimeUpdateReceiver,realtimeUpdateReceiver.getIntentFilter());
        StaticTempStorage.selectedRemoteFragment = 2;
    }
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(remoteACKReceiver);
        getActivity().unregisterReceiver(localSearchReceiver);
        getActivity().unregisterReceiver(sensorStatusReceiver);
        getActivity().unregisterReceiver(smartSenseACKReceiver);
        getActivity().unregisterReceiver(realtimeUpdateReceiver);
        StaticTempStorage.selectedRemoteFragment = 0;
    }


    @Override
    public void onClick(View v) {
        if(!StaticTempStorage.isSendingRemoteCode){
            if ((v.getId() != R.id.imageViewRightArrow) && (v.getId() != R.id.imageViewLeftArrow)){
                if ((currentRemote.getPower()==Toggle.OFF) && (v.getId() != R.id.imageViewPower) && (v.getId() != R.id.imageViewOn)){
                    Toast.makeText(getActivity(),"AC is switched off",Toast.LENGTH_SHORT).show();
                }else{
                    // The pending RemoteDataAPICall timer is stopped before any edit, and
                    // sendDataToDevice starts it again with the edited state.
                    RemoteDataAPICall.getInstance().stopTimer();
                    switch (v.getId()){
                        // Turning power off also clears turbo and sleep. In either direction
                        // powerStateChanged is set and the timers are reset, so the
                        // acknowledgement handler clears timers once more after the device
                        // confirms.
                        case R.id.imageViewPower :
                            if (currentRemote.getPower()==Toggle.ON){
                                currentRemote.setPower(Toggle.OFF);
                                currentRemote.setTurbo(Toggle.OFF);
                                currentRemote.setSleep(Toggle.OFF);
                            }
                            else{
                                currentRemote.setPower(Toggle.ON);
                            }
                            powerStateChanged = true;
                            resetTimers();
                            break;
                        case R.id.imageViewLamp :
                            if (currentRemote.getLight()==Toggle.ON){
                                currentRemote.setLight(Toggle.OFF);
                            }else{
                                currentRemote.setLight(Toggle.ON);
                            }
                            break;
                        case R.id.imageViewOn :
                            // On-timer: with no timer set and timerHr in 1..24, the due time is
                            // now plus timerHr hours, for example timerHr 3 at 10:15 gives 13:15.
                            // A timerHr of 0 clears the timer and returns without sending. A click
                            // while a timer is already set clears it and sends the change.
                            if (currentRemote.getTimerOnSet() == Toggle.OFF){
                                Log.d(getClass().getName(), "Timer On Hr: " + timerHr);
                                if (timerHr >0 && timerHr <=24){
                                    Calendar timerCalendar = Calendar.getInstance();
                                    timerCalendar.add(Calendar.HOUR,timerHr);
                                    currentRemote.setDatetimeOn(timerCalendar.getTime());
                                    currentRemote.setTimerOnSet(Toggle.ON);
                                    Log.d(getClass().getName(), "Timer On Time: " + currentRemote.getDatetimeOn());
                                }else{
                                    Calendar timerCalendar = Calendar.getInstance();
                                    // Clearing parks the due time at today's 00:59 through HOUR 0,
                                    // AM and MINUTE 59; updateImageView reads the time only while
                                    // the flag is ON, so the parked value is never shown.
                                    timerCalendar.set(Calendar.HOUR,0);
                                    timerCalendar.set(Calendar.AM_PM,Calendar.AM);
                                    timerCalendar.set(Calendar.MINUTE,59);
                                    currentRemote.setDatetimeOn(timerCalendar.getTime());
                                    currentRemote.setTimerOnSet(Toggle.OFF);
                                    return;
                                }
                            }else{
                                Calendar timerCalendar = Calendar.getInstance();
                                timerCalendar.set(Calendar.HOUR,0);
                                timerCalendar.set(Calendar.AM_PM,Calendar.AM);
                                timerCalendar.set(Calendar.MINUTE,59);
                                currentRemote.setDatetimeOn(timerCalendar.getTime());
                                currentRemote.setTimerOnSet(Toggle.OFF);
                            }
                            break;
                        case R.id.imageViewOff :

                            // Off-timer follows the same rules as the on-timer case above, using
                            // the off time and off flag.
                            if (currentRemote.getTimerOffSet() == Toggle.OFF){
                                Log.d(getClass().getName(), "Timer Off Hr: " + timerHr);
                                if(timerHr>0 && timerHr <=24){
                                    Calendar timerCalendar = Calendar.getInstance();
                                    timerCalendar.add(Calendar.HOUR,timerHr);
                                    currentRemote.setDatetimeOff(timerCalendar.getTime());
                                    currentRemote.setTimerOffSet(Toggle.ON);
                                    Log.d(getClass().getName(), "Timer Off Time: " + currentRemote.getDatetimeOff());
                                }else{
                                    Calendar timerCalendar = Calendar.getInstance();
                                    timerCalendar.set(Calendar.HOUR,0);
                                    timerCalendar.set(Calendar.AM_PM,Calendar.AM);
                                    timerCalendar.set(Calendar.MINUTE,59);
                                    currentRemote.setDatetimeOff(timerCalendar.getTime());
                                    currentRemote.setTimerOffSet(Toggle.OFF);
                                    return;
                                }
                            }else{
                                Calendar timerCalendar = Calendar.getInstance();
                                timerCalendar.set(Calendar.HOUR,0);
                                timerCalendar.set(Calendar.AM_PM,Calendar.AM);
                                timerCalendar.set(Calendar.MINUTE,59);
                                currentRemote.setDatetimeOff(timerCalendar.getTime());
                                currentRemote.setTimerOffSet(Toggle.OFF);
                            }
                            break;
                        case R.id.imageViewSleep :
                            // Turning sleep on also turns e-saver off, so after this click the two
                            // are never both on.
                            if (currentRemote.getSleep()==Toggle.ON){
                                currentRemote.setSleep(Toggle.OFF);
                            }else{
                                currentRemote.setE_saver(Toggle.OFF);
                                currentRemote.setSleep(Toggle.ON);
                            }
                            break;
                        case R.id.imageViewTurbo :
                            // Turning turbo on also turns e-saver off, mirroring the sleep case.
                            if (currentRemote.getTurbo()==Toggle.ON){
                                currentRemote.setTurbo(Toggle.OFF);
                            }else{
                                currentRemote.setE_saver(Toggle.OFF);
                                currentRemote.setTurbo(Toggle.ON);
                            }
                            break;
                        case R.id.imageViewFeeling :
                            // Shows the cached ambient temperature when it was refreshed within
                            // 3600 seconds; a reading from 50 minutes ago gives diff_in_sec 3000
                            // and no request. An older or missing reading starts a sensor request,
                            // and SensorStatusReceiver shows the result. Every branch returns, so
                            // nothing is sent to the AC.
                            if (currentRemote.getFeelingRefreshDatetime()!=null){
                                Date currentTime = new Date();
                                long currentTimeInMillis = currentTime.getTime();
                                long previousTimeInMillis = currentRemote.getFeelingRefreshDatetime().getTime();
                                long diff_in_sec = (currentTimeInMillis-previousTimeInMillis)/1000;

                                if (diff_in_sec<=3600){
                                    showAmbientTemperature(currentRemote.getFeeling());
                                    return;
                                }else{
                                    isRequestingSensorStatus = true;
                                    getSensorStatusData();
                                    return;
                                }
                            }else{
                                isRequestingSensorStatus = true;
                                getSensorStatusData();
                                return;
                            }

                        case R.id.imageViewESaver :
                            // Enabling e-saver clears turbo and sleep and forces medium fan and 24
                            // degrees, and the send after the switch delivers them together.
                            if (currentRemote.getE_saver() == Toggle.ON){
                                currentRemote.setE_saver(Toggle.OFF);
                            }else{
                                currentRemote.setTurbo(Toggle.OFF);
                                currentRemote.setSleep(Toggle.OFF);
                                currentRemote.setFanSpeeds(FanSpeeds.MED);
                                currentRemote.setTemperature(24);
                                currentRemote.setE_saver(Toggle.ON);
                            }
                            break;
                        case R.id.imageViewSmartSense :
                            // Smart sense needs cloud access. The flag is flipped before the reply
                            // so the icon changes at once, and SmartSenseACKReceiver flips it back
                            // if the command fails. The case returns after redrawing because the
                            // command travels through sendSmartSenseCommand rather than
                            // sendDataToDevice.
                            if (!selectedDevice.isCloudEnabled()){
                                Toast.makeText(getActivity(),"AC is not cloud enabled."
                                        ,Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (currentRemote.getSmart_mode() == Toggle.ON){
                                currentRemote.setSmart_mode(Toggle.OFF);
                                OtherScreensActivity.getInstance().setContentLoadingBar(true);
                                sendSmartSenseCommand(false);
                            }else{
                                currentRemote.setSmart_mode(Toggle.ON);
                                OtherScreensActivity.getInstance().setContentLoadingBar(true);
                                sendSmartSenseCommand(true);
                            }
                            updateImageView();
                            updateControlLogic();
                            return;
                    }
                    // The redraw runs before sending so the icons show the requested state.
                    // updateControlLogic runs after updateImageView, so its disabled images win in
                    // non-cool modes. It can also clear turbo, e-saver or sleep before the state
                    // is sent.
                    updateImageView();
                    updateControlLogic();
                    sendDataToDevice();
                }
            }else{
                // Arrows pop this screen and push QuickRemoteFragment for the same chip id under
                // the back stack name QuickRemote.
                getFragmentManager().popBackStack();
                quickRemoteFragment = QuickRemoteFragment.newInstance(chipid);
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_screens,quickRemoteFragment)
                        .addToBackStack("QuickRemote")
                        .commit();
            }
        }
    }
    /**
     * Loads the device, binds every control, and draws the initial state and the weather panel.
     * The knob starts at step 0, and its tick listener moves timerHr one hour per tick, showing it
     * as text such as 5hr.
     */
    private void initializeViews(){
        try {
            selectedDevice= ((Device)UserPrefsHandler.getInstance().getDevice(chipid).clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Every later line reads selectedDevice or currentRemote, so the device must be loaded
        // before any view is bound.
        currentRemote = selectedDevice.getRemote();
        imageViewStatusMode = (ImageView)rootView.findViewById(R.id.imageViewStatusMode);
        imageViewStatusFan = (ImageView)rootView.findViewById(R.id.imageViewStatusFan);
        imageViewStatusSwing = (ImageView)rootView.findViewById(R.id.imageViewStatusSwing);
        imageViewStatusTimer = (ImageView)rootView.findViewById(R.id.imageViewStatusTimer);
        knobViewRotary = (KnobView)rootView.findViewById(R.id.knobViewRotaryDial);
        knobViewRotary.setCur_step(0,0);
        knobViewRotary.setParams(24,13.13f);
        textViewRotaryText = (TextView)rootView.findViewById(R.id.textViewRotaryText);
        knobViewRotary.setOnTickListener(new OnTickListener() {
            @Override
            public void onNextTick() {
                // Ticks past 24 or below 0 are ignored, so timerHr stays within 0..24 however far
                // the knob turns.
                if (timerHr<24){
                    timerHr = timerHr+1;
                }

                textViewRotaryText.setText(timerHr+"hr");

            }

            @Override
            public void onPreviousTick() {
                if (timerHr >0){
                    timerHr = timerHr-1;
                }
                textViewRotaryText.setText(timerHr+"hr");
            }
        });
        imageViewPower = (ImageView) rootView.findViewById(R.id.imageViewPower);
        imageViewPower.setOnClickListener(this);
        imageViewSmartSense = (ImageView) rootView.findViewById(R.id.imageViewSmartSense);
        imageViewSmartSense.setOnClickListener(this);
        imageViewESaver = (ImageView) rootView.findViewById(R.id.imageViewESaver);
        imageViewESaver.setOnClickListener(this);
        imageViewIonizer = (ImageView) rootView.findViewById(R.id.imageViewIonizer);
        // Ionizer gets a fixed disabled image and no click listener, so it never reacts to taps.
        imageViewIonizer.setImageResource(R.drawable.ionizerdisabled);
        imageViewFeeling = (ImageView) rootView.findViewById(R.id.imageViewFeeling);
        imageViewFeeling.setOnClickListener(this);
        imageViewTurbo = (ImageView) rootView.findViewById(R.id.imageViewTurbo);
        imageViewTurbo.setOnClickListener(this);
        imageViewLamp = (ImageView) rootView.findViewById(R.id.imageViewLamp);
        imageViewLamp.setOnClickListener(this);
        imageViewSleep = (ImageView) rootView.findViewById(R.id.imageViewSleep);
        imageViewSleep.setOnClickListener(this);
        imageViewOn = (ImageView) rootView.findViewById(R.id.imageViewOn);
        imageViewOn.setOnClickListener(this);
        imageViewOff = (ImageView) rootView.findViewById(R.id.imageViewOff);
        imageViewOff.setOnClickListener(this);
        imageViewRightArrow = (ImageView) rootView.findViewById(R.id.imageViewRightArrow);
        imageViewRightArrow.setOnClickListener(this);
        imageViewLeftArrow =(ImageView) rootView.findViewById(R.id.imageViewLeftArrow);
        imageViewLeftArrow.setOnClickListener(this);
        // updateImageView runs only after every image view above is bound, since it touches the
        // power, timer, toggle and knob views.
        updateImageView();
        updateControlLogic();

        imageViewWeather = (ImageView) rootView.findViewById(R.id.imageViewWeather);
        // Weather comes from the device record, and Utilities.getWeatherImageIcon maps its icon
        // value to a drawable.
        imageViewWeather.setImageResource(Utilities.getWeatherImageIcon(selectedDevice.getWeather().getIcon()));
        textViewLocation = (TextView) rootView.findViewById(R.id.textViewLocation);
        textViewLocation.setText(selectedDevice.getWeather().getCity());
        textViewHumidity = (TextView) rootView.findViewById(R.id.textViewHumidity);
        // Humidity and temperature are cast to int, dropping any fraction; the percent sign goes
        // in through %s so the format string needs no escape.
        textViewHumidity.setText(String.format("%d%s",(int)selectedDevice.getWeather().getHumidity(),"%"));
        textViewTemperature = (TextView) rootView.findViewById(R.id.textViewTemperature);
        textViewTemperature.setText(String.format("%d\u00B0c",(int)selectedDevice.getWeather().getTemperature()));
    }
    /**
     * Redraws the toggle icons from currentRemote and derives the knob position from any active
     * timer. Power ON leaves only the off-timer usable and clears the on-timer flag. Power OFF
     * does the reverse, so with either power state only one timer can remain set.
     */
    private void updateImageView(){
        if (currentRemote.getPower()==Toggle.ON){
            imageViewPower.setImageResource(R.drawable.powerenabled);
            imageViewOff.setEnabled(true);
            imageViewOff.setImageResource(R.drawable.offunselected);
            imageViewOn.setEnabled(false);
            imageViewOn.setImageResource(R.drawable.ondisabled);
            currentRemote.setTimerOnSet(Toggle.OFF);
        }else if (currentRemote.getPower()==Toggle.OFF){
            imageViewPower.setImageResource(R.drawable.powerdisabled);
            imageViewOn.setEnabled(true);
            imageViewOn.setImageResource(R.drawable.onunselected);
            imageViewOff.setEnabled(false);
            imageViewOff.setImageResource(R.drawable.offdisabled);
            currentRemote.setTimerOffSet(Toggle.OFF);
        }
        if (currentRemote.getE_saver() == Toggle.OFF){
            imageViewESaver.setImageResource(R.drawable.esaverunselected);
        }else if (currentRemote.getE_saver() == Toggle.ON){
            imageViewESaver.setImageResource(R.drawable.esaverselected);
        }
        if (currentRemote.getSleep()==Toggle.OFF){
            imageViewSleep.setImageResource(R.drawable.sleepunselected);
        }else if (currentRemote.getSleep()==Toggle.ON){
            imageViewSleep.setImageResource(R.drawable.sleepselected);
        }
        if(currentRemote.getTurbo()==Toggle.OFF){
            imageViewTurbo.setImageResource(R.drawable.turbounselected);
        }else if (currentRemote.getTurbo()==Toggle.ON){
            imageViewTurbo.setImageResource(R.drawable.turboselected);
        }
        if (currentRemote.getLight()==Toggle.OFF){
            imageViewLamp.setImageResource(R.drawable.lampselected);
        }else if (currentRemote.getLight()==Toggle.ON){
            imageViewLamp.setImageResource(R.drawable.lampunselected);
        }
        if (currentRemote.getSmart_mode()==Toggle.OFF){
            imageViewSmartSense.setImageResource(R.drawable.smartsensedisabled);
        }else{
            imageViewSmartSense.setImageResource(R.drawable.smartsenseenabled);
        }
        // diff_min and diff_hr stay 0 when no timer is active, which puts the knob and its label
        // back at 0hr.
        long diff_min = 0;
        int diff_hr = 0;
        if (currentRemote.getTimerOnSet()==Toggle.ON){
            Log.d("Timer Value","On: "+currentRemote.getDatetimeOn());
            imageViewOn.setImageResource(R.drawable.onselected);
            imageViewStatusTimer.setImageResource(R.drawable.timerstatuson);
            Calendar timerCalendar = Calendar.getInstance();
            timerCalendar.setTime(currentRemote.getDatetimeOn());
            Calendar currentCalendar = Calendar.getInstance();
            // Minutes until the timer fires, truncated by integer division, are rounded to hours,
            // so 179 minutes gives round(2.98) = 3. Between 6 and 59 minutes the result is forced
            // to 1 so a near timer still shows; 20 minutes would otherwise round to 0. A result of
            // 0 or less, such as 3 minutes left or a past time, clears the timers.
            diff_min = (timerCalendar.getTime().getTime()-currentCalendar.getTime().getTime())/1000/60;
            diff_hr = Math.round((float)diff_min/60);
            if((diff_min>5)&&(diff_min<60)){
                diff_hr=1;
            }
            // The knob is locked while a timer is set, and resetTimers unlocks it.
            knobViewRotary.setEnableRotary(false,"Timer Already Set");
            if (diff_hr<=0){
                resetTimers();
            }
        }else if(currentRemote.getTimerOffSet()==Toggle.ON){
            // Same derivation as the on-timer branch, applied to the off time.
            Log.d("Timer Value","Off: "+currentRemote.getDatetimeOff());
            imageViewOff.setImageResource(R.drawable.offselected);
            imageViewStatusTimer.setImageResource(R.drawable.timestatusoff);
            Calendar timerCalendar = Calendar.getInstance();
            timerCalendar.setTime(currentRemote.getDatetimeOff());
            Calendar currentCalendar = Calendar.getInstance();
            diff_min = (timerCalendar.getTime().getTime()-currentCalendar.getTime().getTime())/1000/60;
            diff_hr = Math.round((float)diff_min/60);
            if((diff_min>5)&&(diff_min<60)){
                diff_hr=1;
            }
            knobViewRotary.setEnableRotary(false,"Timer Already Set");
            if (diff_hr<=0){
                resetTimers();
            }
        }else{
            knobViewRotary.setEnableRotary(true, null);
            imageViewStatusTimer.setImageResource(R.drawable.timerstatusdisabled);
        }
        // The knob, its label and timerHr all take the remaining hours, so a later timer click
        // starts from that value.
        knobViewRotary.setCur_step(diff_hr);
        textViewRotaryText.setText(diff_hr + "hr");
        timerHr = diff_hr;
        Log.d("Timer Value","Difference: "+diff_min);
        updateStatusIcons();
    }
    /**
     * Clears both timer flags, parks both due times at today's 00:59 and unlocks the knob; it
     * leaves the knob position and timerHr for the following updateImageView call to set.
     */
    private void resetTimers(){
        currentRemote.setTimerOnSet(Toggle.OFF);
        currentRemote.setTimerOffSet(Toggle.OFF);
        Calendar timerCalendar = Calendar.getInstance();
        timerCalendar.set(Calendar.HOUR,0);
        timerCalendar.set(Calendar.AM_PM,Calendar.AM);
        timerCalendar.set(Calendar.MINUTE,59);
        currentRemote.setDatetimeOn(timerCalendar.getTime());
        currentRemote.setDatetimeOff(timerCalendar.getTime());
        knobViewRotary.setEnableRotary(true,null);
    }
    /**
     * E-saver, turbo and sleep apply only in COOL mode: any other mode clears all three flags and
     * shows their disabled images. In COOL mode it only re-enables the views and leaves their
     * images to updateImageView.
     */
    private void updateControlLogic(){
        if(currentRemote.getMode()!=Modes.COOL){
            imageViewESaver.setImageResource(R.drawable.esaverdisabled);
            imageViewESaver.setEnabled(false);
            currentRemote.setTurbo(Toggle.OFF);
            imageViewTurbo.setImageResource(R.drawable.turbodisabled);
            imageViewTurbo.setEnabled(false);
            currentRemote.setE_saver(Toggle.OFF);
            currentRemote.setSleep(Toggle.OFF);
            imageViewSleep.setImageResource(R.drawable.sleepdisabled);
            imageViewSleep.setEnabled(false);
        }else{
            imageViewESaver.setEnabled(true);
            imageViewTurbo.setEnabled(true);
            imageViewSleep.setEnabled(true);
        }
    }
    /**
     * Sets the mode, fan and swing status icons; a mode or fan value not listed in the switches
     * leaves the previous image in place.
     */
    private void updateStatusIcons(){
        switch (currentRemote.getMode()){
            case COOL :
                imageViewStatusMode.setImageResource(R.drawable.modestatuscool);
                break;
            case DRY :
                imageViewStatusMode.setImageResource(R.drawable.modestatusdry);
                break;
            case HEAT :
                imageViewStatusMode.setImageResource(R.drawable.modestatusheat);
                break;
            case FLOW:
                imageViewStatusMode.setImageResource(R.drawable.modestatusflow);
                break;
        }
        switch (currentRemote.getFanSpeeds()){
            case AUTO:
                imageViewStatusFan.setImageResource(R.drawable.fanstatusauto);
                break;
            case LOW:
                imageViewStatusFan.setImageResource(R.drawable.fanstatuslow);
                break;
            case MED:
                imageViewStatusFan.setImageResource(R.drawable.fanstatusmedium);
                break;
            case HIGH:
                imageViewStatusFan.setImageResource(R.drawable.fanstatushigh);
                break;
        }
        if (currentRemote.getSwing() == Swing.ON){
            imageViewStatusSwing.setImageResource(R.drawable.swingstatuson);
        }else{
            imageViewStatusSwing.setImageResource(R.drawable.swingstatusoff);
        }
    }
    /**
     * Starts a fresh send: the retry count goes back to 0, the loading bar shows, and
     * isRequestingSensorStatus is cleared so a later local search resends the remote state instead
     * of a sensor request. RemoteACKReceiver below reacts to the acknowledgement broadcast.
     */
    private void sendDataToDevice() {
        retrySendingCode = 0;
        OtherScreensActivity.getInstance().setContentLoadingBar(true);
        isRequestingSensorStatus = false;
        RemoteDataAPICall.getInstance().startTimer(selectedDevice, currentRemote);
    }
    /**
     * Posts a smart-sense RPC with action smartsense_1 or smartsense_0 and the weather city id,
     * using the device key; its reply action is the one SmartSenseACKReceiver filters for.
     */
    private void sendSmartSenseCommand(boolean issmartsenseon){
        String url = "http://iot.espressif.com/v1/device/rpc/?deliver_to_device=true&action=smartsense_"+(issmartsenseon?"1":"0")+"&cityid="+selectedDevice.getWeather().getCityId();
        VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.POST, url, selectedDevice.getDeviceKey(),null, "Iota.IoT.Service.Receive.SmartSense.ACK");
    }


    /**
     * Shows the loading bar and asks for the sensor reading over the current transport. LOCAL
     * queries the device's own IP with the UART_Code command and no key. Any other method queries
     * the cloud sensor-status datastream with the device key. Both replies come back on
     * SENSOR_STATUS_RECEIVER_KEY.
     */
    private void getSensorStatusData() {
        OtherScreensActivity.getInstance().setContentLoadingBar(true);
        if (selectedDevice.getCommMethods() == CommMethods.LOCAL) {
            String url = "http://"+selectedDevice.getLocalIpAddress()+"/config?command=UART_Code";
            VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.GET,url,null,null,SENSOR_STATUS_RECEIVER_KEY);
        }else{
            String url = "http://iot.espressif.com/v1/datastreams/sensor-status/datapoint/";
            VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.GET,url,selectedDevice.getDeviceKey(),null,SENSOR_STATUS_RECEIVER_KEY);
        }
    }

    /**
     * Shows the reading as a centred short toast, so 27 gives Room Temperature 27°C.
     */
    private void showAmbientTemperature(int temp){
        Toast ambientToast = Toast.makeText(getActivity(),"Room Temperature "+temp+"\u00B0C",Toast.LENGTH_SHORT);
        ambientToast.setGravity(Gravity.CENTER,0,0);
        ambientToast.show();
    }



    /**
     * Handles sensor readings. On success it stores the reading with the current time, saves the
     * device and shows the value; the feeling click checks that time against its one-hour limit.
     * Failures get one fallback before giving up. A JSONException from parsing, or a forced one on
     * a second failure, hides the loading bar.
     */
    class SensorStatusReceiver extends BroadcastReceiver{

        public IntentFilter getIntentFilter(){
            return new IntentFilter(SENSOR_STATUS_RECEIVER_KEY);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() == SENSOR_STATUS_RECEIVER_KEY){
                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));
                    // Cloud transport: on the first failure, whether an err_msg reply or an
                    // unexpected status, a local search starts with isRequestingSensorStatus set,
                    // so LocalSearchReceiver repeats this request. A second failure ends the
                    // attempt.
                    if (selectedDevice.getCommMethods() == CommMethods.CLOUD){
                        if (jsonObject.has("err_msg")){
                            if (retrySendingCode>0){
                                throw new JSONException("Network Error");
                            }else{
                                retrySendingCode = retrySendingCode + 1;
                                isRequestingSensorStatus = true;
                                new LocalDeviceSearch(getActivity()).runSearchThread();
                            }
                        }else if (jsonObject.getInt("status")==200){
                            int ambienttemp = jsonObject.getJSONObject("datapoint")
                                    .getJSONObject("x").getInt("ambient_temp");
                            isRequestingSensorStatus = false;
                            OtherScreensActivity.getInstance().setContentLoadingBar(false);
                            currentRemote.setFeelingRefreshDatetime(new Date());
                            currentRemote.setFeeling(ambienttemp);
                            selectedDevice.setRemote(currentRemote);
                            UserPrefsHandler.getInstance().updateDevice(selectedDevice);
                            showAmbientTemperature(ambienttemp);
                        }else if (jsonObject.getInt("status") == 403) {
                            isRequestingSensorStatus = false;
                            OtherScreensActivity.getInstance().setContentLoadingBar(false);
                            if (StaticTempStorage.selectedDevice!=null){
                                UserPrefsHandler.getInstance().deleteDevice(StaticTempStorage.selectedDevice
                                        .getSystem_chip_id());
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                                alertBuilder.setMessage("This Device has already been deleted from this account");
                                alertBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getFragmentManager().popBackStack();
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog alertDialog = alertBuilder.create();
                                alertDialog.setCancelable(true);
                                alertDialog.show();
                            }
                        }else{
                            // Second failure: report the device unreachable, reload the stored
                            // device, mark it unreachable and hide the loading bar.
                            if (retrySendingCode>0){
                                Toast.makeText(getActivity(), getActivity().getString(R.string.device_unreachabel), Toast.LENGTH_SHORT).show();
                                try {
                                    selectedDevice = (Device)UserPrefsHandler.getInstance().getDevice(chipid).clone();
                                    selectedDevice.setIsReachable(false);
                                } catch (CloneNotSupportedException e) {
                                }
                                isRequestingSensorStatus = false;
                                OtherScreensActivity.getInstance().setContentLoadingBar(false);

                            }else{
                                retrySendingCode = retrySendingCode + 1;
                                isRequestingSensorStatus = true;
                                new LocalDeviceSearch(getActivity()).runSearchThread();
                            }
                        }
                    }else if (selectedDevice.getCommMethods() == CommMethods.LOCAL){
                        // Local transport: on the first failure, a cloud-enabled device switches
                        // to CLOUD with the count back at 0 and asks again, so the cloud path
                        // still gets its own retry; a device without cloud goes straight to a
                        // local search. Trace: local err_msg, switch to CLOUD, cloud err_msg sets
                        // the count to 1 and searches. The device is found, so LOCAL asks again,
                        // and a further err_msg now throws and hides the bar.
                        if (jsonObject.has("err_msg")){
                            if (retrySendingCode>0){
                                throw new JSONException("Network Error");
                            }else{
                                if (selectedDevice.isCloudEnabled()){
                                    retrySendingCode = 0;
                                    selectedDevice.setCommMethods(CommMethods.CLOUD);
                                    getSensorStatusData();
                                }else{
                                    retrySendingCode = retrySendingCode + 1;
                                    isRequestingSensorStatus = true;
                                    new LocalDeviceSearch(getActivity()).runSearchThread();
                                }

                            }
                        }else {
                            // The local reply carries the reading under response.ambient_temp; a
                            // missing response object makes getJSONObject throw JSONException,
                            // which the catch below handles.
                            JSONObject jsonObjectResponse = jsonObject.getJSONObject("response");
                            if (jsonObjectResponse != null){
                                int ambienttemp = jsonObjectResponse.getInt("ambient_temp");
                                isRequestingSensorStatus = false;
                                OtherScreensActivity.getInstance().setContentLoadingBar(false);
                                currentRemote.setFeelingRefreshDatetime(new Date());
                                currentRemote.setFeeling(ambienttemp);
                                selectedDevice.setRemote(currentRemote);
                                UserPrefsHandler.getInstance().updateDevice(selectedDevice);
                                showAmbientTemperature(ambienttemp);
                            }else{
                                if (retrySendingCode>0){
                                    Toast.makeText(getActivity(),  getActivity().getString(R.string.device_unreachabel), Toast.LENGTH_SHORT).show();
                                    try {
                                        selectedDevice = (Device)UserPrefsHandler.getInstance().getDevice(chipid).clone();
                                        selectedDevice.setIsReachable(false);
                                    } catch (CloneNotSupportedException e) {
                                    }
                                    isRequestingSensorStatus = false;
                                    OtherScreensActivity.getInstance().setContentLoadingBar(false);

                                }else{
                                    if (selectedDevice.isCloudEnabled()){
                                        retrySendingCode = 0;
                                        selectedDevice.setCommMethods(CommMethods.CLOUD);
                                        getSensorStatusData();
                                    }else{
                                        retrySendingCode = retrySendingCode + 1;
                                        isRequestingSensorStatus = true;
                                        new LocalDeviceSearch(getActivity()).runSearchThread();
                                    }

                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Any parse error or forced Network Error ends the request; clearing the flag
                    // makes a later local search resend the remote state instead.
                    isRequestingSensorStatus = false;
                    OtherScreensActivity.getInstance().setContentLoadingBar(false);
                }
            }
        }
    }
    /**
     * Handles the acknowledgement of a remote state send. isRequestingSensorStatus... it first
     * clears StaticTempStorage.isSendingRemoteCode, which lets onClick accept input again whatever
     * the outcome. Success turns the ionizer flag off, resets timers after a power change or shows
     * the smart-sense reminder, redraws, marks the device reachable and saves it. Failures get one
     * fallback that resends through RemoteDataAPICall.startTimer, and a final failure reloads the
     * stored device so the screen drops the unsent edits.
     */
    class RemoteACKReceiver extends BroadcastReceiver{

        public IntentFilter getIntentFilter(){
            return new  IntentFilter("Iota.IoT.Service.Receive.Remote.ACK");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() == "Iota.IoT.Service.Receive.Remote.ACK"){
                StaticTempStorage.isSendingRemoteCode = false;
                Log.i("RemoteACKReceived",intent.getStringExtra("return"));
                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));
                    if (selectedDevice.getCommMethods() == CommMethods.CLOUD){
                        if (jsonObject.has("err_msg")){
                            if (retrySendingCode>0){
                                throw new JSONException("Network Error");
                            }else{
                                retrySendingCode = retrySendingCode + 1;
                                new LocalDeviceSearch(getActivity()).runSearchThread();
                            }
                        }else if (jsonObject.getInt("status")==200){
                            // Ionizer is cleared on every success; the screen offers no ionizer
                            // control.
                            currentRemote.setIonizer(Toggle.OFF);
                            if (powerStateChanged){
                                resetTimers();
                                powerStateChanged = false;
                            }else{
                                if (currentRemote.getSmart_mode()==Toggle.ON){
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.smartsense_active_msg), Toast.LENGTH_SHORT).show();
                                }
                            }
                            updateImageView();
                            updateControlLogic();
                            selectedDevice.setIsReachable(true);
                            selectedDevice.setRemote(currentRemote);
                            UserPrefsHandler.getInstance().updateDevice(selectedDevice);
                            OtherScreensActivity.getInstance().setContentLoadingBar(false);
                        }else{
                            if (retrySendingCode>0){
                                Toast.makeText(getActivity(), getActivity().getString(R.string.device_unreachabel), Toast.LENGTH_SHORT).show();
                                try {
                                    selectedDevice = (Device)UserPrefsHandler.getInstance().getDevice(chipid).clone();
                                    selectedDevice.setIsReachable(false);
                                } catch (CloneNotSupportedException e) {
                                    e.printStackTrace();
                                }
                                // currentRemote must be re-read after the reload, or clicks would
                                // keep editing the discarded remote.
                                currentRemote = selectedDevice.getRemote();
                                updateImageView();
                                updateControlLogic();
                                OtherScreensActivity.getInstance().setContentLoadingBar(false);
                            }else{
                                retrySendingCode = retrySendingCode + 1;
                                new LocalDeviceSearch(getActivity()).runSearchThread();
                            }
                        }
                    }else if(selectedDevice.getCommMethods() == CommMethods.LOCAL){
                        if (jsonObject.has("err_msg")){
                            if (retrySendingCode>0){
                                throw new JSONException("Network Error");
                            }else{
                                // A cloud-enabled device switches to CLOUD and resends at once
                                // with the count back at 0. Otherwise a local search follows, and
                                // LocalSearchReceiver resends while isRequestingSensorStatus is
                                // false.
                                if (selectedDevice.isCloudEnabled()){
                                    retrySendingCode = 0;
                                    selectedDevice.setCommMethods(CommMethods.CLOUD);
                                    RemoteDataAPICall.getInstance().startTimer(selectedDevice,currentRemote);
                                }else{
                                    retrySendingCode = retrySendingCode + 1;
                                    new LocalDeviceSearch(getActivity()).runSearchThread();
                                }
                            }
                        }else{
                            // The local acknowledgement nests its status under response.
                            JSONObject jsonObjectCodeResponse = jsonObject.getJSONObject("response");
                            if (jsonObjectCodeResponse.getInt("status")==200){
                                currentRemote.setIonizer(Toggle.OFF);
                                if (powerStateChanged){
                                    resetTimers();
                                    powerStateChanged = false;
                                }else{
                                    if (currentRemote.getSmart_mode()==Toggle.ON){
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.smartsense_active_msg), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                updateImageView();
                                updateControlLogic();
                                selectedDevice.setRemote(currentRemote);
                                selectedDevice.setIsReachable(true);
                                UserPrefsHandler.getInstance().updateDevice(selectedDevice);
                                OtherScreensActivity.getInstance().setContentLoadingBar(false);
                            }else{
                                if (retrySendingCode>0){
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.device_unreachabel), Toast.LENGTH_SHORT).show();
                                    try {
                                        selectedDevice = (Device)UserPrefsHandler.getInstance().getDevice(chipid).clone();
                                        selectedDevice.setIsReachable(false);
                                    } catch (CloneNotSupportedException e) {
                                        e.printStackTrace();
                                    }
                                    currentRemote = selectedDevice.getRemote();
                                    updateImageView();
                                    updateControlLogic();
                                    OtherScreensActivity.getInstance().setContentLoadingBar(false);
                                }else{
                                    if (selectedDevice.isCloudEnabled()){
                                        retrySendingCode = 0;
                                        selectedDevice.setCommMethods(CommMethods.CLOUD);
                                        RemoteDataAPICall.getInstance().startTimer(selectedDevice,currentRemote);
                                    }else{
                                        retrySendingCode = retrySendingCode + 1;
                                        new LocalDeviceSearch(getActivity()).runSearchThread();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catches every exception, including the forced Network Error and any parse
                    // failure, and treats it as final: hide the bar, report unreachable, restore
                    // the stored state and redraw.
                    OtherScreensActivity.getInstance().setContentLoadingBar(false);
                    Toast.makeText(getActivity(), getActivity().getString(R.string.device_unreachabel), Toast.LENGTH_SHORT).show();
                    try {
                        selectedDevice = (Device)UserPrefsHandler.getInstance().getDevice(chipid).clone();
                        selectedDevice.setIsReachable(false);
                    } catch (CloneNotSupportedException e1) {
                    }
                    currentRemote = selectedDevice.getRemote();
                    updateImageView();
                    updateControlLogic();
                }
            }
        }
    }
    /**
     * Handles the smart-sense command reply. On status 200 with smart mode now OFF, it also posts
     * the full AC state to the ac-status datastream with no reply action: ByteCode of
     * currentRemote as x and the smart mode byte as y. Turning smart mode on needs no follow-up.
     * Any other status or error flips smart mode back, undoing the early change made in onClick,
     * and redraws. The loading bar is hidden in every case.
     */
    class SmartSenseACKReceiver extends BroadcastReceiver{

        public IntentFilter getIntentFilter(){
            return new IntentFilter("Iota.IoT.Service.Receive.SmartSense.ACK");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() == "Iota.IoT.Service.Receive.SmartSense.ACK"){
                try {
                    JSONObject json = new JSONObject(intent.getStringExtra("return"));
                    if (json.getInt("status")==200){
                        if (currentRemote.getSmart_mode()==Toggle.OFF){
                            try {
                                JSONObject jsonDatapoint = new JSONObject();
                                jsonDatapoint.put("x", ByteCode.generateByteCode(currentRemote));
                                jsonDatapoint.put("y", currentRemote.getSmart_mode().getByteValue());
                                JSONObject jsonRequest = new JSONObject();
                                jsonRequest.put("datapoint", jsonDatapoint);

                                String url = "http://iot.espressif.com/v1/datastreams/ac-status/datapoint/?deliver_to_device=true";
                                VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.POST,url,selectedDevice.getDeviceKey(),jsonRequest,null);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }else{
                        throw new Exception("Smart Sense Error");
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.device_unreachabel), Toast.LENGTH_SHORT).show();
                    if (currentRemote.getSmart_mode()==Toggle.ON){
                        currentRemote.setSmart_mode(Toggle.OFF);
                    }else{
                        currentRemote.setSmart_mode(Toggle.ON);
                    }
                    updateImageView();
                    updateControlLogic();
                    e.printStackTrace();
                }
                OtherScreensActivity.getInstance().setContentLoadingBar(false);
            }
        }
    }
    /**
     * Handles local network search results, parsing each entry by its delimiters: an entry such as
     * [C1]{1},<ip> yields chip id C1, add flag 1, and everything after the first comma as the IP.
     * Stored devices with flag 1 get that IP, LOCAL transport and reachable state saved. The
     * selected device, matched whatever its flag, switches to LOCAL and repeats the pending sensor
     * request or remote send.
     */
    class LocalSearchReceiver extends BroadcastReceiver{

        public IntentFilter getIntentFilter(){
            return new IntentFilter("Iota.IoT.Service.Receive.UDPBroadcast");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() == "Iota.IoT.Service.Receive.UDPBroadcast"){
                ArrayList<String> devicesArrayList = intent.getStringArrayListExtra("return");
                boolean foundDevice = false;
                for (int i = 0; i<devicesArrayList.size();i++){
                    String data = devicesArrayList.get(i);
                    Log.d("LocalSearchReceiver",data);
                    // This chipid is local to the loop and shadows the field; after the loop,
                    // chipid again refers to the fragment's field.
                    String chipid = data.substring(data.indexOf('[') + 1, data.indexOf(']'));
                    String ip = data.substring(data.indexOf(',') + 1);
                    int add_flag = Integer.parseInt(data.substring(data.indexOf('{') + 1, data.indexOf('}')));
                    if (UserPrefsHandler.getInstance().isDevicePresent(chipid) && add_flag == 1){
                        UserPrefsHandler.getInstance().getUser().getDevice(chipid).setLocalIpAddress(ip);
                        UserPrefsHandler.getInstance().getUser().getDevice(chipid).setCommMethods(CommMethods.LOCAL);
                        UserPrefsHandler.getInstance().getUser().getDevice(chipid).setIsReachable(true);
                        UserPrefsHandler.getInstance().storeUserPrefs();

                    }
                    if (selectedDevice.getSystem_chip_id().equals(chipid)){
                        selectedDevice.setCommMethods(CommMethods.LOCAL);
                        selectedDevice.setLocalIpAddress(ip);
                        selectedDevice.setIsReachable(true);
                        foundDevice = true;
                        if (isRequestingSensorStatus){
                            getSensorStatusData();
                        }else{
                            RemoteDataAPICall.getInstance().startTimer(selectedDevice, currentRemote);
                        }
                    }
                }
                // No entry matched the selected device, an empty list included: report
                // unreachable, reload the stored device, redraw and hide the loading bar.
                if (!foundDevice){
                    Toast.makeText(getActivity(),  getActivity().getString(R.string.device_unreachabel), Toast.LENGTH_SHORT).show();
                    try {
                        selectedDevice = (Device)UserPrefsHandler.getInstance().getDevice(chipid).clone();
                        selectedDevice.setIsReachable(false);
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                    currentRemote = selectedDevice.getRemote();
                    updateImageView();
                    updateControlLogic();
                    OtherScreensActivity.getInstance().setContentLoadingBar(false);
                }
            }
        }
    }
    /**
     * Handles pushed status updates. When the selected chip id contains the pushed one, the device
     * is reloaded from storage under the pushed id and redrawn, replacing currentRemote and any
     * unsent edits with the stored state.
     */
    class RealtimeUpdateReceiver extends BroadcastReceiver{
        public IntentFilter getIntentFilter(){
            return new IntentFilter("Iota.IoT.Service.Receive.MBox.Publish.Status");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() == "Iota.IoT.Service.Receive.MBox.Publish.Status"){
                String chipid = intent.getStringExtra("system_chip_id");
                if (selectedDevice.getSystem_chip_id().contains(chipid)){
                    try {
                        selectedDevice = (Device)UserPrefsHandler.getInstance().getDevice(chipid).clone();
                        currentRemote = selectedDevice.getRemote();
                        updateImageView();
                        updateControlLogic();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
