/*
 * Holds app-wide static settings and a registry of per-operator social account settings. Each
 * SocialConfig registers itself on construction in a static list and in a SparseArray keyed by
 * operator ID, and its chained setters then fill in the account fields. getSocialConfig picks the
 * entry for sOperatorID. If there is none, it falls back to the entry with the lowest operator ID,
 * and it returns null when no config has been built.
 */
package com.altadex.bantz.widget;

import android.util.SparseArray;

import com.altadex.bantz.fragment.KESLoginFragment;

import java.util.ArrayList;
import java.util.List;

public class AppCfgBase {
    public static Class chatInitFragment = KESLoginFragment.class;
    public static boolean hasOnboarding = true;
    public static boolean noScreenshot = true;
    public static boolean enableDCB = true;

    public static class SocialConfig {
        public int operatorID;
        public String operatorName;

        public String FacebookUser;
        public long TwitterUser;
        public String YOUTUBE_CHANNEL;
        public String YOUTUBE_PLAYLIST;
        public String InstagramUserID;

        /**
         * Registration happens before the fields are assigned. Both collections are created
         * together on first use, so socialConfigIDs is non-null whenever socialConfigs is. A
         * second config with the same operator ID replaces the first in the SparseArray, but both
         * stay in the list.
         */
        public SocialConfig(int operatorID, String operatorName) {
            if (socialConfigs == null) {
                socialConfigs = new ArrayList<>();
                socialConfigIDs = new SparseArray<AppCfgBase.SocialConfig>();
            }
            socialConfigs.add(this);
            socialConfigIDs.put(operatorID, this);
            this.operatorID = operatorID;
            this.operatorName = operatorName;
        }

        /**
         * Registers under operator ID 0 with a null name.
         */
        public SocialConfig() {
            this(0, null);
        }

        /**
         * Each setter returns this, so a config can be built in one chained expression.
         */
        public SocialConfig setFacebookUser(String fbuser) {
            FacebookUser = fbuser;
            return this;
        }

        public SocialConfig setTwitterUser(long twitterUser) {
            TwitterUser = twitterUser;
            return this;
        }

        public SocialConfig setYoutubeChannel(String  youtubeChannel) {
            YOUTUBE_CHANNEL = youtubeChannel;
            return this;
        }

        public SocialConfig setYoutubePlayList(String  youtubePlayList) {
            YOUTUBE_PLAYLIST = youtubePlayList;
            return this;
        }

        public SocialConfig setInstagramUserID(String  instagramUserID) {
            InstagramUserID = instagramUserID;
            return this;
        }
    }

    private static List<SocialConfig> socialConfigs;
    private static SparseArray<SocialConfig> socialConfigIDs;
    private static int sOperatorID = -1;

    /**
     * Only IDs of zero or more are looked up. valueAt(0) yields the smallest key because
     * SparseArray keeps keys sorted. With configs for IDs 3 and 7 and sOperatorID at -1, ID 3's
     * config is returned.
     */
    public static SocialConfig getSocialConfig() {
        SocialConfig cfg = null;
        if (socialConfigs != null) {
            if (sOperatorID >= 0)
                cfg = socialConfigIDs.get(sOperatorID);
            if ((cfg == null) && (socialConfigIDs.size() > 0))
                cfg = socialConfigIDs.valueAt(0);
        }
        return cfg;
    }
}
