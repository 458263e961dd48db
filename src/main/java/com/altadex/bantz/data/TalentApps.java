/*
 * Binds the ParseApps fields to the TalentApps class and gives a query sorted by ascending
 * orderNumberIndex.
 */
package com.altadex.bantz.data;

import com.parse.ParseClassName;
import com.parse.ParseQuery;

@ParseClassName("TalentApps")
public class TalentApps extends ParseApps {
    public static ParseQuery<TalentApps> getQuery() {
        return ParseQuery.getQuery(TalentApps.class)
                .orderByAscending("orderNumberIndex");
    }
}
