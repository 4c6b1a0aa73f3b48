package com.obvidex.clockwidget;

import android.app.Activity;
import android.os.Bundle;

/**
 * Help page opened from the about page of the settings: a scrolling text on how to place and set
 * up the widget.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
