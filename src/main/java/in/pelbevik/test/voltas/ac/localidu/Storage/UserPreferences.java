/*
 * Singleton wrapper over one private SharedPreferences file that stores strings, booleans and ints
 * under keys the caller supplies. initialize must run before getInstance, which otherwise returns
 * null. Each save opens an editor, writes one value and commits synchronously.
 */
package in.pelbevik.test.voltas.ac.localidu.Storage;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPreferences
{
	public static final String USER_DETAILS_STORE_KEY		= 	"Iota.Android.App.Voltas.SmartAC.User.Prefs";
	public static final String WARNING_MSG_SHOW_KEY 		= 	"Iota.Android.App.Voltas.SmartAC.ShowWarningMsg";
	
	public static final String USER_PREFERENCES_NAME 		=	"Iota.Android.App.Voltas.SmartAC.PrivatePrefs";	
	
	private static UserPreferences userPreferences			= 	null;

	private SharedPreferences prefs							= 	null;
	
	private Context context									= 	null;
	
	private UserPreferences(Context context)
	{
		this.context 	=	context;
		prefs 			= 	context.getSharedPreferences(USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	public static void initialize(Context context)
	{
		// A repeated call replaces the instance with one bound to the new context, and the context
		// is held for as long as that instance lives.
		userPreferences		=	new UserPreferences(context);
	}
	
	public static UserPreferences getInstance()
	{
		return userPreferences;
	}
	
	public void savePreference(String key, String data)
	{
		SharedPreferences.Editor editor	 		= 	prefs.edit();
		editor.putString(key, data);
		// commit writes to storage synchronously on the calling thread before returning.
		editor.commit();
	}
	
	public void savePreference(String key, boolean data)
	{
		SharedPreferences.Editor editor	 		= 	prefs.edit();
		editor.putBoolean(key, data);
		editor.commit();
	}
	
	public void savePreference(String key, int data)
	{
		SharedPreferences.Editor editor	 		= 	prefs.edit();
		editor.putInt(key, data);
		editor.commit();
	}
	
	/**
	 * Missing keys read as null here, false and 0 in the getters below, so a stored false or 0
	 * cannot be told apart from an absent key.
	 */
	public String getPrefString(String key)
	{
		return prefs.getString(key, null);
	}
	
	public boolean getPrefBoolean(String key)
	{
		return prefs.getBoolean(key, false);
	}
	
	public int getPrefInt(String key)
	{
		return prefs.getInt(key, 0);
	}
}
