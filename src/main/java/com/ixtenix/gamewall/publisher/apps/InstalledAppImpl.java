/*
 * Adapts a drawable icon, a display name and a callable into an installed app whose start method
 * runs the callable.
 */
package com.ixtenix.gamewall.publisher.apps;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.ixtenix.funnetworks.util.Logger;

import java.net.URL;
import java.util.concurrent.Callable;

public class InstalledAppImpl implements InstalledApp {
    private Drawable icon;

    private String name;

    private Callable<Boolean> runMinigame;

    public InstalledAppImpl(Drawable icon, String name, Callable<Boolean> runMinigame) {
        this.icon = icon;
        this.name = name;

        this.runMinigame = runMinigame;
    }

    /**
     * No URL is given; the icon is supplied only as a drawable.
     */
    @Override
    public URL getIconURL() {
        return null;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Any exception from the callable is logged with the app name and reported as false, the same
     * result as the callable returning false.
     */
    @Override
    public boolean start() {
        try {
            return runMinigame.call();
        } catch (Exception ex) {
            Logger.error("Can't start minigame '" + name + "' because: " + ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Resolves the icon and the name from resources once, at creation, not on each use.
     */
    public static InstalledApp create(Resources resources, int iconResourceId, int appNameId,
            Callable<Boolean> runMinigame) {
        return new InstalledAppImpl(resources.getDrawable(iconResourceId), resources
                .getString(appNameId), runMinigame);
    }
}
