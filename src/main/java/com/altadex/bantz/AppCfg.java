package com.altadex.bantz;

import com.altadex.bantz.widget.AppCfgBase;

/**
 * This app's settings; it keeps every default of AppCfgBase.
 */
public class AppCfg extends AppCfgBase {
}
