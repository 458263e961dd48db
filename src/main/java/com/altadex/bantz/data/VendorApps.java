/*
 * Binds the ParseApps fields to the VendorApps class and gives a query sorted by ascending
 * orderNumberIndex.
 */
package com.altadex.bantz.data;

import com.parse.ParseClassName;
import com.parse.ParseQuery;

@ParseClassName("VendorApps")
public class VendorApps extends ParseApps {

    public static ParseQuery<VendorApps> getQuery() {
        return ParseQuery.getQuery(VendorApps.class)
                .orderByAscending("orderNumberIndex");
    }
}
