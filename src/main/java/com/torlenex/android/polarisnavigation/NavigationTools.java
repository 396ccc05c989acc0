package com.torlenex.android.polarisnavigation;

public class NavigationTools {
	
	/*
	 * Haversine formula for calculating distances along the geoid surface
	 * using range of latitudes and longitudes
	 */
	
	public static double Haversine(double fromLat,double fromLon,double toLat,double toLon){
		double radius = 6371; // km
		// 0,0 and 999 act as "no position" markers and give 0.0.
		if((fromLat == 0 && fromLon == 0) || (toLat == 0 && toLon == 0) 
				|| (fromLat == 999 || fromLon == 999) || (toLat == 999 || toLon == 999)){
			//Coordinates of 0,0 or 999 are treated as invalid, so no distance is computed.
			return 0.0;
		}else{
		double dLat = (toLat - fromLat) * Math.PI / 180;

		double dLon = (toLon - fromLon) * Math.PI / 180;
		double latFrom = fromLat * Math.PI / 180;
		double latTo = toLat * Math.PI / 180;
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
		          Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(latFrom) * Math.cos(latTo); 
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
		// Example: 1° of latitude apart gives 6371 × π/180 ≈ 111.19 km, returned as about 111195
		// m.
		double distance = radius * c ;
		distance = (double) distance*1000; // meters
		return distance;
		}
	}
	
	/* The following method calculates a given initial bearing using range of latitudes and longitudes.
	 * It gives bearing in degrees 0 to 359.
	 */

	public static double getHeading(double fromLat, double fromLon, double toLat, double toLon) {
		
		double lat1 = Math.PI*fromLat/180;
		double lat2 = Math.PI*toLat/180;

		double dlon = (toLon-fromLon)*Math.PI/180;
		double y = Math.sin(dlon) * Math.cos(lat2);
		double x = Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dlon);
		double head = Math.atan2(y, x);//atan2 in java.lang  returns values between -PI and PI inclusive
		
		       
              /*get bearing in decimal degrees */
		head = ( (head *180/Math.PI)+360) % 360;

		return head;
	}
	
	public static long convertToMillisecs(int hours, int mins, int secs){
		// The hour product is computed as long so that large hour counts do not overflow.
		long hoursInMs = hours*60L*60*1000;
		int minsInMs = mins*60*1000;
		int secsInMs = secs*1000;
		long totalms = hoursInMs + minsInMs + secsInMs;
		return totalms;
	}
	
	public static timeObject convertFromMilliseconds(long time){
		// timeObject is an inner class and needs an enclosing NavigationTools instance.
		timeObject time_ = (new NavigationTools()).new timeObject(time);
		return time_;
	}
	
	public class timeObject{
		private long seconds;
		private long minutes;
		private long hours;
		
		public timeObject(long time){
			// 3725000 ms gives 1 h, 2 min, 5 s.
			hours = (time/1000)/3600;
			minutes = ((time/1000)%3600)/60;
			seconds = ((time/1000)%3600)%60;
		}
		
		public long getSeconds(){
			return seconds;
		}
		
		public long getMinutes(){
			return minutes;
		}
		
		public long getHours(){
			return hours;
		}
	}

}
