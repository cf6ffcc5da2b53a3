/*
 * Carries the updated average rating and rating count as strings.
 */
package com.rennetec.chocofinder.server;

public class Rating {
    public String iphone_rating, num_iphone_ratings;
}
