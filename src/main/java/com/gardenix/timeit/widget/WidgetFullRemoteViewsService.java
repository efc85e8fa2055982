/*
 * Hands the host a new WidgetFullRemoteViewsFactory, built on the application context, for each
 * list adapter intent it binds with.
 */
package com.gardenix.timeit.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetFullRemoteViewsService extends RemoteViewsService {

    private static final String TAG = "RemoteViewsService";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetFullRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
