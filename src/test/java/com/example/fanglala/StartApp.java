/*
 * Drives the app's start-up in Robolectric with native graphics, so views are really drawn, and
 * with LocalActivityHost installed as a shadow. The single test prepares the emulated device and
 * builds WelcomeActivity through its lifecycle. It then reads the Intent that WelcomeActivity
 * starts and builds that activity from the same Intent, so the extras carry over. After each
 * screen or tab change, print walks the window's view tree for visible text, and picture lays the
 * same tree out at a fixed size and draws it to a PNG.
 */
package com.example.fanglala;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.fanglala.Activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of the start: the backend stand-in, the permissions a device grants, the launch
 * of WelcomeActivity and its run on to the next screen; then it prints the texts on screen and
 * writes target/screen.png; then it taps each tab of the main screen's bar and does the same
 * (target/screen-tab0.png to screen-tab3.png). On a first run the guide waits for its go button, which it presses as
 * the user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LocalActivityHost.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        System.out.println("Backend stand-in at " + Backend.server().apiUrl());
        Application app = RuntimeEnvironment.getApplication();
        // The grants go through the shadow application, so a permission check against it finds
        // both permissions granted, as they would be on a device after the user agreed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Gives a read of the device id a fixed, non-empty value instead of whatever the emulated
        // telephony service would return.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");

        // setup() runs create, start, postCreate, resume and visible, so the welcome screen is
        // fully on screen before its views are read.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        print("WelcomeActivity", welcome);
        ViewPager guide = welcome.findViewById(R.id.vp_container);
        // isShown is true only if the pager and every ancestor are visible, so a visible pager
        // marks the first-run guide.
        if (guide.isShown()) {
            System.out.println("(first run: turning to the guide's last page and pressing its go button)");
            guide.setCurrentItem(2);
            welcome.findViewById(R.id.guide_go_button).performClick();
        }
        // peekNextStartedActivity only looks; getNextStartedActivity on the next line takes the
        // Intent off the queue.
        Backend.waitFor("the next screen", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // Resolves whatever screen WelcomeActivity chose from the Intent's component name;
        // asSubclass throws if that class is not an Activity.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = Robolectric.buildActivity(screen, next).setup().get();
        Backend.waitFor("the screen to settle", () -> true);
        print(screen.getSimpleName(), shown);
        picture(shown, "target/screen.png");

        // The main screen's four tabs, each chosen as the user does: a tap on the bottom bar.
        int[] bar = {R.id.main_tab_home, R.id.main_tab_hall, R.id.main_tab_house, R.id.main_tab_mine};
        // The loop stops at the first tab id the screen lacks, so a screen without the bottom bar
        // gets only screen.png.
        for (int i = 0; i < bar.length && shown.findViewById(bar[i]) != null; i++) {
            TextView tab = shown.findViewById(bar[i]);
            System.out.println("(tapping the tab bar's " + tab.getText() + ")");
            tab.performClick();
            // The deadline is fixed before the wait, so the condition turns true once 1.5 seconds
            // of wall-clock time have passed since the tap.
            long settle = System.currentTimeMillis() + 1500;
            Backend.waitFor("the tab to settle", () -> System.currentTimeMillis() > settle);
            print(screen.getSimpleName() + " tab " + i + " (" + tab.getText() + ")", shown);
            picture(shown, "target/screen-tab" + i + ".png");
        }
    }

    private static void picture(Activity shown, String file) throws Exception {
        View root = shown.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 1080 by 1920 before drawing, so every
        // picture has the same phone-sized frame whatever the emulated display is.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file);
    }

    private static void print(String name, Activity activity) {
        System.out.println("== " + name + " shows:");
        printTexts(activity.getWindow().getDecorView());
    }

    /**
     * Visits views depth-first in child order and prints each non-empty text. A view that is not
     * shown stops the descent, because none of its descendants can be shown either.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
