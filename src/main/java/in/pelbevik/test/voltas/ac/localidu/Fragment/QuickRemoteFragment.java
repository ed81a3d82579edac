/*
 * Drives a compact air-conditioner remote screen for one device chosen by chip id: taps and knob
 * ticks edit a Remote object, refresh the icons and hand the device and remote to
 * RemoteDataAPICall's send timer. Four broadcast receivers, registered only between onResume and
 * onPause, react to command acknowledgements, local network search results, smart-sense replies
 * and pushed status updates. selectedDevice and currentRemote are the state they all read and
 * replace; on failure both are reloaded from UserPrefsHandler and marked unreachable, while a
 * successful acknowledgement writes the device back. retrySendingCode gives each command one
 * fallback, either a switch from local to cloud delivery or a local search, before the device is
 * reported unreachable. initializeView runs through onCreateView, before onResume, which already
 * reads the device name.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.ogaclejapan.arclayout.ArcLayout;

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
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickRemoteFragment extends Fragment implements View.OnClickListener {

	/**
	 * Chip id from the fragment arguments; it is the key for every reload of the device from
	 * UserPrefsHandler.
	 */
	private String chipid;
	/**
	 * Device this screen works on, taken from clone() of the stored device and replaced whenever a
	 * receiver reloads it; it is passed back to updateDevice only after a 200 acknowledgement.
	 */
	private Device selectedDevice;
	/**
	 * Remote settings of selectedDevice; each place that replaces selectedDevice also reassigns
	 * this field, so the two stay paired.
	 */
	private Remote currentRemote;
	private LocalSearchReceiver localSearchReceiver;
	private RemoteACKReceiver remoteACKReceiver;
	private SmartSenseACKReceiver smartSenseACKReceiver;
	private RealtimeUpdateReceiver realtimeUpdateReceiver;
	private View rootView;
	/**
	 * Set by the power button so the next 200 acknowledgement resets the timers once more and
	 * skips the smart-sense toast; that handler clears it again.
	 */
	private boolean powerStateChanged = false;

	// Button on air con view
	private ImageView imageViewPower, imageViewTempUp, imageViewTempDown,
			imageViewPlus, imageViewMinus, imageViewMode, imageViewSwing,
			imageViewFan, imageViewRightArrow, imageViewLeftArrow,
			imageViewSmartSense, imageViewWeather, imageViewSwingOn,
			imageViewSwingOff, imageViewModeCool, imageViewModeDry,
			imageViewModeFlow, imageViewModeHeat, imageViewFanAuto,
			imageViewFanLow, imageViewFanMedium, imageViewFanHigh;

	// Status Bar view
	private ImageView imageViewStatusMode, imageViewStatusFan,
			imageViewStatusSwing, imageViewStatusTimer;

	private TextView textViewTemperature, textViewHumidity, textViewLocation;

	private ArcLayout arcLayoutTemp, arcLayoutMode1, arcLayoutMode2,
			arcLayoutFan1, arcLayoutFan2, arcLayoutSwing;
	private KnobView knobViewRotary;
	private TextView textViewRotaryText;

	/**
	 * Which popup panel is showing; refreshArcLayoutVisibility clears all three and sets the flag
	 * of each panel it leaves visible.
	 */
	private boolean isModeSelected, isFanSelected, isSwingSelected;

	/**
	 * Fallback attempts used for the current command: at 0 the next failure may still try a local
	 * search or a switch to cloud, above 0 the next failure reports the device unreachable.
	 */
	private int retrySendingCode;

	/**
	 * Starts with no fallback used; sendDataToDevice also resets the count before each command.
	 */
	public QuickRemoteFragment() {
		// Required empty public constructor

		retrySendingCode = 0;
	}

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param chipid
	 * @return A new instance of fragment QuickRemoteFragment.
	 */
	public static QuickRemoteFragment newInstance(String chipid) {
		QuickRemoteFragment fragment = new QuickRemoteFragment();
		Bundle args = new Bundle();
		// The key has to match the one onCreate reads; without arguments chipid stays null.
		args.putString("SELECTED_DEVICE_CHIP_ID_KEY", chipid);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Creates the four receivers once per fragment instance so onResume and onPause register and
	 * unregister the same objects.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize and UI
		remoteACKReceiver = new RemoteACKReceiver();
		localSearchReceiver = new LocalSearchReceiver();
		smartSenseACKReceiver = new SmartSenseACKReceiver();
		realtimeUpdateReceiver = new RealtimeUpdateReceiver();

		if (getArguments() != null) {
			chipid = getArguments().getString(
					"SELECTED_DEVICE_CHIP_ID_KEY");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_quick_remote, container,
				false);

		initializeView();

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		// selectedDevice is set by initializeView during onCreateView, which the lifecycle runs
		// before onResume.
		super.onResume();
		((OtherScreensActivity) getActivity())
				.showActionbarShowTitle(selectedDevice.getName());
		getActivity().registerReceiver(remoteACKReceiver,
				remoteACKReceiver.getIntentFilter());
		getActivity().registerReceiver(localSearchReceiver,
				localSearchReceiver.getIntentFilter());
		getActivity().registerReceiver(smartSenseACKReceiver,
				smartSenseACKReceiver.getIntentFilter());
		getActivity().registerReceiver(realtimeUpdateReceiver,
				realtimeUpdateReceiver.getIntentFilter());

		// Marks the quick remote as the remote screen now showing in shared storage; onPause sets
		// it back to 0.
		StaticTempStorage.selectedRemoteFragment = 1;
	}

	@Override
	public void onPause() {
		// Every receiver registered in onResume is unregistered here, so no broadcast reaches the
		// fragment while it is paused.
		getActivity().unregisterReceiver(remoteACKReceiver);
		getActivity().unregisterReceiver(localSearchReceiver);
		getActivity().unregisterReceiver(smartSenseACKReceiver);
		getActivity().unregisterReceiver(realtimeUpdateReceiver);
		super.onPause();
		StaticTempStorage.selectedRemoteFragment = 0;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		System.gc();
	}

	/**
	 * Taps are ignored entirely while StaticTempStorage.isSendingRemoteCode is true;
	 * RemoteACKReceiver clears that flag when an acknowledgement arrives.
	 */
	@Override
	public void onClick(View v) {
		if (!StaticTempStorage.isSendingRemoteCode) {

			// Either arrow leaves this screen for the full remote of the same chip id, and this
			// works even when the AC is off.
			if (v.getId() == R.id.imageViewRightArrow
					|| v.getId() == R.id.imageViewLeftArrow) {
				getFragmentManager().popBackStack();
				((OtherScreensActivity) getActivity())
						.switchToFullRemote(chipid);
			} else {
				// With power off only the power button passes; every other control, including the
				// mode, fan and swing panel buttons, shows a toast instead.
				if (currentRemote.getPower() != Toggle.OFF
						|| v.getId() == R.id.imageViewPower) {
					// The mode, swing and fan buttons only open or close their popup panel and
					// send nothing; closing returns to the default layout with just the
					// temperature arc shown.
					switch (v.getId()) {
					case R.id.imageViewMode:

						// refreshArcLayoutVisibility takes hide flags, so (true, false, true,
						// true) hides the temperature arc and shows only the two mode arcs.
						if (isModeSelected) {
							refreshArcLayoutVisibility(false, true, true, true);
						} else {
							refreshArcLayoutVisibility(true, false, true, true);
						}
						break;

					case R.id.imageViewSwing:

						if (isSwingSelected) {
							refreshArcLayoutVisibility(false, true, true, true);
						} else {
							refreshArcLayoutVisibility(true, true, true, false);
						}
						break;

					case R.id.imageViewFan:

						if (isFanSelected) {
							refreshArcLayoutVisibility(false, true, true, true);
						} else {
							refreshArcLayoutVisibility(true, true, false, true);
						}
						break;

					// Any other id lands here and passes through every sub-switch below; only the
					// one matching the tapped view changes currentRemote, then the icons refresh
					// and the state is sent. stopTimer is called before the edit and startTimer
					// after it, through sendDataToDevice.
					default:
						// Stop the Timer
						RemoteDataAPICall.getInstance().stopTimer();

						// Change Mode
						switch (v.getId()) {
						case R.id.imageViewModeCool:
							currentRemote.setMode(Modes.COOL);
							break;

						// Dry mode pins temperature to 24 and fan to LOW and clears E_saver, sleep
						// and turbo; updateControlLogics pins the same temperature and fan again
						// whenever it runs.
						case R.id.imageViewModeDry:
							currentRemote.setMode(Modes.DRY);
							currentRemote.setTemperature(24);
							currentRemote.setFanSpeeds(FanSpeeds.LOW);
							currentRemote.setE_saver(Toggle.OFF);
							currentRemote.setSleep(Toggle.OFF);
							currentRemote.setTurbo(Toggle.OFF);
							break;

						// Flow and heat clear E_saver, sleep and turbo but keep temperature and
						// fan, while cool changes only the mode.
						case R.id.imageViewModeFlow:
							currentRemote.setMode(Modes.FLOW);
							currentRemote.setE_saver(Toggle.OFF);
							currentRemote.setSleep(Toggle.OFF);
							currentRemote.setTurbo(Toggle.OFF);
							break;

						case R.id.imageViewModeHeat:
							currentRemote.setMode(Modes.HEAT);
							currentRemote.setE_saver(Toggle.OFF);
							currentRemote.setSleep(Toggle.OFF);
							currentRemote.setTurbo(Toggle.OFF);
							break;

						default:
							break;
						}
						// Change Fan

						switch (v.getId()) {
						case R.id.imageViewFanAuto:
							currentRemote.setFanSpeeds(FanSpeeds.AUTO);
							break;

						case R.id.imageViewFanLow:
							currentRemote.setFanSpeeds(FanSpeeds.LOW);
							break;

						case R.id.imageViewFanMedium:
							currentRemote.setFanSpeeds(FanSpeeds.MED);
							break;

						case R.id.imageViewFanHigh:
							currentRemote.setFanSpeeds(FanSpeeds.HIGH);
							break;

						default:
							break;
						}
						// Change Swing
						if (v.getId() == R.id.imageViewSwingOn) {
							currentRemote.setSwing(Swing.ON);
						} else if (v.getId() == R.id.imageViewSwingOff) {
							currentRemote.setSwing(Swing.OFF);
						}

						// Change Power
						if (v.getId() == R.id.imageViewPower) {
							// Switching off also clears turbo and sleep. Either direction resets
							// both timers, and powerStateChanged makes the next 200
							// acknowledgement reset them once more.
							if (currentRemote.getPower() == Toggle.ON) {
								currentRemote.setPower(Toggle.OFF);
								currentRemote.setTurbo(Toggle.OFF);
								currentRemote.setSleep(Toggle.OFF);
							} else {
								currentRemote.setPower(Toggle.ON);
							}
							powerStateChanged = true;
							resetTimers();
						}

						// Change SmartSense
						if (v.getId() == R.id.imageViewSmartSense) {
							// Smart sense needs a cloud-enabled device: the toggle is flipped
							// before any reply and the loading bar shown, and
							// SmartSenseACKReceiver flips it back if the reply fails.
							if (selectedDevice.isCloudEnabled()) {
								if (currentRemote.getSmart_mode() == Toggle.ON) {
									currentRemote.setSmart_mode(Toggle.OFF);
									OtherScreensActivity.getInstance()
											.setContentLoadingBar(true);
									sendSmartSenseCommand(false);
								} else {
									currentRemote.setSmart_mode(Toggle.ON);
									OtherScreensActivity.getInstance()
											.setContentLoadingBar(true);
									sendSmartSenseCommand(true);
								}

								// Refresh UI
								updateImageView();
							} else {
								Toast.makeText(getActivity(),
										"AC is not cloud enabled.",
										Toast.LENGTH_SHORT).show();
							}
							// Leaves the switch here, so a smart-sense tap, sent or refused, never
							// goes through sendDataToDevice; its only request is the one built by
							// sendSmartSenseCommand.
							break;
						}

						// Change Temperature
						if (v.getId() == R.id.imageViewTempUp) {
							// Keeps the set point within 16 to 30; a tap at a limit still
							// refreshes the icons and resends the unchanged state.
							if (currentRemote.getTemperature() < 30) {
								currentRemote.setTemperature(currentRemote
										.getTemperature() + 1);
							}
						} else if (v.getId() == R.id.imageViewTempDown) {
							if (currentRemote.getTemperature() > 16) {
								currentRemote.setTemperature(currentRemote
										.getTemperature() - 1);
							}
						}

						// refresh UI
						updateImageView();

						// Send Data to Device
						sendDataToDevice();
						break;
					}
				} else {
					Toast.makeText(getActivity(), "AC is switched off",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Loads the device, binds every view and sets the listeners; the click handler and all
	 * receivers read currentRemote and these view fields, so this has to run before any of them.
	 */
	private void initializeView() {

		// Getting the global variables
		try {
			selectedDevice = (Device) UserPrefsHandler.getInstance()
					.getDevice(chipid).clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		currentRemote = selectedDevice.getRemote();
		// This screen always starts with turbo and E_saver off, whatever was stored; the next send
		// carries those values.
		currentRemote.setTurbo(Toggle.OFF);
		currentRemote.setE_saver(Toggle.OFF);
		
		// Initialize Button
		arcLayoutTemp = (ArcLayout) rootView
				.findViewById(R.id.arcLayout_buttonsTemp);
		arcLayoutMode1 = (ArcLayout) rootView
				.findViewById(R.id.arcLayout_buttonsMode1);
		arcLayoutMode2 = (ArcLayout) rootView
				.findViewById(R.id.arcLayout_buttonsMode2);
		arcLayoutFan1 = (ArcLayout) rootView
				.findViewById(R.id.arcLayout_buttonsFan1);
		arcLayoutFan2 = (ArcLayout) rootView
				.findViewById(R.id.arcLayout_buttonsFan2);
		arcLayoutSwing = (ArcLayout) rootView
				.findViewById(R.id.arcLayout_buttonsSwing);

		imageViewMode = (ImageView) rootView.findViewById(R.id.imageViewMode);
		imageViewMode.setOnClickListener(this);
		imageViewSwing = (ImageView) rootView
				.findViewById(R.id.imageViewSwing);
		imageViewSwing.setOnClickListener(this);
		imageViewFan = (ImageView) rootView.findViewById(R.id.imageViewFan);
		imageViewFan.setOnClickListener(this);

		// Default layout: temperature arc shown, mode, fan and swing panels hidden, and all three
		// selection flags false.
		refreshArcLayoutVisibility(false, true, true, true);

		knobViewRotary = (KnobView) rootView
				.findViewById(R.id.knobViewRotaryDial);
		// 42 equals (30 - 16) * 3, the knob step for 30 degrees when each degree spans three
		// steps.
		knobViewRotary.setParams(42, 6.43f);
		// Degrees map to knob steps as (temperature - 16) * 3, so a stored 24 degrees starts the
		// knob at step 24.
		knobViewRotary.setCur_step(0, Math.round((currentRemote
				.getTemperature() - 16)
				* 3.0f));
		textViewRotaryText = (TextView) rootView
				.findViewById(R.id.textViewRotaryText);

		knobViewRotary.setOnTickListener(new OnTickListener() {

			@Override
			public void onPreviousTick() {
				// Converts the knob position back to degrees: step 25 gives round(8.33) = 8, and 8
				// + 16 = 24 degrees.
				int step = knobViewRotary.getCur_step();
				step = Math.round(step / 3.0f);

				// Stop the Timer
				RemoteDataAPICall.getInstance().stopTimer();

				// The check uses the temperature before this tick, so at 16 a further turn down
				// leaves it unchanged; the label update and a send still follow.
				if (currentRemote.getTemperature() > 16) {
					currentRemote.setTemperature(step + 16);
				}
				textViewRotaryText.setText("" + currentRemote.getTemperature()
						+ "\u00B0c");

				// Send Data to Device
				sendDataToDevice();

			}

			@Override
			public void onNextTick() {
				int step = knobViewRotary.getCur_step();
				step = Math.round(step / 3.0f);

				// Stop the Timer
				RemoteDataAPICall.getInstance().stopTimer();

				// Mirror of the lower bound: at 30 a further turn up changes nothing but still
				// resends the current state.
				if (currentRemote.getTemperature() < 30) {
					currentRemote.setTemperature(step + 16);
				}
				textViewRotaryText.setText("" + currentRemote.getTemperature()
						+ "\u00B0c");

				// Send Data to Device
				sendDataToDevice();
			}
		});

		imageViewPower = (ImageView) rootView.findViewById(R.id.imageViewPower);
		imageViewPower.setOnClickListener(this);

		imageViewSmartSense = (ImageView) rootView
				.findViewById(R.id.imageViewSmartSense);
		imageViewSmartSense.setOnClickListener(this);

		imageViewStatusMode = (ImageView) rootView
				.findViewById(R.id.imageViewStatusMode);
		imageViewStatusFan = (ImageView) rootView
				.findViewById(R.id.imageViewStatusFan);
		imageViewStatusSwing = (ImageView) rootView
				.findViewById(R.id.imageViewStatusSwing);
		imageViewStatusTimer = (ImageView) rootView
				.findViewById(R.id.imageViewStatusTimer);

		imageViewModeCool = (ImageView) rootView
				.findViewById(R.id.imageViewModeCool);
		imageViewModeCool.setOnClickListener(this);
		imageViewModeDry = (ImageView) rootView
				.findViewById(R.id.imageViewModeDry);
		imageViewModeDry.setOnClickListener(this);
		imageViewModeFlow = (ImageView) rootView
				.findViewById(R.id.imageViewModeFlow);
		imageViewModeFlow.setOnClickListener(this);
		imageViewModeHeat = (ImageView) rootView
				.findViewById(R.id.imageViewModeHeat);
		imageViewModeHeat.setOnClickListener(this);

		imageViewFanAuto = (ImageView) rootView
				.findViewById(R.id.imageViewFanAuto);
		imageViewFanAuto.setOnClickListener(this);
		imageViewFanLow = (ImageView) rootView
				.findViewById(R.id.imageViewFanLow);
		imageViewFanLow.setOnClickListener(this);
		imageViewFanMedium = (ImageView) rootView
				.findViewById(R.id.imageViewFanMedium);
		imageViewFanMedium.setOnClickListener(this);
		imageViewFanHigh = (ImageView) rootView
				.findViewById(R.id.imageViewFanHigh);
		imageViewFanHigh.setOnClickListener(this);

		imageViewSwingOn = (ImageView) rootView
				.findViewById(R.id.imageViewSwingOn);
		imageViewSwingOn.setOnClickListener(this);
		imageViewSwingOff = (ImageView) rootView
				.findViewById(R.id.imageViewSwingOff);
		imageViewSwingOff.setOnClickListener(this);

		imageViewTempUp = (ImageView) rootView
				.findViewById(R.id.imageViewTempUp);
		imageViewTempUp.setOnClickListener(this);
		imageViewTempDown = (ImageView) rootView
				.findViewById(R.id.imageViewTempDown);
		imageViewTempDown.setOnClickListener(this);

		imageViewRightArrow = (ImageView) rootView
				.findViewById(R.id.imageViewRightArrow);
		imageViewRightArrow.setOnClickListener(this);
		imageViewLeftArrow = (ImageView) rootView
				.findViewById(R.id.imageViewLeftArrow);
		imageViewLeftArrow.setOnClickListener(this);

		imageViewPlus = (ImageView) rootView.findViewById(R.id.imageViewPlus);
		imageViewMinus = (ImageView) rootView.findViewById(R.id.imageViewMinus);

		// Update Text fields
		updateControlLogics();
		updateImageView();

		imageViewWeather = (ImageView) rootView
				.findViewById(R.id.imageViewWeather);
		// The weather panel reads the device's stored weather; humidity and outdoor temperature
		// are truncated by the int casts, so a humidity of 63.8 shows as 63%.
		imageViewWeather.setImageResource(Utilities.getWeatherImageIcon(selectedDevice
				.getWeather().getIcon()));

		textViewLocation = (TextView) rootView
				.findViewById(R.id.textViewLocation);
		textViewLocation.setText(selectedDevice
				.getWeather().getCity());
		textViewHumidity = (TextView) rootView
				.findViewById(R.id.textViewHumidity);
		textViewHumidity.setText(String.format("%d%s",
				(int) selectedDevice.getWeather()
						.getHumidity(), "%"));
		textViewTemperature = (TextView) rootView
				.findViewById(R.id.textViewTemperature);
		textViewTemperature.setText(String.format(
				"%d\u00B0c",
				(int) selectedDevice
						.getWeather().getTemperature()));
	}

	/**
	 * Handles the reply to sendSmartSenseCommand; the toggle was already flipped in onClick, so
	 * this receiver either confirms it or reverts it.
	 */
	class SmartSenseACKReceiver extends BroadcastReceiver {

		public IntentFilter getIntentFilter() {
			return new IntentFilter(
					"Iota.IoT.Service.Receive.SmartSense.ACK");
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("Iota.IoT.Service.Receive.SmartSense.ACK".equals(intent.getAction())) {

				// Getting the return data
				String strCommand = intent
						.getStringExtra("return");
				try {
					// A parse error, a missing status or a status other than 200 all end in the
					// catch below, which shows the unreachable toast and flips smart mode back.
					JSONObject jsonCommand = new JSONObject(strCommand);
					int status = jsonCommand.getInt("status");
					if (status == 200) {
						// When smart sense has just been turned off, the current remote state is
						// also posted as a datastream point for delivery to the device, with x the
						// generated byte code and y the smart-mode byte; turning it on posts
						// nothing more.
						if (currentRemote.getSmart_mode() == Toggle.OFF) {
							// Building Json
							try {
								// Building first layer
								JSONObject jsonDatapoint = new JSONObject();
								jsonDatapoint.put("x", ByteCode
										.generateByteCode(currentRemote));
								jsonDatapoint.put("y", currentRemote.getSmart_mode()
										.getByteValue());

								// Building second layer
								JSONObject jsonRequest = new JSONObject();
								jsonRequest.put("datapoint", jsonDatapoint);

								// URL request
								String url = "https://iot.espressif.com/v1/datastreams/ac-status/datapoint/?deliver_to_device=true";

								// Making Request
								VolleyApplication.getInstance()
										.makeJsonObjectRequest(
												Request.Method.POST,
												url,
												selectedDevice.getDeviceKey(),
												jsonRequest, null);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else {
						throw new Exception("Smart Sense Error");
					}

				} catch (Exception e) {
					Toast.makeText(
							getActivity(),
							getActivity()
									.getString(R.string.device_unreachabel),
							Toast.LENGTH_SHORT).show();

					// Revert back changes
					if (currentRemote.getSmart_mode() == Toggle.ON) {
						// Undoes the early toggle from onClick: whichever value was set there is
						// flipped back before the icons redraw.
						currentRemote.setSmart_mode(Toggle.OFF);
					} else {
						currentRemote.setSmart_mode(Toggle.ON);
					}

					// refresh UI
					updateImageView();
					e.printStackTrace();
				}

				// The loading bar shown in onClick is hidden whether the reply succeeded or
				// failed.
				OtherScreensActivity.getInstance().setContentLoadingBar(false);
			}
		}
	}

	/**
	 * Handles each command acknowledgement and chooses between success, one fallback attempt and
	 * giving up, based on the device's delivery method and retrySendingCode.
	 */
	class RemoteACKReceiver extends BroadcastReceiver {

		public IntentFilter getIntentFilter() {
			return new IntentFilter(
					"Iota.IoT.Service.Receive.Remote.ACK");
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("Iota.IoT.Service.Receive.Remote.ACK".equals(intent.getAction())) {
				Log.i("RemoteACKReceived",
						intent.getStringExtra("return"));

				// Cleared first, so onClick accepts taps again whatever the outcome below.
				StaticTempStorage.isSendingRemoteCode = false;

				// Getting the return data
				String strCommand = intent
						.getStringExtra("return");
				try {
					JSONObject jsonCommand = new JSONObject(strCommand);

					// Cloud replies carry status at the top level and local replies inside a
					// response object; an err_msg key means the request itself failed.
					if (selectedDevice.getCommMethods() == CommMethods.CLOUD) {
						if (jsonCommand.has("err_msg")) {
							// A second failure for this command: the JSONException is caught
							// below, which restores the stored device as unreachable.
							if (retrySendingCode > 0) {
								throw new JSONException("Network Error");
							}

							// First cloud failure: count the retry and search the local network;
							// if the device answers, LocalSearchReceiver calls startTimer again
							// with local delivery.
							retrySendingCode++;
							new LocalDeviceSearch(getActivity()).runSearchThread();
						} else {
							int status = jsonCommand.getInt("status");

							if (status == 200) {
								// On success a pending power change resets the timers once more
								// and clears the flag; otherwise a toast notes that smart sense is
								// active when it is on.
								if (powerStateChanged) {
									resetTimers();
									powerStateChanged = false;
								} else {
									if (currentRemote.getSmart_mode() == Toggle.ON) {
										Toast.makeText(
												getActivity(),
												getActivity()
														.getString(
																R.string.smartsense_active_msg),
												Toast.LENGTH_SHORT).show();
									}
								}

								updateControlLogics();
								updateImageView();
								// On a 200 reply selectedDevice is marked reachable and passed to
								// updateDevice; no other path in this receiver writes it back.
								selectedDevice.setIsReachable(true);
								UserPrefsHandler.getInstance().updateDevice(
										selectedDevice);
								OtherScreensActivity.getInstance()
										.setContentLoadingBar(false);
							} else if (status == 403) {
								// Delete the device from this account
								if (StaticTempStorage.selectedDevice != null) {
									// A 403 removes the device from storage by the chip id of
									// StaticTempStorage.selectedDevice, then shows a dialog whose
									// Ok button pops this fragment off the back stack.
									UserPrefsHandler.getInstance()
											.deleteDevice(
													StaticTempStorage.selectedDevice
															.getSystem_chip_id());

									AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
											getActivity());
									alertBuilder
											.setMessage("This Device has already been deleted from this account");
									alertBuilder.setPositiveButton(
											"Ok",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();

													getFragmentManager()
															.popBackStack();
												}
											});
									AlertDialog alertDialog = alertBuilder
											.create();
									alertDialog.setCancelable(true);
									alertDialog.show();
								}
							} else {
								// Any status other than 200 or 403: once a fallback has been used,
								// reload the stored device as unreachable and redraw; before that,
								// count a retry and run a local search.
								if (retrySendingCode > 0) {
									Toast.makeText(
											getActivity(),
											getActivity()
													.getString(
															R.string.device_unreachabel),
											Toast.LENGTH_SHORT).show();

									try {
										// Reloading replaces selectedDevice and currentRemote with
										// what UserPrefsHandler holds, so the screen shows the
										// stored state, flagged unreachable.
										selectedDevice = (Device) UserPrefsHandler
												.getInstance()
												.getDevice(chipid).clone();
										selectedDevice
												.setIsReachable(false);
									} catch (CloneNotSupportedException e) {
										e.printStackTrace();
									}
									currentRemote = selectedDevice
											.getRemote();

									updateControlLogics();
									updateImageView();
									OtherScreensActivity.getInstance()
											.setContentLoadingBar(false);
								} else {
									retrySendingCode++;
									new LocalDeviceSearch(getActivity()).runSearchThread();
								}
							}
						}
					} else if (selectedDevice.getCommMethods() == CommMethods.LOCAL) {
						// Local failure: after a fallback, give up through the catch; otherwise a
						// cloud-enabled device switches to cloud delivery and restarts the send
						// timer, and any other device searches the network.
						if (jsonCommand.has("err_msg")) {
							if (retrySendingCode > 0) {
								throw new JSONException("Network Error");
							}

							// Check if cloud enabled or not
							if (selectedDevice.isCloudEnabled()) {
								// Resetting to 0 on the move to cloud lets the cloud path use its
								// own fallback. Trace: local err_msg, switch to cloud at 0; cloud
								// err_msg, count 1 and search; if found, local send again; another
								// err_msg at 1 reports unreachable.
								retrySendingCode = 0;
								selectedDevice
										.setCommMethods(CommMethods.CLOUD);
								RemoteDataAPICall.getInstance().startTimer(
										selectedDevice, currentRemote);
							} else {
								retrySendingCode++;
								new LocalDeviceSearch(getActivity()).runSearchThread();
							}
						} else {
							// Local replies nest the status under response; if either key is
							// missing the JSONException is handled as a failure by the catch.
							int status = jsonCommand.getJSONObject("response")
									.getInt("status");

							if (status == 200) {
								if (powerStateChanged) {
									resetTimers();
									powerStateChanged = false;
								} else {
									if (currentRemote.getSmart_mode() == Toggle.ON) {
										Toast.makeText(
												getActivity(),
												getActivity()
														.getString(
																R.string.smartsense_active_msg),
												Toast.LENGTH_SHORT).show();
									}
								}

								updateControlLogics();
								updateImageView();
								selectedDevice.setIsReachable(true);
								UserPrefsHandler.getInstance().updateDevice(
										selectedDevice);
								OtherScreensActivity.getInstance()
										.setContentLoadingBar(false);
							} else {
								// Same giving-up step as the cloud branch when a fallback was
								// used; otherwise the same cloud switch or local search as for an
								// err_msg reply.
								if (retrySendingCode > 0) {
									Toast.makeText(
											getActivity(),
											getActivity()
													.getString(
															R.string.device_unreachabel),
											Toast.LENGTH_SHORT).show();

									try {
										selectedDevice = (Device) UserPrefsHandler
												.getInstance()
												.getDevice(chipid).clone();
										selectedDevice
												.setIsReachable(false);
									} catch (CloneNotSupportedException e) {
									}
									currentRemote = selectedDevice
											.getRemote();

									updateControlLogics();
									updateImageView();
									OtherScreensActivity.getInstance()
											.setContentLoadingBar(false);
								} else {
									// Check if cloud enabled or not
									if (selectedDevice.isCloudEnabled()) {
										retrySendingCode = 0;
										selectedDevice
												.setCommMethods(CommMethods.CLOUD);
										RemoteDataAPICall.getInstance()
												.startTimer(selectedDevice,
														currentRemote);
									} else {
										retrySendingCode++;
										new LocalDeviceSearch(getActivity()).runSearchThread();
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// Every thrown error, from parsing or from the retry limit, hides the loading
					// bar, shows the unreachable toast and reloads the stored device as
					// unreachable.
					OtherScreensActivity.getInstance().setContentLoadingBar(
							false);

					Toast.makeText(
							getActivity(),
							getActivity().getString(
									R.string.device_unreachabel),
							Toast.LENGTH_SHORT).show();

					try {
						selectedDevice = (Device) UserPrefsHandler
								.getInstance().getDevice(chipid).clone();
						selectedDevice.setIsReachable(false);
					} catch (CloneNotSupportedException e1) {
					}
					currentRemote = selectedDevice.getRemote();

					updateControlLogics();
					updateImageView();
				}
				// Whatever happened, the popup panels close and the temperature arc shows alone
				// again.
				refreshArcLayoutVisibility(false, true, true, true);
			}
		}
	}

	/**
	 * Handles the result of a local network search started after a failed send, updating stored
	 * devices and resuming the send if this fragment's device is among the entries.
	 */
	class LocalSearchReceiver extends BroadcastReceiver {
		public IntentFilter getIntentFilter() {
			return new IntentFilter(
					"Iota.IoT.Service.Receive.UDPBroadcast");
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("Iota.IoT.Service.Receive.UDPBroadcast".equals(intent.getAction())) {

				// Getting the return data
				ArrayList<String> devicesArrayList = intent
						.getStringArrayListExtra("return");

				// Stays false unless an entry carries this fragment's chip id; when it is found
				// the loading bar is not hidden here.
				boolean foundDevice = false;

				// Looping through all the devices received
				for (int i = 0; i < devicesArrayList.size(); i++) {

					// Getting single device data
					String data = devicesArrayList.get(i);
					Log.d("LocalSearchReceiver", data);

					// Getting system_chip_id and local ip address from UDP data
					String chipid = data.substring(data.indexOf('[') + 1,
							data.indexOf(']'));
					String ip = data.substring(data.indexOf(',') + 1);
					int add_flag = Integer.parseInt(data.substring(data
							.indexOf('{') + 1, data.indexOf('}')));

					// Stored devices are updated only when known and flagged 1, and the user prefs
					// are saved once for each such entry.
					if (UserPrefsHandler.getInstance().isDevicePresent(chipid)
							&& add_flag == 1) {

						// Updating ip address in the Device objects
						UserPrefsHandler
								.getInstance()
								.getUser()
								.getDevice(chipid)
								.setLocalIpAddress(ip);
						UserPrefsHandler.getInstance().getUser()
								.getDevice(chipid)
								.setCommMethods(CommMethods.LOCAL);
						UserPrefsHandler.getInstance().getUser()
								.getDevice(chipid).setIsReachable(true);

						UserPrefsHandler.getInstance().storeUserPrefs();

					}
					// Checking if device is the current device
					if (selectedDevice.getSystem_chip_id().equals(chipid)) {
						// The current device is matched on chip id alone, without the add flag; it
						// switches to local delivery at the found address and startTimer is called
						// again with it and currentRemote.
						selectedDevice.setCommMethods(CommMethods.LOCAL);
						selectedDevice.setLocalIpAddress(ip);
						selectedDevice.setIsReachable(true);

						foundDevice = true;

						RemoteDataAPICall.getInstance().startTimer(
								selectedDevice, currentRemote);
					}
				}
				// Not found: show the unreachable toast, reload the stored device as unreachable
				// and hide the loading bar.
				if (!foundDevice) {
					Toast.makeText(
							getActivity(),
							getActivity().getString(
									R.string.device_unreachabel),
							Toast.LENGTH_SHORT).show();
					
					try {
						selectedDevice = (Device) UserPrefsHandler
								.getInstance().getDevice(QuickRemoteFragment.this.chipid).clone();
						selectedDevice.setIsReachable(false);
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
					currentRemote = selectedDevice.getRemote();
					
					updateControlLogics();
					updateImageView();

					OtherScreensActivity.getInstance().setContentLoadingBar(
							false);
				}
			}
		}
	}

	/**
	 * Reloads the device from storage when a pushed status update names it, so changes made
	 * elsewhere show on this screen.
	 */
	class RealtimeUpdateReceiver extends BroadcastReceiver {

		public IntentFilter getIntentFilter() {
			return new IntentFilter(
					"Iota.IoT.Service.Receive.MBox.Publish.Status");
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("Iota.IoT.Service.Receive.MBox.Publish.Status".equals(intent.getAction())) {

				String chipid = intent
						.getStringExtra("system_chip_id");
				// contains is a substring test on this device's chip id, not an equality check.
				if (selectedDevice.getSystem_chip_id().contains(chipid)) {
					try {
						// The reload uses the chip id from the intent, the one the contains test
						// matched against this device.
						selectedDevice = (Device) UserPrefsHandler
								.getInstance().getDevice(chipid).clone();
						currentRemote = selectedDevice.getRemote();
						updateControlLogics();
						updateImageView();
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * All four arguments are hide flags, true hiding that arc. Selection flags are cleared first
	 * and set only for panels left visible, so (true, true, false, true) from the fan button shows
	 * the fan arcs and sets only isFanSelected.
	 */
	private void refreshArcLayoutVisibility(boolean hideTempButtons,
			boolean hideModeButtons, boolean hideFanButtons, boolean hideSwingButtons) {
		isModeSelected = false;
		isFanSelected = false;
		isSwingSelected = false;

		if (hideTempButtons) {
			arcLayoutTemp.setVisibility(View.GONE);
		} else {
			arcLayoutTemp.setVisibility(View.VISIBLE);
		}

		if (hideModeButtons) {
			arcLayoutMode1.setVisibility(View.GONE);
			arcLayoutMode2.setVisibility(View.GONE);
		} else {
			isModeSelected = true;
			arcLayoutMode1.setVisibility(View.VISIBLE);
			arcLayoutMode2.setVisibility(View.VISIBLE);
		}

		if (hideFanButtons) {
			arcLayoutFan1.setVisibility(View.GONE);
			arcLayoutFan2.setVisibility(View.GONE);
		} else {
			isFanSelected = true;
			arcLayoutFan1.setVisibility(View.VISIBLE);
			arcLayoutFan2.setVisibility(View.VISIBLE);
		}

		if (hideSwingButtons) {
			arcLayoutSwing.setVisibility(View.GONE);
		} else {
			isSwingSelected = true;
			arcLayoutSwing.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Redraws every status and selector icon, the knob and its label from currentRemote, and
	 * changes none of its values.
	 */
	private void updateImageView() {
		// Update Images

		// Mode
		switch (currentRemote.getMode()) {
		case COOL:
			imageViewStatusMode.setImageResource(R.drawable.modestatuscool);
			imageViewModeCool.setImageResource(R.drawable.coolselected);
			imageViewModeDry.setImageResource(R.drawable.dryunselected);
			imageViewModeFlow.setImageResource(R.drawable.flowunselected);
			imageViewModeHeat.setImageResource(R.drawable.heatunselected);
			break;
		case DRY:
			imageViewStatusMode.setImageResource(R.drawable.modestatusdry);
			imageViewModeCool.setImageResource(R.drawable.coolunselected);
			imageViewModeDry.setImageResource(R.drawable.dryselected);
			imageViewModeFlow.setImageResource(R.drawable.flowunselected);
			imageViewModeHeat.setImageResource(R.drawable.heatunselected);
			break;
		case FLOW:
			imageViewStatusMode.setImageResource(R.drawable.modestatusflow);
			imageViewModeCool.setImageResource(R.drawable.coolunselected);
			imageViewModeDry.setImageResource(R.drawable.dryunselected);
			imageViewModeFlow.setImageResource(R.drawable.flowselected);
			imageViewModeHeat.setImageResource(R.drawable.heatunselected);
			break;
		case HEAT:
			imageViewStatusMode.setImageResource(R.drawable.modestatusheat);
			imageViewModeCool.setImageResource(R.drawable.coolunselected);
			imageViewModeDry.setImageResource(R.drawable.dryunselected);
			imageViewModeFlow.setImageResource(R.drawable.flowunselected);
			imageViewModeHeat.setImageResource(R.drawable.heatselected);
			break;

		default:
			break;
		}

		// Fan
		switch (currentRemote.getFanSpeeds()) {
		case AUTO:
			imageViewStatusFan.setImageResource(R.drawable.fanstatusauto);
			imageViewFanAuto.setImageResource(R.drawable.autoselected);
			imageViewFanLow.setImageResource(R.drawable.lowunselected);
			imageViewFanMedium.setImageResource(R.drawable.mediumunselected);
			imageViewFanHigh.setImageResource(R.drawable.highunselected);
			break;
		case LOW:
			imageViewStatusFan.setImageResource(R.drawable.fanstatuslow);
			imageViewFanAuto.setImageResource(R.drawable.autounselected);
			imageViewFanLow.setImageResource(R.drawable.lowselected);
			imageViewFanMedium.setImageResource(R.drawable.mediumunselected);
			imageViewFanHigh.setImageResource(R.drawable.highunselected);
			break;
		case MED:
			imageViewStatusFan.setImageResource(R.drawable.fanstatusmedium);
			imageViewFanAuto.setImageResource(R.drawable.autounselected);
			imageViewFanLow.setImageResource(R.drawable.lowunselected);
			imageViewFanMedium.setImageResource(R.drawable.mediumselected);
			imageViewFanHigh.setImageResource(R.drawable.highunselected);
			break;
		case HIGH:
			imageViewStatusFan.setImageResource(R.drawable.fanstatushigh);
			imageViewFanAuto.setImageResource(R.drawable.autounselected);
			imageViewFanLow.setImageResource(R.drawable.lowunselected);
			imageViewFanMedium.setImageResource(R.drawable.mediumunselected);
			imageViewFanHigh.setImageResource(R.drawable.highselected);
			break;

		default:
			break;
		}

		// Swing
		if (currentRemote.getSwing() == Swing.ON) {
			imageViewStatusSwing.setImageResource(R.drawable.swingstatuson);
			imageViewSwingOn.setImageResource(R.drawable.swingonselected);
			imageViewSwingOff.setImageResource(R.drawable.swingoffunselected);
		} else {
			imageViewStatusSwing.setImageResource(R.drawable.swingstatusoff);
			imageViewSwingOn.setImageResource(R.drawable.swingonunselected);
			imageViewSwingOff.setImageResource(R.drawable.swingoffselected);
		}

		// Power
		if (currentRemote.getPower() == Toggle.ON) {
			imageViewPower.setImageResource(R.drawable.powerenabled);
		} else {
			imageViewPower.setImageResource(R.drawable.powerdisabled);
		}

		// Smart Sense
		if (currentRemote.getSmart_mode() == Toggle.ON) {
			imageViewSmartSense.setImageResource(R.drawable.smartsenseenabled);
		} else {
			imageViewSmartSense.setImageResource(R.drawable.smartsensedisabled);
		}

		// Rotary Textview
		knobViewRotary.setCur_step(Math.round((currentRemote.getTemperature() - 16)
				* 3.0f));
		// The knob step above follows (temperature - 16) * 3, so 30 degrees gives 42, the top
		// step.
		textViewRotaryText.setText("" + currentRemote.getTemperature()
				+ "\u00B0c");

		// Timer
		if (currentRemote.getTimerOnSet() == Toggle.ON) {
			// An on-timer takes precedence over an off-timer for the single timer status icon.
			imageViewStatusTimer.setImageResource(R.drawable.timerstatuson);
		} else if (currentRemote.getTimerOffSet() == Toggle.ON) {
			imageViewStatusTimer.setImageResource(R.drawable.timestatusoff);
		} else {
			imageViewStatusTimer
					.setImageResource(R.drawable.timerstatusdisabled);
		}

		// Disabling Fan Auto in Flow mode
		if (currentRemote.getMode() == Modes.FLOW) {
			// Runs after the fan switch, so in flow mode the disabled auto image replaces whatever
			// that switch drew and auto can't be tapped.
			imageViewFanAuto.setEnabled(false);
			imageViewFanAuto.setImageResource(R.drawable.autodisabled);
		} else {
			imageViewFanAuto.setEnabled(true);
		}
	}

	/**
	 * Enables or disables controls for the current mode and power, and in dry mode also rewrites
	 * currentRemote to 24 degrees and LOW fan; dry and flow show a toast each time this runs,
	 * including after every 200 acknowledgement.
	 */
	private void updateControlLogics() {
		if (currentRemote.getMode() == Modes.DRY) {
			currentRemote.setTemperature(24);
			knobViewRotary.setCur_step(currentRemote.getTemperature() - 16);

			textViewRotaryText.setTextColor(getResources().getColor(
					R.color.light_gray));
			knobViewRotary.setEnableRotary(false, null);
			imageViewTempUp.setEnabled(false);
			imageViewTempDown.setEnabled(false);
			imageViewPlus.setImageResource(R.drawable.plusbutton_disabled);
			imageViewMinus.setImageResource(R.drawable.minusbutton_disabled);

			currentRemote.setFanSpeeds(FanSpeeds.LOW);
			imageViewFan.setEnabled(false);
			imageViewFan.setImageResource(R.drawable.fandisabled);

			// Fan Disabled
			Toast.makeText(
					getActivity(),
					"Temperature or Fan settings can not be changed in current Mode",
					Toast.LENGTH_SHORT).show();
		} else if (currentRemote.getMode() == Modes.FLOW) {

			// Flow locks temperature and passes a message to the knob, but leaves the fan button
			// enabled.
			knobViewRotary.setEnableRotary(false, "Temperature Cannot be changed");
			textViewRotaryText.setTextColor(getResources().getColor(
					R.color.light_gray));
			imageViewTempUp.setEnabled(false);
			imageViewTempDown.setEnabled(false);
			imageViewPlus.setImageResource(R.drawable.plusbutton_disabled);
			imageViewMinus.setImageResource(R.drawable.minusbutton_disabled);

			imageViewFan.setEnabled(true);
			imageViewFan.setImageResource(R.drawable.fanunselected);

			Toast.makeText(
					getActivity(),
					"Temperature settings can not be changed in current Mode",
					Toast.LENGTH_SHORT).show();
		} else {
			textViewRotaryText.setTextColor(getResources().getColor(
					R.color.light_blue));
			knobViewRotary.setEnableRotary(true, null);
			imageViewTempUp.setEnabled(true);
			imageViewTempDown.setEnabled(true);
			imageViewPlus.setImageResource(R.drawable.plusbutton);
			imageViewMinus.setImageResource(R.drawable.minusbutton);

			imageViewFan.setEnabled(true);
			imageViewFan.setImageResource(R.drawable.fanunselected);
		}

		// Checked last so an AC that is off disables the knob even when the mode branch above
		// enabled it.
		if (currentRemote.getPower() == Toggle.OFF) {
			knobViewRotary.setEnableRotary(false, "AC is Switched off");
		}

	}

	/**
	 * Clears both timer flags and stamps both timer times with the current moment.
	 */
	private void resetTimers() {
		currentRemote.setTimerOnSet(Toggle.OFF);
		currentRemote.setTimerOffSet(Toggle.OFF);

		currentRemote.setDatetimeOff(new Date());
		currentRemote.setDatetimeOn(new Date());
	}

	// Data Send Methods
	private void sendDataToDevice() {

		// Initializing variables
		retrySendingCode = 0;

		// Called after retrySendingCode is reset so each new command gets one fallback; shows the
		// loading bar that the acknowledgement handlers hide, then starts RemoteDataAPICall's
		// timer with the current device and remote.
		OtherScreensActivity.getInstance().setContentLoadingBar(true);

		// starting the Timer
		RemoteDataAPICall.getInstance().startTimer(selectedDevice,
				currentRemote);
	}

	/**
	 * Posts the smart-sense request with an on or off action, the weather city id and humidity
	 * truncated to an int, so 71.6 goes out as 71, using the device key; the last argument is the
	 * same action string SmartSenseACKReceiver listens for.
	 */
	private void sendSmartSenseCommand(boolean issmartsenseon) {
		// Building URl
		String url = "https://iot.espressif.com/v1/device/rpc/?deliver_to_device=true&action=smartsense_"
				+ (issmartsenseon ? "1" : "0")
				+ "&cityid="
				+ selectedDevice.getWeather().getCityId()
				+ "&humidity="
				+ (int) selectedDevice.getWeather().getHumidity();

		// Making request
		VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.POST, url,
				selectedDevice.getDeviceKey(), null,
				"Iota.IoT.Service.Receive.SmartSense.ACK");
	}
}
