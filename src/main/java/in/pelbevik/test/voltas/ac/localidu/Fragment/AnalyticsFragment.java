/*
 * Shows energy analytics for one chosen device. It draws a four-bar chart of this month's and the
 * three previous months' consumption, and a gauge of this month's spend as a percentage of a
 * monthly limit that the user sets. Choosing a cloud-connected device loads its stored limit and
 * unit rate. It then either reuses analytics cached on that device within the last hour, or starts
 * a worker thread that queries each month's datapoints over HTTP. Both paths fill shared fields
 * and then send a broadcast. Its "return" code tells the inner receiver to redraw (1), to store
 * the fresh data on the device and redraw (2), or to report a network error (any other value).
 */
package in.pelbevik.test.voltas.ac.localidu.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cardiomood.android.controls.gauge.SpeedometerGauge;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.ValueDependentColor;
import com.jjoe64.graphview.helper.StaticLabelsFormatter;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.pelbevik.test.voltas.ac.localidu.Model.CommMethods;
import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.OtherScreensActivity;
import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.SmartACApplication;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsFragment extends Fragment {

    /**
     * Action string used both to send fetch results and to filter them; the receiver checks the
     * action against it again before reading extras.
     */
    private final String ANALYTICS_REFRESH_RECEIVER = "Iota.IoT.Service.Receive.Analytics.Data.Refresh";
    private AnalyticsRefreshReceiver analyticsRefreshReceiver;
    private OkHttpClient client;



    // UI Elements
    private Spinner spinnerDevices;
    private EditText edittextMonthlyLimit;
    private EditText edittextPerUnitCost;
    private GraphView graphBarMonthly;
    private BarGraphSeries<DataPoint> barGraphSeriesMonthly;
    private SpeedometerGauge presentConsumptionMeter;
    private TextView textViewCurrentReading;
    private TextView textViewCurrentkWh;

    /**
     * Bar values in chart order: index 0 is the month three back, index 3 is the current month,
     * matching the labels from getMonthlyXAxisValue.
     */
    private DataPoint[] datapointMonthly = new DataPoint[4];
    private ArrayAdapter<String> spinnerAdapter;
    private List<String> spinnerArray;
    private View rootView;
    private Device selectedDevice=null;
    private List<Device> devicesList;
    /**
     * Monthly kWh in the same order as datapointMonthly; this is the array handed to the device
     * after a successful fresh fetch.
     */
    private int[] deviceAnalyticsData = new int[4];

    /**
     * Monthly spend limit in currency units; 0 means no limit, which hides the readings and parks
     * the gauge at 0.
     */
    private  float monthlylimit=0;
    /**
     * Price per kWh; 5 is both the starting value and the fallback when typed input cannot be
     * parsed.
     */
    private  float unitrate = 5;
    private int currentMonthConsumption = 0;
    private int totalConsumption = 0;


    /**
     * Ceiling of the bar chart's Y axis; raised to the largest month and put back to 10 whenever
     * all months are zero, so the axis never becomes 0 to 0.
     */
    private int monthlyMaxConsumption=10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsRefreshReceiver = new AnalyticsRefreshReceiver();
        StaticTempStorage.inParentFragment =true;
        client = new OkHttpClient();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_analytics, container, false);

        // Spinner positions map index for index onto this list, which onItemSelected relies on
        // when it calls devicesList.get(position).
        devicesList = UserPrefsHandler.getInstance().getDevicesList();


        spinnerArray = new ArrayList<String>();
        for(Device d: devicesList){
            spinnerArray.add(d.getName());
        }


        edittextMonthlyLimit = (EditText) rootView.findViewById(R.id.edittextMonthlyLimit);
        // The field starts non-focusable so it only displays the "Rs" text; a touch turns editing
        // on and swaps in the bare number, so Float.parseFloat can read the value later.
        edittextMonthlyLimit.setFocusable(false);
        edittextMonthlyLimit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                edittextMonthlyLimit.setFocusable(true);
                edittextMonthlyLimit.setFocusableInTouchMode(true);
                edittextMonthlyLimit.setText(String.format("%d",(int)monthlylimit));
                // Returning false leaves the touch to the EditText, so the cursor and keyboard
                // still appear.
                return false;
            }
        });

        edittextMonthlyLimit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    edittextMonthlyLimit.setFocusable(false);
                    try{
                        // For example "2500" gives 2500, "150000" is capped at 100000, and empty
                        // or non-numeric text falls to 0, which switches the gauge off.
                        monthlylimit =Float.parseFloat(edittextMonthlyLimit.getText().toString());
                        if(monthlylimit>100000){
                            monthlylimit=100000;
                        }
                    }catch (Exception e){
                        monthlylimit = 0;
                    }

                    // The new limit goes onto the selected device and is persisted before the text
                    // is reformatted and the gauge is recomputed with it.
                    selectedDevice.setMonthlyLimit(monthlylimit);
                    UserPrefsHandler.getInstance().updateDevice(selectedDevice);
                    edittextMonthlyLimit.setText(String.format("%s %d", getString(R.string.Rs),(int)monthlylimit));
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(edittextMonthlyLimit.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    updatePresentConsumptionMeter();
                }
                return false;
            }
        });


        edittextPerUnitCost = (EditText) rootView.findViewById(R.id.edittextPerUnitCost);
        edittextPerUnitCost.setFocusable(false);

        edittextPerUnitCost.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                edittextPerUnitCost.setFocusable(true);
                edittextPerUnitCost.setFocusableInTouchMode(true);
                edittextPerUnitCost.setText(String.format("%.2f", unitrate));
                return false;
            }
        });

        edittextPerUnitCost.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    edittextPerUnitCost.setFocusable(false);
                    try{
                        // For example "7.5" gives 7.5, "20000" is capped at 10000, and unparsable
                        // text restores the default 5.
                        unitrate = Float.parseFloat(edittextPerUnitCost.getText().toString());
                        if(unitrate>10000){
                            unitrate=10000;
                        }
                    }catch (Exception e){
                        unitrate = 5;
                    }

                    // Same commit order as the limit field: store on the device, persist, reformat
                    // with the currency prefix, hide the keyboard, refresh the gauge.
                    selectedDevice.setUnitRate(unitrate);
                    UserPrefsHandler.getInstance().updateDevice(selectedDevice);
                    edittextPerUnitCost.setText(String.format("%s %.02f",  getString(R.string.Rs), unitrate));
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(edittextPerUnitCost.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    updatePresentConsumptionMeter();
                }
                return false;
            }
        });



        spinnerAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item,spinnerArray);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        spinnerDevices = (Spinner) rootView.findViewById(R.id.spinnerDevices);
        spinnerDevices.setAdapter(spinnerAdapter);
        // The selection listener is attached only when real devices exist; with none, the
        // placeholder below is shown and both inputs are disabled.
        if(spinnerArray.size()>0){
            spinnerDevices.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedDevice = devicesList.get(position);

                    if(selectedDevice!=null){
                        // Only devices using the CLOUD method load analytics; any other selection
                        // still becomes selectedDevice but leaves the chart and gauge as they
                        // were.
                        if (selectedDevice.getCommMethods() == CommMethods.CLOUD) {
                            OtherScreensActivity.getInstance().setContentLoadingBar(true);
                            monthlylimit = selectedDevice.getMonthlyLimit();
                            unitrate = selectedDevice.getUnitRate();

                            edittextMonthlyLimit.setText(String.format("%s %d", getString(R.string.Rs), (int) monthlylimit));
                            edittextPerUnitCost.setText(String.format("%s %.02f", getString(R.string.Rs), unitrate));
                            // Reset so the fetch path's running maximum starts from zero for the
                            // newly chosen device.
                            monthlyMaxConsumption = 0;
                            retrieveMonthlyStatisticsData();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        // The placeholder is added only to the spinner's list, not to devicesList, and no listener
        // exists in this case, so it can never become selectedDevice.
        if(spinnerArray.size()==0){
            spinnerArray.add(0,"No Device Found");
            spinnerAdapter.notifyDataSetChanged();
            edittextMonthlyLimit.setText(String.format("%s %d",getString(R.string.Rs),0));
            edittextPerUnitCost.setText(String.format("%s %.2f",getString(R.string.Rs),5.00));
            edittextMonthlyLimit.setEnabled(false);
            edittextPerUnitCost.setEnabled(false);


        }


        graphBarMonthly = (GraphView) rootView.findViewById(R.id.graphBarMonthly);

        // Manual Y bounds make the axis follow monthlyMaxConsumption, which the receiver sets
        // before each resetData call.
        graphBarMonthly.getViewport().setMinY(0);
        graphBarMonthly.getViewport().setMaxY(monthlyMaxConsumption);
        graphBarMonthly.getViewport().setYAxisBoundsManual(true);

        barGraphSeriesMonthly = new BarGraphSeries<>();

        graphBarMonthly.addSeries(barGraphSeriesMonthly);
        barGraphSeriesMonthly.setSpacing(30);
        barGraphSeriesMonthly.setDrawValuesOnTop(true);
        barGraphSeriesMonthly.setValuesOnTopColor(getResources().getColor(R.color.dark_gray));

        StaticLabelsFormatter staticLabelsFormatterMonth = new StaticLabelsFormatter(graphBarMonthly);
        // Four static labels line up with the bars at x = 0..3.
        staticLabelsFormatterMonth.setHorizontalLabels(getMonthlyXAxisValue());
        graphBarMonthly.getGridLabelRenderer().setLabelFormatter(staticLabelsFormatterMonth);

        // Red grows with bar position (0, 63, 127, 191 for x = 0..3). Green is y*255/6 capped at
        // 255, so a 2 kWh bar gets 85 and any bar of 6 kWh or more is full green. Blue is fixed at
        // 100.
        barGraphSeriesMonthly.setValueDependentColor(new ValueDependentColor<DataPoint>() {
            @Override
            public int get(DataPoint data) {
                // bar colour depends on its position and value
                return Color.rgb((int) data.getX()*255/4, Math.min(255, (int) Math.abs(data.getY()*255/6)), 100);
            }
        });



        presentConsumptionMeter = (SpeedometerGauge) rootView.findViewById(R.id.currentConsumptionMeter);
        // The gauge scale is a percentage of the monthly limit: blue up to 60, yellow 60 to 80,
        // red 80 to 100.
        presentConsumptionMeter.setMaxSpeed(100);
        presentConsumptionMeter.setMinorTicks(5);
        presentConsumptionMeter.setMajorTickStep(20);
        presentConsumptionMeter.addColoredRange(0, 60,  getResources().getColor(R.color.light_blue));
        presentConsumptionMeter.addColoredRange(60, 80, Color.YELLOW);
        presentConsumptionMeter.addColoredRange(80, 100, Color.RED);
        presentConsumptionMeter.setDefaultColor(Color.WHITE);

        presentConsumptionMeter.setLabelTextSize(getResources().getInteger(R.integer.analytics_meter_textsize));
        // Tick labels are rounded percentages, e.g. progress 40.0 is shown as "40%".
        presentConsumptionMeter.setLabelConverter( new SpeedometerGauge.LabelConverter(){
            @Override
            public String getLabelFor(double progress, double maxProgress) {
                return String.valueOf(Math.round(progress))+"%";
            }
        });

        textViewCurrentReading = (TextView) rootView.findViewById(R.id.textViewCurrentReading);
        // Both readings stay hidden until updatePresentConsumptionMeter sees a positive monthly
        // limit.
        textViewCurrentReading.setVisibility(View.INVISIBLE);
        textViewCurrentkWh = (TextView) rootView.findViewById(R.id.textViewCurrentkWh);
        textViewCurrentkWh.setVisibility(View.INVISIBLE);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with unregistering in onPause, so broadcasts sent while the
        // fragment is paused are not received.
        getActivity().registerReceiver(analyticsRefreshReceiver, analyticsRefreshReceiver.getIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(analyticsRefreshReceiver);
        OtherScreensActivity.getInstance().setContentLoadingBar(false);
    }

    /**
     * Spend is this month's kWh times the unit rate, and the gauge shows it as a percentage of the
     * limit. For example 120 kWh at 5 is 600, and with a limit of 1000 the needle goes to 60, the
     * edge of the yellow band. The work is posted to the main looper because the fetch thread
     * calls this method too.
     */
    private void updatePresentConsumptionMeter(){

        // Spend is computed now, at call time, while the posted runnable reads monthlylimit and
        // currentMonthConsumption later, when it runs.
        float y = currentMonthConsumption*unitrate;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(monthlylimit>0){
                    textViewCurrentReading.setVisibility(View.VISIBLE);
                    textViewCurrentReading.setText(String.format("%s %.02f", getString(R.string.Rs), y));
                    textViewCurrentkWh.setText(currentMonthConsumption+" kWh");
                    textViewCurrentkWh.setVisibility(View.VISIBLE);
                }
                else{
                    textViewCurrentReading.setVisibility(View.INVISIBLE);
                    textViewCurrentkWh.setVisibility(View.INVISIBLE);
                }

                if(monthlylimit>0){
                    float x=(y*100)/monthlylimit;

                    presentConsumptionMeter.setSpeed(x,true);
                    presentConsumptionMeter.invalidate();
                    Log.d(this.getClass().getName(), "Update Meter, Monthly Current Limit: "+monthlylimit);

                }
                else{
                    presentConsumptionMeter.setSpeed(0,true);
                    presentConsumptionMeter.invalidate();
                    Log.d(this.getClass().getName(), "No Message");
                }
            }
        });


    }
    /**
     * Builds the four short month names oldest first by stepping one calendar back a month at a
     * time; in April it yields Jan, Feb, Mar, Apr.
     */
    private String[] getMonthlyXAxisValue() {
        String[] months = new String[4];
        Calendar calendar = Calendar.getInstance();
        months[3]=new SimpleDateFormat("MMM").format(calendar.getTime());
        for(int i=2;i>=0;i--){
            calendar.add(Calendar.MONTH,-1);
            months[i]=new SimpleDateFormat("MMM").format(calendar.getTime());
        }
        return months;
    }

    /**
     * Fills the monthly bars for selectedDevice, either from its cached analytics or from four
     * HTTP queries, then signals the receiver with a broadcast. Callers must have set
     * selectedDevice first.
     */
    private void retrieveMonthlyStatisticsData() {
        try {
            // The cache counts as fresh when it is at most 3600 seconds old. A fetch made 50
            // minutes ago (3000 s) is reused; one made 61 minutes ago triggers a new fetch.
            if (selectedDevice.getAnalyticsFetchDatetime() != null &&
                    (((new Date()).getTime() - selectedDevice.getAnalyticsFetchDatetime().getTime()) / (1000) )
                            <= 3600) {

                deviceAnalyticsData = selectedDevice.getAnalyticsDataArray();
                monthlyMaxConsumption = 0;
                for (int i = 0; i < 4; i++) {
                    datapointMonthly[i] = new DataPoint(i, deviceAnalyticsData[i]);
                    if (deviceAnalyticsData[i] > monthlyMaxConsumption) {
                        monthlyMaxConsumption = deviceAnalyticsData[i];
                    }

                }
                // All-zero months would give an empty axis range, so 10 is used instead.
                if (monthlyMaxConsumption == 0) {
                    monthlyMaxConsumption = 10;
                }

                currentMonthConsumption = deviceAnalyticsData[3];
                totalConsumption  = selectedDevice.getTotalConsumtion();

                updatePresentConsumptionMeter();

                // Code 1 makes the receiver only redraw; nothing is written back to the device,
                // because the data came from it.
                Intent intent = new Intent();
                intent.putExtra("return", 1);
                intent.setAction(ANALYTICS_REFRESH_RECEIVER);
                SmartACApplication.getContext().sendBroadcast(intent);
            } else {

                OtherScreensActivity.getInstance().setContentLoadingBar(true);
                // Each fetch fills its own array: the last one is cached on its device by reference.
                deviceAnalyticsData = new int[4];
                // Captured once, so the worker keeps using this device's key and can tell when the
                // user has switched to another device.
                final Device device = selectedDevice;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String startDate, endDate, dailyurl, data;
                        try {
                            for (int i = 0; i < 4; i++) {
                                // m counts months back from now: i = 0 queries three months back
                                // (leftmost bar), i = 3 queries the current month.
                                int m = 3 - i;

                                Calendar calendar = Calendar.getInstance();
                                // Subtracting the day of month minus one lands on the 1st (on the
                                // 17th it moves back 16 days). Going back m months gives the start
                                // day. Adding one month and then subtracting one day gives the
                                // last day of that same month, whether it has 28, 30 or 31 days.
                                calendar.add(Calendar.DAY_OF_MONTH, -calendar.get(Calendar.DAY_OF_MONTH) + 1);
                                calendar.add(Calendar.MONTH, -m);
                                startDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
                                calendar.add(Calendar.MONTH, 1);
                                calendar.add(Calendar.DAY_OF_MONTH, -1);
                                endDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());

                                // Each query covers whole days from the first to the last day of
                                // the month, with at most 1000 rows.
                                dailyurl = "https://iot.espressif.com/v1/datastreams/sensor-status/datapoints?start=" + startDate + " 00:00:00&end=" + endDate + " 23:59:59&row_count=1000";
                                // okGet blocks, which is why this runs on the worker thread rather
                                // than the main thread.
                                data = okGet(dailyurl, device.getDeviceKey());

                                JSONObject jsonObject = new JSONObject(data);
                                // Another AC was chosen meanwhile: this fetch is dropped, so none of
                                // it is shown or stored for that AC.
                                if (device != selectedDevice) return;
                                // This is the status field inside the JSON body. Any value other
                                // than 200 throws, which skips the remaining months and sends code
                                // 0.
                                if (jsonObject.getInt("status") == 200) {

                                    JSONArray jsonArray = jsonObject.getJSONArray("datapoints");
                                    Log.d("Total Analytics Record", "Record Count: " + jsonArray.length());

                                    JSONObject jsonObj;
                                    int kwh;
                                    // Readings are treated as a cumulative meter, so a month's use
                                    // is its largest reading minus its smallest; -1 marks "no
                                    // reading yet" and the first row seeds both. Readings 1200,
                                    // 1250 and 1310 give 1310 - 1200 = 110 kWh. With no rows both
                                    // stay -1, giving 0.
                                    int min = -1, max = -1;
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        jsonObj = jsonArray.getJSONObject(j).getJSONObject("x");
                                        kwh = jsonObj.getInt("kwh");
                                        if (min == -1) {
                                            min = kwh;
                                        }
                                        if (max == -1) {
                                            max = kwh;
                                        }
                                        if (kwh < min) {
                                            min = kwh;
                                        }
                                        if (kwh > max) {
                                            max = kwh;
                                        }
                                        Log.i("MonthlyStatistics", "j= " + j + "AT: " + jsonArray.getJSONObject(j).getString("at") + " KWH: " + kwh);
                                    }

                                    Log.i("MonthlyStatistics", "Min: " + min + " Max: " + max + " Difference : " + (max - min));
                                    int monthConsumption = max - min;
                                    datapointMonthly[i] = new DataPoint(i, monthConsumption);
                                    deviceAnalyticsData[i] = monthConsumption;

                                    // Running maximum across months, later used as the chart's Y
                                    // ceiling.
                                    if (monthConsumption > monthlyMaxConsumption) {
                                        monthlyMaxConsumption = monthConsumption;
                                    }
                                    // Only the current month sets the gauge inputs:
                                    // totalConsumption takes the highest meter reading, and
                                    // currentMonthConsumption takes the month's difference.
                                    if (i == 3) {
                                        totalConsumption = max;
                                        currentMonthConsumption = max - min;
                                        updatePresentConsumptionMeter();
                                    }
                                } else {
                                    throw new Exception("Network Error");
                                }
                            }

                            // Code 2 carries the device's chip id so the receiver can check that
                            // the result still belongs to the selected device before storing it.
                            Intent intent = new Intent();
                            intent.putExtra("return", 2);
                            intent.putExtra("system_chip_id", device.getSystem_chip_id());
                            intent.setAction(ANALYTICS_REFRESH_RECEIVER);
                            SmartACApplication.getContext().sendBroadcast(intent);


                        } catch (Exception e) {
                            e.printStackTrace();
                            // Network, parsing and non-200 failures all end here and send code 0,
                            // which the receiver reports with a toast.
                            Intent intent = new Intent();
                            intent.putExtra("return", 0);
                            intent.setAction(ANALYTICS_REFRESH_RECEIVER);
                            SmartACApplication.getContext().sendBroadcast(intent);
                        }
                    }

                }).start();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Performs a synchronous GET with an Authorization header of the form "token <key>" and
     * returns the response body as a string. It must not be called on the main thread, and it
     * throws IOException when the request itself fails.
     */
    String okGet(String URL, String token) throws IOException {
        Request request = new Request.Builder()
                .url(URL)
                .header("Authorization", "token " + token)
                .build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }


    /**
     * Registered without a handler, so onReceive runs on the main thread; this is where the chart
     * and the device record are changed after a fetch.
     */
    class AnalyticsRefreshReceiver extends BroadcastReceiver {

        public IntentFilter getIntentFilter() {
            return new IntentFilter(ANALYTICS_REFRESH_RECEIVER);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ANALYTICS_REFRESH_RECEIVER.equals(intent.getAction())) {
                // A missing extra reads as 0 and falls into the error branch.
                int r = intent.getIntExtra("return",0);
                if (r == 1) {
                    graphBarMonthly.getViewport().setMaxY(monthlyMaxConsumption);
                    barGraphSeriesMonthly.resetData(datapointMonthly);
                    OtherScreensActivity.getInstance().setContentLoadingBar(false);
                } else if (r== 2) {
                    // Results for a device whose chip id no longer matches the selection are
                    // dropped, so they are neither stored nor drawn.
                    if (!selectedDevice.getSystem_chip_id().equals(intent.getStringExtra("system_chip_id"))) return;
                    // Stamping the time here starts the one-hour window in which
                    // retrieveMonthlyStatisticsData reuses this data instead of querying again.
                    selectedDevice.setAnalyticsFetchDatetime(new Date());
                    selectedDevice.setAnalyticsDataArray(deviceAnalyticsData);
                    selectedDevice.setTotalConsumtion(totalConsumption);
                    UserPrefsHandler.getInstance().updateDevice(selectedDevice);

                    if (monthlyMaxConsumption == 0) {
                        monthlyMaxConsumption = 10;
                    }
                    graphBarMonthly.getViewport().setMaxY(monthlyMaxConsumption);
                    barGraphSeriesMonthly.resetData(datapointMonthly);
                    OtherScreensActivity.getInstance().setContentLoadingBar(false);}
                else {
                    OtherScreensActivity.getInstance().setContentLoadingBar(false);
                    Toast.makeText(getActivity(),"Unable to retrieve data due to network issue.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


}
