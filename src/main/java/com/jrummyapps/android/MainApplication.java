/*
 * Once the application has been created, every getResources call on it returns one lazily built
 * ThemedResources that wraps the base resources with the current AppTheme. Before that, callers
 * get the plain base resources.
 */
package com.jrummyapps.android;

import android.content.res.Resources;

import com.jrummyapps.android.app.BaseApplication;
import com.jrummyapps.android.theme.AppTheme;
import com.jrummyapps.android.theme.ThemedResources;

public class MainApplication extends BaseApplication {

    /**
     * False until onCreate has run AppTheme.init, so any earlier caller gets the unwrapped
     * resources.
     */
    private boolean resourcesReady;
    private ThemedResources resourcesWrapper;

    /**
     * Returns the themed resources once the application has been created
     */

    @Override
    public Resources getResources() {
        if (!resourcesReady) return super.getResources();
        if (resourcesWrapper == null) {
            // Built on the first call after onCreate and then reused.
            resourcesWrapper = new ThemedResources(AppTheme.get(), super.getResources());
        }
        return resourcesWrapper;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppTheme.init(this, super.getResources());
        // Set only after AppTheme.init, so the wrapper is never built before the theme is
        // initialized.
        resourcesReady = true;
    }
}
