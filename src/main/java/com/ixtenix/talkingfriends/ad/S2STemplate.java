package com.ixtenix.talkingfriends.ad;

import java.io.File;

/**
 * The S2S ad templates kept on the device.
 */
public class S2STemplate {

    /** The folder the S2S templates are downloaded to (see S2SUtil.setTemplateFile). */
    public static File getTemplatesDir() {
        // Needs the callback's activity set; the folder sits in the app's private files dir and is
        // not created here.
        return new File(AdManager.getAdManagerCallback().getActivity().getFilesDir(), "com.ixtenix.s2s");
    }
}
