/*
 * Process-wide static fields that screens share: the current user, the selected device, several
 * flags, and the details gathered while adding a new device. Nothing here is persisted, so every
 * value returns to its initializer when the process restarts. Any class may read or write these
 * fields directly, with no locking or change notification, so a reader sees whatever the last
 * writer stored.
 */
package in.pelbevik.test.voltas.ac.localidu.Storage;

import android.location.Location;

import in.pelbevik.test.voltas.ac.localidu.Model.ConfigMode;
import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Model.User;
import in.pelbevik.test.voltas.ac.localidu.Model.Weather;

import java.util.Date;

public class StaticTempStorage
{
	public static User user			=	null;
	
	public static boolean deviceRefreshed	=	false;
	public static boolean deviceRemoteDataRefreshed	=	false;
	
	public static boolean redirectFromLogin	=	false;
	
	public static Device selectedDevice = null;
	
	public static int selectedRemoteFragment = 0;
	
	public static int deviceInitCheckTimeout	=	1;

	public static boolean isSendingRemoteCode	=	false;

	public static ConfigMode addDeviceMode =	ConfigMode.SOFTAP;	//Using SoftAP device config mode by default
	
	/**
	 * The new-device strings start empty rather than null, so they can be read and compared before
	 * the add-device flow fills them in.
	 */
	public static String newDeviceName = "";
	public static String newDeviceWifiSSID = "";
	public static String newDeviceWifiPassword = "";
	public static String newDeviceWifiBssid = "";
	public static String newDeviceSoftAPSSID = "";
	public static String newDeviceSoftAPPassword = "";
	public static String newDeviceChipID = "";
	
	public static Location newDeviceLocation = null;
	
	public static Weather currentLocationWeatherDetails = null;
	
	public static boolean isDeviceAdded = false;
	
	public static boolean inParentFragment	=	false;
	
	public static Date weatherRefreshDate = null;
}
