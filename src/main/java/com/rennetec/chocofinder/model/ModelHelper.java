/*
 * Static helpers that read store rows from a database cursor.
 */
package com.rennetec.chocofinder.model;

import android.database.Cursor;

import com.rennetec.chocofinder.model.StoreTable.StoreColumns;
import com.jalvetix.bespoke.base.Projection;
import com.jalvetix.bespoke.base.StringUtils;

public class ModelHelper {
    // add necessary static methods here to avoid code duplication;
    // Some of them may have lots of dependencies on the db cursor 
    // which can not be abstracted,
    
    public static String getAddress(Cursor c, Projection projection, boolean insertNewLineAfterStreet) {
        // Each column is looked up through the projection, so it must contain all five; country is
        // not read. With the flag set the result is "unit, street", a newline, then "city,
        // province, postal code"; without it all five parts go on one line, joined by
        // StringUtils.concatAndIgnoreNull using ", ".
        String unitNum = c.getString(projection.index(StoreColumns.UNIT_NUM));
        String street = c.getString(projection.index(StoreColumns.STREET));
        String city = c.getString(projection.index(StoreColumns.CITY));
        String province = c.getString(projection.index(StoreColumns.PROVINCE));
        String postalCode = c.getString(projection.index(StoreColumns.POSTAL_CODE));
        
        // the second line (city, province, postalCode)
        return insertNewLineAfterStreet
                ? (StringUtils.concatAndIgnoreNull(", ", unitNum, street) + "\n" + StringUtils.concatAndIgnoreNull(", ", city, province, postalCode))
                : StringUtils.concatAndIgnoreNull(", ", unitNum, street, city, province, postalCode); 
        
    }
}
