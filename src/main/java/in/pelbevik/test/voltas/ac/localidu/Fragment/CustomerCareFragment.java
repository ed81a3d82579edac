/*
 * Offers two ways to reach customer care: one button places a phone call directly, and the other
 * confirms in a dialog and then sends a fixed text. Each button first checks its runtime
 * permission. If the permission is missing, the button asks the hosting activity to request it
 * instead of acting. An inner receiver is registered only between onResume and onPause. It listens
 * for a local broadcast whose CODE extra is CALL or SMS, and repeats that action once the
 * permission is found granted. Both actions read the target number from string resources.
 */
package in.pelbevik.test.voltas.ac.localidu.Fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;

/**
 * Fragment responsible for Customer Care
 * <p>
 */

public class CustomerCareFragment extends Fragment {
    /**
     * Action string the receiver filters on; a sender must use exactly this action and put CALL or
     * SMS in the CODE extra.
     */
    public static final String PERMISSION_REQUEST_RECEIVER = "PelbeVik.Service.Permission.Receiver";
    /**
     * Distinct request codes passed to requestPermissions so the call and SMS permission results
     * can be told apart; the result is delivered to the hosting activity, not to this fragment.
     */
    public static final int CALL_PERMISSION_REQUEST_CODE = 2;
    public static final int SMS_PERMISSION_REQUEST_CODE = 3;

    /**
     * Created once per fragment instance and reused for every resume/pause registration pair.
     */
    private PermissionReceiver permissionReceiver = new PermissionReceiver();

    private Button buttonCall, buttonSMS;

    private View rootView;

    public CustomerCareFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the shared static flag to true; DeviceSettings1Fragment sets the same flag to false
        // when it is created.
        StaticTempStorage.inParentFragment = true;

        rootView = inflater.inflate(R.layout.fragment_customer_care, container, false);

        buttonCall = (Button) rootView.findViewById(R.id.buttonCall);
        buttonCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without CALL_PHONE granted, the click only requests the permission, and the call
                // is placed later by a second press or by a CALL broadcast.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION_REQUEST_CODE);
                } else {
                    // ACTION_CALL starts the call immediately rather than just opening the dialer,
                    // which is why the permission check above is required.
                    String phone = "tel:" + getActivity().getString(R.string.customer_care_call_no);
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phone));
                    getActivity().startActivity(intent);
                }
            }
        });

        buttonSMS = (Button) rootView.findViewById(R.id.buttonSMS);
        buttonSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as the call button: request SEND_SMS when it is missing, otherwise
                // show the confirmation dialog.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS}, SMS_PERMISSION_REQUEST_CODE);
                }else {
                    sendsms();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because registration happens here and is undone in onPause, broadcasts sent while the
        // fragment is not resumed are not received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(permissionReceiver, permissionReceiver.getIntentFilter());
    }

    @Override
    public void onPause() {
        // Pairs with onResume so the receiver never stays registered after the fragment leaves the
        // foreground.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(permissionReceiver);
        super.onPause();
    }

    /**
     * Sends nothing until the user confirms, since SMS charges apply; only Send triggers a message
     * and Cancel just closes the dialog.
     */
    private void sendsms(){
        new AlertDialog.Builder(getActivity())
                .setTitle("SMS to Customer Care")
                .setMessage("Call back request to Customer Care.\n**Standard SMS Rates apply**")
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            SmsManager smsManager = SmsManager.getDefault();
                            // Sends one fixed body with no sent or delivery PendingIntents, so
                            // delivery is never reported back and only exceptions thrown by this
                            // call reach the catch.
                            smsManager.sendTextMessage(getActivity().getString(R.string.customer_care_sms_no), null, "AC", null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Unable to send SMS.", Toast.LENGTH_SHORT).show();
                        }
                        // Runs whether or not sending threw, so the dialog always closes.
                        dialog.dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Repeats the action the user attempted before the permission was granted, re-checking the
     * permission first so a denied request does nothing.
     */
    class PermissionReceiver extends BroadcastReceiver {

        public IntentFilter getIntentFilter() {
            return new IntentFilter(PERMISSION_REQUEST_RECEIVER);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing CODE extra or any other value matches neither branch and is ignored.
            if (PERMISSION_REQUEST_RECEIVER.equals(intent.getAction())) {
                String code = intent.getStringExtra("CODE");
                if ("CALL".equals(code)) {
                    Log.d(getClass().getName(), "Call Request Receiver");
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                        String phone = "tel:" + getActivity().getString(R.string.customer_care_call_no);
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phone));
                        getActivity().startActivity(callIntent);
                    }
                } else if ("SMS".equals(code)) {
                    Log.d(getClass().getName(), "SMS Request Receiver");
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS)
                            == PackageManager.PERMISSION_GRANTED) {
                        sendsms();
                    }
                }
            }
        }
    }
}
