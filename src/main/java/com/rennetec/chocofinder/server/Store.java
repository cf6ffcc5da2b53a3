/*
 * Holds one store as parsed from the server's JSON; it is handed to the cache refresher and to
 * addStore.
 */
package com.rennetec.chocofinder.server;

public class Store {
	/**
	 * This is the id assigned by the remote server.
	 */
	public String storeId;
	public String storeName;
	public String webSiteUri;
	public String storeNote;
    public Address address;
    public int ratingCount;
    public double avgRating;
    public double myRating;
    public String formatedDistance;
    public String[] imageUrls;
    public String phoneNumber;
}
