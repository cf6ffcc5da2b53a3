/*
 * Wraps either a geocoded Address or a raw Location and turns the address parts into display text,
 * city names and same-city checks. An address-built instance gets a Location with no provider and
 * a marker accuracy, which is how isCoarseLocation and isByLocationSensor tell it apart from a
 * sensor fix. The text getters turn empty parts into null, so toString, getAddressLine and
 * getCityString can skip them while dropping repeats. Equality and hashing both use the toString
 * text. The Parcel constructor must read fields in the order writeToParcel writes them.
 */
package com.jalvetix.bespoke.base.location;

import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalvetix.bespoke.base.StringUtils;

import java.util.HashSet;

public class MyLocation implements Parcelable {
	/**
	 * The Address constructor stores this value as the accuracy and isCoarseLocation compares
	 * against it; 1976 is exact as a float, so the == test holds after a round trip through
	 * setAccuracy.
	 */
	private static final int NO_ACCURACY = 1976; // 凭空捏出这么一个100%不可能
													// 是location测出来的accuracy的值
													// 用来标识这个是coarse
													// location
	private String mUserEnteredLocation;
	private static final long serialVersionUID = -1214250166913971736L;

	Address mAddress;
	private Location mLocation;
	/**
	 * Scratch set reused by ignoreDuplicatesAndConcat and cleared at the start of each call, so
	 * two calls running at once would share it.
	 */
	HashSet<String> mNames = new HashSet<String>();

	public MyLocation(Address address) {
		mAddress = address;
		// The provider is left null, so isByLocationSensor reports false for address-built
		// locations until setLocationProvider is called.
		mLocation = new Location((String) null);
		mLocation.setLatitude(mAddress.getLatitude());
		mLocation.setLongitude(mAddress.getLongitude());
		mLocation.setAccuracy(NO_ACCURACY);
	}

	/**
	 * mAddress stays null here, so the text getters return null and toString gives an empty
	 * string; setPostalCode, setAddressLine, isCoarseLocation and getCityString need an address.
	 */
	public MyLocation(Location loc) {
		mLocation = loc;
	}

	public MyLocation(Parcel in) {
		mUserEnteredLocation = in.readString();
		mAddress = in.readParcelable(null);
		mLocation = in.readParcelable(null);
	}

	@Override
	public String toString() {
		// Prefer the country code and fall back to the full country name.
		String country = getCountryCode();
		if (country == null) {
			country = getCountryName();
		}
		String[] ns = new String[] { getPostalCode(), getLocality(),
				getSubAdminArea(), getAdminArea(), country, };
		return ignoreDuplicatesAndConcat(ns);
	}

	/**
	 * Joins the non-null parts with single spaces and drops exact repeats; for example "10001",
	 * "Springfield", "Springfield", "IL", "US" gives "10001 Springfield IL US". With all parts
	 * null it returns "".
	 */
	private String ignoreDuplicatesAndConcat(String... ns) {
		String s = "";
		HashSet<String> names = mNames;
		names.clear();
		for (String n : ns) {
			if (n == null) {
				continue;
			}
			if (!names.contains(n)) {
				if (s.length() > 0) {
					s += " ";
				}
				s += n;
				names.add(n);
			}
		}

		return s;
	}

	public String getCountryCode() {
		return mAddress != null ? StringUtils.nullIfEmptyString(mAddress
				.getCountryCode()) : null;
	}

	public String getCountryName() {
		return mAddress != null ? StringUtils.nullIfEmptyString(mAddress
				.getCountryName()) : null;
	}

	public String getAdminArea() {
		return mAddress != null ? StringUtils.nullIfEmptyString(mAddress
				.getAdminArea()) : null;
	}

	public String getSubAdminArea() {
		return mAddress != null ? StringUtils.nullIfEmptyString(mAddress
				.getSubAdminArea()) : null;
	}

	public String getLocality() {
		return mAddress != null ? StringUtils.nullIfEmptyString(mAddress
				.getLocality()) : null;
	}

	private String getSubLocality() {
		return mAddress != null ? StringUtils.nullIfEmptyString(mAddress
				.getSubLocality()) : null;
	}

	public String getPostalCode() {
		return mAddress != null ? StringUtils.nullIfEmptyString(mAddress
				.getPostalCode()) : null;
	}

	public Location getLocation() {
		return mLocation;
	}

	public void setPostalCode(String postalCode) {
		mAddress.setPostalCode(postalCode);
	}

	public void setUserEnteredLocation(String locationName) {
		mUserEnteredLocation = locationName;
	}

	public String getUserEnteredLocation() {
		return mUserEnteredLocation;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MyLocation) {
			// Equality depends only on the text, so two locations with no address are equal
			// whatever their coordinates.
			return toString().equals(o.toString());
		}
		return false;
	}

	/** Follows equals: equal locations give the same text, so the same hash. */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	public Address getAddress() {
		return mAddress;
	}

	public void setAccuracy(float accuracy) {
		mLocation.setAccuracy(accuracy);
	}

	public void setAddressLine(String value) {
		mAddress.setAddressLine(0, value);
	}

	public String getAddressLine() {
		Address ad = mAddress;
		// getMaxAddressLineIndex is -1 when the address has no lines; in that case the line is
		// built from the area names, with sublocality first and the country code last.
		return ad == null ? null : ad.getMaxAddressLineIndex() >= 0 ? ad
				.getAddressLine(0) : ignoreDuplicatesAndConcat(
				getSubLocality(), getLocality(), getSubAdminArea(),
				getAdminArea(), getCountryCode()

		);
	}

	/**
	 * @return whether this location is coarse: no postal code, no
	 *         thoroughfare and the placeholder accuracy
	 */
	public boolean isCoarseLocation() {
		// All three must hold: no postal code, no street, and the marker accuracy set by the
		// Address constructor.
		return getPostalCode() == null
				&& mAddress.getThoroughfare() == null
				&& mLocation.getAccuracy() == NO_ACCURACY;
	}

	/**
	 * 城市描述: subLocality, locality, subAdminArea, adminArea, country;
	 * 如果前三个都没有, 就用 postalCode, adminArea, country.
	 */
	public String getCityString() {
		String country = getCountryCode();
		if (country == null) {
			country = getCountryName();
		}
		String locality = getLocality();
		String subAdminArea = getSubAdminArea();
		// Read raw rather than through getSubLocality, so an empty string can reach the checks
		// below, and isNullOrEmptyOrNA treats it as missing.
		String subLocality = mAddress.getSubLocality();

		String[] ns = new String[] { subLocality, locality, subAdminArea,
				getAdminArea(), country, };
		if (StringUtils.isNullOrEmptyOrNA(subLocality)
				&& StringUtils.isNullOrEmptyOrNA(locality)
				&& StringUtils.isNullOrEmptyOrNA(subAdminArea)) {
			// With no city-level name, fall back to the postal code and the wider areas.
			ns = new String[] { getPostalCode(), getAdminArea(), country, };
		}

		return ignoreDuplicatesAndConcat(ns);
	}

	/**
	 * 城市描述的优先级: getSubLocality(); getLocality(); getSubAdminArea();
	 * getAdminArea();
	 * 
	 * @return the first usable one, or null
	 */
	public String getCityStringShort() {
		String[] ns = new String[] { getSubLocality(), getLocality(),
				getSubAdminArea(), getAdminArea() };
		// Returns the most specific usable name; a sublocality wins over a locality.
		for (String s : ns) {
			if (!StringUtils.isNullOrEmptyOrNA(s)) {
				return s;
			}
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * mUserEnteredLocation; private Address mAddress; private Location
	 * mLocation;
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor: user text, then address, then location.
		dest.writeString(mUserEnteredLocation);
		dest.writeParcelable(mAddress, flags);
		dest.writeParcelable(mLocation, flags);
	}

	public static final Parcelable.Creator<MyLocation> CREATOR = new Parcelable.Creator<MyLocation>() {
		public MyLocation createFromParcel(Parcel in) {
			return new MyLocation(in);
		}

		public MyLocation[] newArray(int size) {
			return new MyLocation[size];
		}
	};

	/**
	 * 
	 * @return true if the location is by location sensor.
	 */
	public boolean isByLocationSensor() {
		// Sensor fixes carry a provider name, while the Address constructor leaves it null.
		return getLocation().getProvider() != null;
	}

	public void setLocationProvider(String provider) {
		getLocation().setProvider(provider);
	}

	public float getAccuracy() {
		return mLocation.getAccuracy();
	}

	public boolean inSameCity(MyLocation otherLocation) {
		if (otherLocation == null) {
			return false;
		}
		boolean sameCountry = StringUtils.equals(getCountryCode(),
				otherLocation.getCountryCode());
		boolean sameAdminArea = StringUtils.equals(getAdminArea(),
				otherLocation.getAdminArea());
		// Country and admin area must match, and at least one of sub-admin area or locality must
		// be equal and non-null; two locations with neither part present are not in the same city.
		if (sameCountry && sameAdminArea
				&& (StringUtils.equalsButNonNull(getSubAdminArea(),
						otherLocation.getSubAdminArea()) || StringUtils
						.equalsButNonNull(getLocality(),
								otherLocation.getLocality()))) {
			return true;
		}
		return false;
	}

	public boolean hasAddress() {
		return mAddress != null;
	}

	public double getLatitude() {
		return getLocation().getLatitude();
	}

	public double getLongitude() {
		return getLocation().getLongitude();
	}

	/**
	 * for google maps API v1
	 */
	public int getLatitudeE6() {
		// Scales degrees to integer microdegrees, truncating toward zero; for example 37.7749
		// gives 37774900.
		return (int) (getLatitude() * 1E6);
	}

	/**
	 * for google maps API v1
	 */
	public int getLongitudeE6() {
		return (int) (getLongitude() * 1E6);
	}
}
