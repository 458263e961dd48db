/*
 * Read-only accessors over a Parse object that describes a linked app: titles, a visibility flag,
 * a URL scheme, an image file and a sort index.
 */
package com.altadex.bantz.data;

import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * Has no ParseClassName of its own; TalentApps and VendorApps bind these fields to their stored
 * classes.
 */
public class ParseApps extends ParseObject {

    public String getButtonTitle(){
        return getString("buttonTitle");
    }

    public String getChatButtonTitle(){
        return getString("chatButtonTitle");
    }

    public String getTitle(){
        return getString("title");
    }

    public boolean isVisible(){
        return getBoolean("isVisible");
    }

    public String getUrlScheme(){
        return getString("urlScheme");
    }

    public String getSubTitle(){
        return getString("subTitle");
    }

    public ParseFile getImage(){
        return getParseFile("image");
    }

    public int getOrderNumberIndex(){
        return getInt("orderNumberIndex");
    }
}
