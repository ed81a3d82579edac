/*
 * Keeps the current User in memory and persists it as JSON through UserPreferences under
 * USER_DETAILS_STORE_KEY. The constructor loads that JSON, or starts an empty User when none is
 * stored, so UserPreferences.initialize must have run before the first getInstance. Each mutating
 * method changes the in-memory user first and then rewrites the whole JSON. Accessors read only
 * the in-memory copy.
 */
package in.pelbevik.test.voltas.ac.localidu.Storage;

import com.google.gson.Gson;

import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Model.User;

import java.util.ArrayList;
import java.util.List;

public class UserPrefsHandler
{
	private static UserPrefsHandler instance = null;
	
	public static UserPrefsHandler getInstance()
	{
		if(instance == null)
		{	
			instance = new UserPrefsHandler();
		}
		
		return instance;
	}
	
	private Gson gson							= 	null;
	private User user							= 	null;
	
	public UserPrefsHandler()
	{
		gson = new Gson();
		
		retrieveUserPrefs();
	}
	
	public boolean isLoggedin()
	{	
		// A user counts as logged in only when the key is non-null and at least 40 characters
		// long; a shorter or null key reads as logged out.
		return (user.getUser_key() != null && user.getUser_key().length() >= 40);
	}
	
	public User getUser()
	{
		return user;
	}
	
	public void setUser(User user)
	{
		this.user	=	user;
		
		storeUserPrefs();
	}
	
	public String getUserKey()
	{
		return user.getUser_key();
	}
	
	public void deleteUserKey()
	{
		// Only the key is cleared; devices and other user fields stay stored.
		user.setUser_key(null);
		
		storeUserPrefs();
	}
	
	public boolean isDevicePresent(String deviceid)
	{
		return user.getDeviceHashMap().containsKey(deviceid);
	}
	
	public Device getDevice(String deviceid)
	{
		return user.getDevice(deviceid);
	}
	
	public void updateDevice(Device device)
	{
		user.addDevice(device);
		
		storeUserPrefs();
	}
	
	public List<Device> getDevicesList()
	{
		// Copies the map's values into a new list, so callers can change the list without touching
		// the user; order follows the map's iteration order.
		List<Device> deviceList = new ArrayList<Device>();
		
		for(Device device: user.getDeviceHashMap().values())
		{
			deviceList.add(device);
		}
		
		return deviceList;
	}
	
	public void deleteDevice(String deviceid)
	{
		user.deleteDevice(deviceid);
		
		storeUserPrefs();
	}
	
	public int getDeviceCount()
	{
		return user.getDeviceHashMap().size();
	}
	
	public void storeUserPrefs()
	{
		String 	userJson 	= 	gson.toJson(user);
		
		UserPreferences.getInstance().savePreference(UserPreferences.USER_DETAILS_STORE_KEY, userJson);
	}
	
	private void retrieveUserPrefs()
	{
		String 	userJson 	=	UserPreferences.getInstance().getPrefString(UserPreferences.USER_DETAILS_STORE_KEY);

		if(userJson == null)
		{
			user = new User();
		}
		else
		{
			user 	= 	gson.fromJson(userJson, User.class);
		}
	}
	
	
	/**
	 * The voice-control flag lives under its own key outside the user JSON and reads as false
	 * until it is set.
	 */
	public boolean isAccessibilitySettingsOn()
	{
		return UserPreferences.getInstance().getPrefBoolean("VoiceControl");
	}
	
	public void setAccessibilitySetting(boolean on)
	{
		UserPreferences.getInstance().savePreference("VoiceControl", on);
	}
}
