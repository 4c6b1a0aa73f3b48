/*
 * First-run introduction built on the AppIntro library with four slides. Its exits lead to
 * CategoryConfigure through loadCategory, which also clears the first-run flag. init checks that
 * flag, so later launches skip the slides and go straight to the category screen.
 */
package com.obvidex.clockwidget;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.fragments.AppIntroSampleSlider;
import com.github.paolorotolo.appintro.AppIntro;

public class IntroActivity extends AppIntro {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // If the library's setup throws, the user is sent to the category screen instead of the
        // intro.
        try {
            super.onCreate(savedInstanceState);
        }
        catch (Exception e) {
            loadCategory();
        }
    }

    @Override
    public void init(Bundle savedInstanceState) {
        addSlide(AppIntroSampleSlider.newInstance(R.layout.app_intro1));
        addSlide(AppIntroSampleSlider.newInstance(R.layout.app_intro2));
        addSlide(AppIntroSampleSlider.newInstance(R.layout.app_intro3));
        addSlide(AppIntroSampleSlider.newInstance(R.layout.app_intro4));
        // Slides are added before this check; on later runs the activity opens the category screen
        // and finishes at once.
        if (!Settings.getInstance(this).isFirstRun()) {
            loadCategory();
            finish();
            return;
        }

        // Hide status bar and Skip button.
        showStatusBar(false);
        showSkipButton(false);

        setVibrate(false);

        setDepthAnimation();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.intro_layout;
    }

    public void loadCategory() {
        // Clearing the flag here is what makes init skip the slides on the next launch.
        Settings.getInstance(this).setFirstRun(false);
        Intent intent = new Intent(this, CategoryConfigure.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("WIDGETS_UPDATE_ACTION", "");
        startActivity(intent);
    }

    @Override
    public void onSkipPressed() {
        loadCategory();
    }

    @Override
    public void onDonePressed() {
        loadCategory();
        finish();
    }

    @Override
    public void onSlideChanged() {
    }

    @Override
    public void onNextPressed() {
    }
}
