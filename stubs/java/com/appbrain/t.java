// Stand-in for AppBrain's AppBrainUserData (e() = create; a_2 = Gender; b()/a()/d() = gender,
// birth date, location; a(...) setters, a(Set) = keywords): a plain holder of the values; the
// keywords are dropped.
package com.appbrain;

import android.location.Location;

import java.util.Date;
import java.util.Set;

public class t {
	public enum a_2 { MALE, FEMALE }

	private a_2 gender;
	private Date birthDate;
	private Location location;

	public static t e() {
		return new t();
	}

	public a_2 b() { return gender; }
	public Date a() { return birthDate; }
	public Location d() { return location; }
	public void a(a_2 gender) { this.gender = gender; }
	public void a(Date birthDate) { this.birthDate = birthDate; }
	public void a(Location location) { this.location = location; }
	public void a(Set<String> keywords) { }
}
