/*
 * Holds a store's postal address and coordinates as received from the server.
 */
package com.rennetec.chocofinder.server;

public class Address {
	public String unitNum;
	public String street;
	
	public String city;
	public String province;
	public String country;
	public String postalCode;
	
	public double latitude;
	public double longitude;
}
