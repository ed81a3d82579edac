package in.pelbevik.test.voltas.ac.localidu.Util;

import android.util.Log;

import in.pelbevik.test.voltas.ac.localidu.Model.FanSpeeds;
import in.pelbevik.test.voltas.ac.localidu.Model.Modes;
import in.pelbevik.test.voltas.ac.localidu.Model.Remote;
import in.pelbevik.test.voltas.ac.localidu.Model.Swing;
import in.pelbevik.test.voltas.ac.localidu.Model.Toggle;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class ByteCode
{
	public static JSONArray generateByteCode(Remote remote)
	{
		JSONArray bytes		=	new JSONArray();
		
		try
		{
			//i. JSONArray key 0
			//First 4 bits: fan speed
			//Last 4 bits: mode
			bytes.put(0, remote.getFanSpeeds().getByteValue() << 4 | remote.getMode().getByteValue());
			
			//ii. JSONArray key 1
			//Power, sleep, turbo, e-saver bits followed by swing in the last 3 bits
			bytes.put(1, remote.getPower().getByteValue() << 7
							| remote.getSleep().getByteValue() << 6
							| remote.getTurbo().getByteValue() << 5
							| remote.getE_saver().getByteValue() << 4
							| remote.getSwing().getByteValue());

			//iii. JSONArray key 2
			//Ionizer bit followed by temperature
			bytes.put(2, remote.getIonizer().getByteValue() << 6 | remote.getTemperature());
			
			//ON Timer
			Calendar tempOnCal = Calendar.getInstance();
			tempOnCal.setTime(remote.getDatetimeOn());
			
			//OFF Timer
			Calendar tempOffCal = Calendar.getInstance();
			tempOffCal.setTime(remote.getDatetimeOff());
			
			Calendar ac_clockCalendar	=	Calendar.getInstance();

			//Setting AC clock to hour zero, AM, minute 59
			ac_clockCalendar.set(Calendar.HOUR, 0);
			ac_clockCalendar.set(Calendar.AM_PM, Calendar.AM);
			ac_clockCalendar.set(Calendar.MINUTE, 59);
			int diff_sec;
			Calendar ac_clockOffCalendar	=	(Calendar) ac_clockCalendar.clone();

			// Each timer that is on is converted to AC clock time, each from its own copy of the
			// AC clock; a timer that is off keeps its raw datetime.
			if(remote.getTimerOnSet() == Toggle.ON)
			{	
				Calendar currentTime = Calendar.getInstance();
				long diff = tempOnCal.getTime().getTime() - currentTime.getTime().getTime();
				// The cast applies before dividing, so a millisecond gap beyond the int range
				// wraps before becoming seconds.
				diff_sec = (int) diff / 1000;
				
				ac_clockCalendar.add(Calendar.SECOND, diff_sec);
				
				// A 24 hour gap (less the moments before sending) is moved back one minute, so it
				// does not land on the clock time itself.
				if(diff_sec > 86340)
				{
					if(ac_clockCalendar.get(Calendar.HOUR) == 0)
					{
						ac_clockCalendar.set(Calendar.MINUTE, 58);
					}
				}

				tempOnCal = ac_clockCalendar;
				
			}
			if(remote.getTimerOffSet() == Toggle.ON)
			{
				Calendar currentTime = Calendar.getInstance();
				long diff = tempOffCal.getTime().getTime() - currentTime.getTime().getTime();
				diff_sec = (int) diff / 1000;
				
				ac_clockOffCalendar.add(Calendar.SECOND, diff_sec);
				
				if(diff_sec > 86340)
				{
					if(ac_clockOffCalendar.get(Calendar.HOUR) == 0)
					{
						ac_clockOffCalendar.set(Calendar.MINUTE, 58);
					}
				}

				tempOffCal = ac_clockOffCalendar;
			}
			
			//Send AM/PM and minutes for on timer
			bytes.put(3, (tempOnCal.get(Calendar.AM_PM)==Calendar.PM?1:0) << 7 | tempOnCal.get(Calendar.MINUTE));
			
			//Send AM/PM and minutes for off timer
			bytes.put(4, (tempOffCal.get(Calendar.AM_PM)==Calendar.PM?1:0) << 7 | tempOffCal.get(Calendar.MINUTE));
			
			//Send AC clock minutes
			bytes.put(5, 59);
			
			//Send hours: off timer in the upper 4 bits, on timer in the lower 4 bits
			bytes.put(6, tempOffCal.get(Calendar.HOUR) << 4 | tempOnCal.get(Calendar.HOUR));
			
			//Send set values for onTimer, offTimer, light
			bytes.put(7, remote.getTimerOnSet().getByteValue() << 7
							| remote.getTimerOffSet().getByteValue() << 6
							| remote.getLight().getByteValue() << 5
							| 0);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		Log.e("GeneratedData","["+bytes.toString()+"]");
		
		return bytes;
	}
	
	public static Remote parseByteCode(JSONArray bytes, int recordCreatedBeforeSec)
	{
		Remote remote		=	null;
		
		// A zero first byte is treated as no data received, and null is returned, so callers must
		// handle a null Remote.
		if(bytes.optInt(0) == 0)
		{
			//Data not received
		}
		else
		{
			remote		=	new Remote();
			int data	=	0;
			
			//i. JSONArray key 0
			//First 4 bits: fan speed
			//Last 4 bits: mode
			data	=	bytes.optInt(0);
			remote.setFanSpeeds(FanSpeeds.toFanSpeeds(data>>4));
			remote.setMode(Modes.toModes(data&0x0F));
			
			//ii. JSONArray key 1
			data	=	bytes.optInt(1);
			remote.setPower(Toggle.toToggle((data&0x80)>0?1:0));
			remote.setSleep(Toggle.toToggle((data&0x40)>0?1:0));
			remote.setTurbo(Toggle.toToggle((data&0x20)>0?1:0));
			remote.setE_saver(Toggle.toToggle((data&0x10)>0?1:0));
			// Any nonzero swing bits map to 7 and zero maps to 0, so intermediate swing values are
			// not preserved on read.
			remote.setSwing(Swing.toSwing((data&0x07)>0?7:0));

			//iii. JSONArray key 2
			data	=	bytes.optInt(2);
			
			// Only the low 6 bits carry temperature; bit 6 is the ionizer flag set by
			// generateByteCode.
			remote.setTemperature(data&0x3F);
			remote.setIonizer(Toggle.toToggle((data&0x40)>0?1:0));
			remote.setLight(Toggle.toToggle((bytes.optInt(7)&0x20)>0?1:0));
			
			int 	clock_ampm			=	0;
			int 	clock_min			=	0;
			int 	clock_hr			=	0;
			
			// The clock is read from bytes 5 and 7, while generateByteCode always writes 59 to
			// byte 5 and leaves the low nibble of byte 7 at zero.
			clock_ampm					=	((bytes.optInt(5)&0x80)>0)?1:0;
			clock_min					=	(bytes.optInt(5)&0x3F);
			clock_hr					=	(bytes.optInt(7)&0x0F);
			
			Log.d("ClockTimerReceiveData", "AMPM: "+clock_ampm+" Min: "+clock_min+" Hr: "+clock_hr);
			
			//Calculate the clock datetime
			Calendar clock_calendar		=	Calendar.getInstance();
			clock_calendar.set(Calendar.AM_PM, clock_ampm==1?Calendar.PM:Calendar.AM);
			clock_calendar.set(Calendar.HOUR, clock_hr);
			clock_calendar.set(Calendar.MINUTE, clock_min);
			
			//current phone datetime
			Calendar current_clock		=	Calendar.getInstance();
			
			data	=	((bytes.optInt(7)&0x80)>0)?1:0;
			remote.setTimerOnSet(Toggle.toToggle(data));
			
			if(data == 1)
			{
				//i. Get the onTimer datetime
				int 	min					=	0;
				int 	hr					=	0;

				data						=	((bytes.optInt(3)&0x80)>0)?1:0;
				min							=	(bytes.optInt(3)&0x3F);
				hr							=	(bytes.optInt(6)&0x0F);

				Log.d("OnTimerReceiveData", "AMPM: "+data+" Min: "+min+" Hr: "+hr);

				Calendar timer_calendar		=	Calendar.getInstance();
				timer_calendar.set(Calendar.AM_PM, data==1?Calendar.PM:Calendar.AM);
				timer_calendar.set(Calendar.HOUR, hr);
				timer_calendar.set(Calendar.MINUTE, min);

				//ii. Compare the on Timer date with clock date
				long diff	=	timer_calendar.getTime().getTime() - clock_calendar.getTime().getTime();
				int 	diffSec		=	(int) (diff/1000);
				int		diffMin		=	diffSec/60;
				
				// A timer earlier than the AC clock is taken to mean tomorrow; for example clock
				// 11 PM and timer 1 AM gives -22 h, then +2 h after adding a day.
				if(diff < 0)
				{
					//Clock is more than onTimer
					//iii. Change timer date (add 1 day), compare again with clock date
					timer_calendar.add(Calendar.DAY_OF_MONTH, 1);
					
					diff	=	timer_calendar.getTime().getTime() - clock_calendar.getTime().getTime();
					diffSec		=	(int) (diff/1000);
					diffMin		=	diffSec/60;
				}
				
				//iv. Apply the difference to current clock date
				diffSec						=	(diffMin*60) - recordCreatedBeforeSec;
				
				current_clock.add(Calendar.SECOND, diffSec);
				
				Log.d("ByteCode", "OnTimerDifference: " + diffSec);
				
				remote.setDatetimeOn(current_clock.getTime());
			}
			else
			{
				//Set clock date only
				remote.setDatetimeOn(clock_calendar.getTime());
			}
			
			//Off timer
			data	=	((bytes.optInt(7)&0x40)>0)?1:0;
			remote.setTimerOffSet(Toggle.toToggle(data));
			
			if(data == 1)
			{
				//i. Get the offTimer datetime
				int 	min					=	0;
				int 	hr					=	0;
				
				data						=	((bytes.optInt(4)&0x80)>0)?1:0;
				min							=	(bytes.optInt(4)&0x3F);
				// The off timer hour sits in the upper nibble of byte 6 and the on timer hour in
				// the lower nibble.
				hr							=	(bytes.optInt(6)>>4);

				Log.d("OffTimerReceiveData", "AMPM: "+data+" Min: "+min+" Hr: "+hr);

				Calendar timer_calendar		=	Calendar.getInstance();
				timer_calendar.set(Calendar.AM_PM, data==1?Calendar.PM:Calendar.AM);
				timer_calendar.set(Calendar.HOUR, hr);
				timer_calendar.set(Calendar.MINUTE, min);
				
				//ii. Compare the off Timer date with clock date
				long diff	=	timer_calendar.getTime().getTime() - clock_calendar.getTime().getTime();
				int 	diffSec		=	(int) (diff/1000);
				int		diffMin		=	diffSec/60;
				
				if(diff < 0)
				{
					//Clock is more than offTimer
					//iii. Change timer date (add 1 day), compare again with clock date
					timer_calendar.add(Calendar.DAY_OF_MONTH, 1);
					
					diff	=	timer_calendar.getTime().getTime() - clock_calendar.getTime().getTime();
					diffSec		=	(int) (diff/1000);
					diffMin		=	diffSec/60;
				}
				
				//iv. Apply the difference to current clock date
				diffSec						=	(diffMin*60) - recordCreatedBeforeSec;
				
				// Counted from the phone's time again, not from the on timer's datetime.
				current_clock				=	Calendar.getInstance();
				current_clock.add(Calendar.SECOND, diffSec);
				
				Log.d("ByteCode", "OffTimerDifference: " + diffSec);
				
				remote.setDatetimeOff(current_clock.getTime());
			}
			else
			{
				//Set clock date only
				remote.setDatetimeOff(clock_calendar.getTime());
			}

		}
		
		return remote;
	}
}
