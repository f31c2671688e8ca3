/*
 * Sets the HP build's static options, then runs the base onCreate and switches to fullscreen.
 */
package com.brivorio.android.lepton.hp;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Lepton;

public class HP extends Lepton {
    @Override public void onCreate(Bundle savedInstanceState) {
        APP_NAME = "HP";
        FILE_PROVIDER = "com.brivorio.android.lepton.hp.fileprovider";
        INSTART_ENABLED = true;
        ARCORE_ENABLED = true;

        // APP_NAME is "HP", so this evaluates to true.
        ACTUAL_MD5 = !APP_NAME.equals("LeptonQA");

        PHONE_ORIENTATION = 1;
        // PHONE_ORIENTATION is 1 and TABLET_ORIENTATION is 0, so neither LANDSCAPE_ONLY nor
        // PORTRAIT_ONLY is set.
        if (PHONE_ORIENTATION == 0)
            LANDSCAPE_ONLY = true;

        TABLET_ORIENTATION = 0;
        if (TABLET_ORIENTATION == 1)
            PORTRAIT_ONLY = true;

        // Android requires window features to be requested before content is added, so this comes
        // before super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!APP_NAME.equals("LeptonQA")){
            ContentManagerQS.BASE_URL = "http://content.example/YOUR_APP_ID";
        }
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
