/*
 * Walks the running app page by page and records each one: it prints the shown texts and
 * bottom-bar state and saves a PNG of the screen, asserting nothing. Host is used directly, not as
 * a rule, so its before and after steps do not run here. Native graphics mode makes drawing
 * produce real pixels. The qualifiers fix the screen at 360 by 640 dp at xhdpi, which is 720 by
 * 1280 pixels.
 */
package com.zenlanor.cma.clauncher.theme;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlanor.cma.clauncher.adapter.PreviewPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (README): runs the app in its host, Robolectric, and for each page in turn
 * prints what shows and writes a PNG of the screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        ThemePreviewActivity activity = host.launch();
        // Gives the theme server's answer time to arrive.
        Thread.sleep(1000);
        host.run();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        File dir = new File("target/screens");
        dir.mkdirs();
        // Each page is shown without scrolling. One second of looper time and 800 ms of real time
        // then let animations and background work settle before the final run.
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            host.run();
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(800);
            host.run();
            View screen = activity.getWindow().getDecorView();
            PreviewFragment fragment = (PreviewFragment) ((PreviewPagerAdapter) pager.getAdapter()).getItem(page);
            StringBuilder texts = new StringBuilder();
            collectTexts(fragment.getView(), texts);
            // Prints one line per page, numbered from 1, with the page type, its path or nothing,
            // and its bracketed texts.
            System.out.println("page " + (page + 1) + " of " + pager.getAdapter().getCount() + " ("
                    + fragment.getArguments().getString("type") + " " + fragment.getArguments().getString("path", "")
                    + "): " + texts);
            StringBuilder bottom = new StringBuilder();
            // Texts and the names of whichever resume, delete and progress views are shown are
            // gathered only while the bar is shown. An empty result prints as "hidden", even when
            // the bar is shown with nothing to report.
            if (activity.findViewById(R.id.bottom_layout).isShown()) {
                collectTexts(activity.findViewById(R.id.bottom_layout), bottom);
                for (int id : new int[] {R.id.resume_button, R.id.delete_button, R.id.download_progress_bar}) {
                    if (activity.findViewById(id).isShown()) {
                        bottom.append(activity.getResources().getResourceEntryName(id)).append(' ');
                    }
                }
            }
            System.out.println("  bottom bar: " + (bottom.length() == 0 ? "hidden" : bottom));
            // The bitmap matches the decor view's laid-out size; PNG is lossless, so the quality
            // argument of 100 has no effect.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File(dir, "page" + (page + 1) + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * Walks the tree depth first and skips any view that is not shown, along with its children;
     * each TextView, buttons included, adds its text in brackets.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            texts.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
