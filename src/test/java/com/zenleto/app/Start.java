package com.zenleto.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as its host: launches MainActivity as the device would and
 * prints what the screen shows. Not part of the default test run; see the README.
 * -Doffline=true starts it offline; -Dlink=URL launches it with that link.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivityTest.setOnline(!Boolean.getBoolean("offline"));
        String link = System.getProperty("link", "");
        MainActivity activity = MainActivityTest.start(link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        System.out.println("preload overlay: " + shown(activity.preloadContainer));
        System.out.println("WebView:         " + shown(activity.webView));
        System.out.println("error screen:    " + shown(activity.errorContainer));
        if (activity.errorContainer.getVisibility() == View.VISIBLE) {
            System.out.println("  " + activity.errorTitleView.getText() + ": " + activity.errorMessageView.getText());
        }
        System.out.println("loading URL:     " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("user agent:      " + activity.webView.getSettings().getUserAgentString());
    }

    static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }
}
