/*
 * Static helpers for screens and device state. One shared progress dialog is shown and hidden
 * across calls. Random 40-hex-character tokens are built from a SecureRandom. Other helpers check
 * whether any network is connected, map weather codes to drawable resources and read the current
 * Wi-Fi SSID from the application context.
 */
package in.pelbevik.test.voltas.ac.localidu.Util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.SmartACApplication;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

public class Utilities
{
	private static ProgressDialog progressDialog = null;
	
	public static void showLoading(Context context, boolean on, String msg)
	{
		if(on)
		{
			// Only one dialog exists at a time; a second show request while one is open keeps the
			// first message. A dialog left by a screen that has since finished is replaced.
			if(progressDialog == null || progressDialog.getOwnerActivity().isFinishing())
			{
				progressDialog = new ProgressDialog(context);
				// The cast requires context to be an Activity; recording it as owner lets a later
				// call check whether that screen is finishing.
				progressDialog.setOwnerActivity((Activity) context);
				progressDialog.setMessage(msg);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
		else
		{
			if(progressDialog != null)
			{
				// Clearing the field after dismissal lets the next show request build a new
				// dialog.
				progressDialog.hide();
				progressDialog.dismiss();
				progressDialog	=	null;
			}
		}
	}
	
	public static String generateDeviceToken()
	{
		int numchars		=	40;
		
		Random r = new SecureRandom();
	    StringBuffer sb = new StringBuffer();
	    // Integer.toHexString gives one to eight digits per int, because it drops leading zeros
	    // and a negative int always gives eight. The loop therefore runs until at least 40
	    // characters exist and then truncates; for example, five negative ints give exactly 40.
	    while(sb.length() < numchars)
	    {
	        sb.append(Integer.toHexString(r.nextInt()));
	    }

	    return sb.toString().substring(0, numchars);
	}
	
	public static boolean isConnectingToInternet(Context context)
	{
		ConnectivityManager cm	=	(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if(cm != null)
		{
			// Returns true as soon as any network reports CONNECTED, which means a link is up, not
			// that the internet is reachable.
			NetworkInfo[] infos = cm.getAllNetworkInfo();
			
			if(infos != null)
			{
				for (int i = 0; i < infos.length; i++)
				{
					if(infos[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}
			}
		}

		return false;
	}
	
	public static int getWeatherImageIcon(String weatherImageCode)
	{
		if(weatherImageCode == null)
		{
			return R.drawable.weathericon;
		}
		else
		{
			// The table is rebuilt on every call, and only the 18 listed codes map to icons; a
			// null code gets the generic icon instead.
			HashMap<String, Integer> images		=	new HashMap<String, Integer>();
			
			images.put("01d", R.drawable.w_01d);
			images.put("01n", R.drawable.w_01n);
			images.put("02d", R.drawable.w_02d);
			images.put("02n", R.drawable.w_02n);
			images.put("03d", R.drawable.w_03d);
			images.put("03n", R.drawable.w_03n);
			images.put("04d", R.drawable.w_04d);
			images.put("04n", R.drawable.w_04n);
			images.put("09d", R.drawable.w_09d);
			images.put("09n", R.drawable.w_09n);
			images.put("10d", R.drawable.w_10d);
			images.put("10n", R.drawable.w_10n);
			images.put("11d", R.drawable.w_11d);
			images.put("11n", R.drawable.w_11n);
			images.put("13d", R.drawable.w_13d);
			images.put("13n", R.drawable.w_13n);
			images.put("50d", R.drawable.w_50d);
			images.put("50n", R.drawable.w_50n);

			return images.get(weatherImageCode);
		}
	}
	
	public static String getWifiSSID()
	{ 
	    WifiManager wifiMgr = (WifiManager)SmartACApplication.getContext().getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
	    // On Android the returned SSID is usually wrapped in double quotes when it can be decoded
	    // as UTF-8.
	    String ssid  = wifiInfo.getSSID();
	    Log.i("My WIFI SSID", ssid);
	    return ssid;
	}
}
