package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public abstract class Convert {
	//This class is used to convert various types of data to others.

	//The following method converts dp units to pixels.  Dp units should always be used when designating layout sizes and positions.//
	public static int convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    // Rounded to the nearest pixel: 10 dp at densityDpi 240
	    // is 15 px, returned as 15.
	    return Math.round(px);
	}
	
	//The following method converts meters to miles.
	//
	//To use, simply send the double value of the number of meters you wish to be converted to miles.
	public static double convertMetersToMiles(double input) {
		// 0.621371e-3 miles per meter, rounded to two decimals: 1609 m gives 0.99979, returned as
		// 1.0.
		double temp = input*0.621371e-3;
    	return Math.round(temp * 100.0) / 100.0;
	}
	
	//The following method converts meters to km.
	//
	//To use, simply send the double value of the number of meters you wish to be converted to km.
	public static double convertMetersToKm(double input) {
		double temp = input/1000.0;
    	return Math.round(temp * 100.0) / 100.0;
	}
	
	//This method converts compound hours, minutes and seconds into a clock string.
	//Format will be HH:MM:SS
	public static String convertHoursMinsSecsToClock(int hours, int mins, int secs){
		String secondsZeroTag = "";
		String minsZeroTag = "";
		String hoursZeroTag = "";
		// Signs are dropped and hours of 100 or more keep every digit, so (123, 4, -5) gives
		// "123:04:05".
		String hoursString = String.valueOf(Math.abs(hours));  //We strip the negative sign as the digits are what we are concerned with.
		String minsString = String.valueOf(Math.abs(mins));
		String secsString = String.valueOf(Math.abs(secs));
			
		if(Math.abs(secs) < 10){   //In clocks there is typically a leading zero for a single digit.
			secondsZeroTag = "0";
		}
		if(Math.abs(mins) < 10){
			minsZeroTag = "0";
		}
		if(Math.abs(hours) < 10){
			hoursZeroTag = "0";
		}
		

		String time =  hoursZeroTag + hoursString + ":" + minsZeroTag + minsString + ":" + secondsZeroTag + secsString;
		return time;
	}
	


//	This method converts a time value in whole seconds into a clock string.
//	Format will be HH:MM:SS
	public static String convertSecondsToClock(int totalSeconds){
		// 3725 seconds splits into 1, 2 and 5, shown as "01:02:05".
		int hours = totalSeconds/3600;
		int mins = (totalSeconds%3600)/60;
		int secs = (totalSeconds%3600)%60;
		
		String time = convertHoursMinsSecsToClock(hours, mins, secs);
		return time;
	}
	
	
}
