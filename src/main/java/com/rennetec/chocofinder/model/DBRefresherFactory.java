/*
 * Always hands out a DBRefresherAndroid16, whatever platform version is running.
 */
package com.rennetec.chocofinder.model;

public class DBRefresherFactory {
    public static DBRefresher createRefresher() {
        return new DBRefresherAndroid16();
    }
}
