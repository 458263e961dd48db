package com.altadex.bantz;

import com.altadex.bantz.data.EmojiPackage;

/**
 * Implemented by the activity that sells packages; fragments cast their context to it.
 */
public interface PlayStoreInterface {
    void purchasePackage(boolean fromPackageList, EmojiPackage emojiPackage);
}
