/*
 * Entry activity that only routes. It starts the intro and always finishes itself, falling back to
 * the category screen if starting the intro throws.
 */
package com.obvidex.clockwidget;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obvidex.clockwidget.config.Settings;

public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            loadIntro();
        }
        catch (Exception e) {
            loadCategory();
        }

        finish();
    }

    public void loadIntro() {
        Intent intent = new Intent(this, IntroActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void loadCategory() {
        // Clears the first-run flag before opening the category screen, the same steps as
        // IntroActivity.loadCategory.
        Settings.getInstance(this).setFirstRun(false);
        Intent intent = new Intent(this, CategoryConfigure.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("WIDGETS_UPDATE_ACTION", "");
        startActivity(intent);
    }

}
