/*
 * Checks the theme preview screen as the launcher activity builds it. It covers the pager's pages
 * under each resource qualifier, the page dots, the bottom bar and banner, the ad configuration
 * logged at start, the more-list links, and the notice page's star animation and rate link. Each
 * test launches through Host and reads pages through the pager adapter. It moves between pages
 * with select, which runs the looper so page-change work is done before any assertion. Without
 * qualifiers the notice page comes last; under mcc999 a download page does.
 */
package com.zenlanor.cma.clauncher.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.zenlanor.cma.clauncher.adapter.PreviewPagerAdapter;
import com.zenlanor.cma.clauncher.common.SharepreferenceUtil;
import com.zenlanor.cma.clauncher.component.ScreenNumView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PreviewScreenTest {
    @Rule
    public final Host host = new Host();
    private ThemePreviewActivity activity;
    private ViewPager pager;

    private void launch() throws Exception {
        activity = host.launch();
        pager = (ViewPager) activity.findViewById(R.id.view_pager);
    }

    /**
     * Reads the page's fragment through the adapter; its arguments "type" and "path" tell what the
     * page is.
     */
    private PreviewFragment page(int position) {
        return (PreviewFragment) ((PreviewPagerAdapter) pager.getAdapter()).getItem(position);
    }

    private void select(int position) {
        // Passing false jumps without a scroll animation, and run() then handles the page-change
        // work posted to the main looper.
        pager.setCurrentItem(position, false);
        host.run();
    }

    private static int resId(android.graphics.drawable.Drawable drawable) {
        // Robolectric records the resource each drawable was loaded from, so images are compared
        // by resource id.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Requires one dot per page; the current dot is the one drawn with ic_current_page_indicator,
     * the last such dot wins, and the result is -1 if none is.
     */
    private int currentDot() {
        ScreenNumView dots = (ScreenNumView) activity.findViewById(R.id.screen_indicator);
        assertEquals(pager.getAdapter().getCount(), dots.getChildCount());
        int current = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (resId(((ImageView) dots.getChildAt(i)).getDrawable()) == R.drawable.ic_current_page_indicator) {
                current = i;
            }
        }
        return current;
    }

    private String lastPageType() {
        return page(pager.getAdapter().getCount() - 1).getArguments().getString("type");
    }

    @Test
    public void appStartSetsUpTheAdNetworkWithTheLoggedJson() throws Exception {
        // The first log line tagged "@@@" must be JSON whose "native" array has the interstitial
        // entry first and the banner entry second.
        JSONArray config = new JSONObject(ShadowLog.getLogsForTag("@@@").get(0).msg).getJSONArray("native");
        // Each pid is expected to be its string resource followed by one space, while each first
        // fbids entry matches its resource exactly.
        assertEquals(host.app.getString(com.zenlanor.cma.clauncher.theme.v5523a5d01fe6dd2c4a3e39a2.R.string.bd_interstitial_pid) + " ", config.getJSONObject(0).getString("pid"));
        assertEquals(host.app.getString(com.zenlanor.cma.clauncher.theme.v5523a5d01fe6dd2c4a3e39a2.R.string.bd_fbid), config.getJSONObject(0).getJSONArray("fbids").getString(0));
        assertEquals(host.app.getString(com.zenlanor.cma.clauncher.theme.v5523a5d01fe6dd2c4a3e39a2.R.string.bd_banner_pid) + " ", config.getJSONObject(1).getString("pid"));
        assertEquals(host.app.getString(com.zenlanor.cma.clauncher.theme.v5523a5d01fe6dd2c4a3e39a2.R.string.bd_fbid_banner), config.getJSONObject(1).getJSONArray("fbids").getString(0));
    }

    @Test
    public void storeChannelPagesDotsBottomBarAndBanner() throws Exception {
        launch();
        View bottom = activity.findViewById(R.id.bottom_layout);
        // Without qualifiers there are five pages, with a more list first and the notice page
        // last; the bottom bar shows on page 2 and is hidden on the first and last.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("morelist", page(0).getArguments().getString("type"));
        assertEquals("notice", lastPageType());
        assertEquals(0, currentDot());
        assertEquals(View.INVISIBLE, bottom.getVisibility());
        select(2);
        assertEquals(2, currentDot());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        select(4);
        assertEquals(4, currentDot());
        assertEquals(View.INVISIBLE, bottom.getVisibility());
        ViewGroup main = (ViewGroup) activity.findViewById(R.id.mainLayout);
        // The banner AdView must be the last child of the main layout.
        assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof AdView);
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void directChannelHasTheDownloadPageOnlyWithoutALauncher() throws Exception {
        launch();
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("download", lastPageType());
        // Ending the first screen and its services mid-test lets the second launch read the newly
        // written launcher list and installed package from scratch.
        host.after();

        // The list names the lite package with minVersionCode 12, and it is installed at
        // versionCode 3. With it present the download page is left out, leaving four pages that
        // end in an image page, and the bottom bar stays hidden there.
        SharepreferenceUtil.writeSupportLauncherInfo(host.app,
                "[{\"pkgName\":\"com.cma.launcher.lite\",\"apkType\":\"lite\",\"inGoogle\":false,\"minVersionCode\":12}]");
        host.install("com.cma.launcher.lite", 3);
        launch();
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("image", lastPageType());
        select(3);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bottom_layout).getVisibility());
    }

    @Test
    public void imagePageIsSizedFromTheScreenHeightAndTheBitmap() throws Exception {
        launch();
        assertEquals("preview/preview1.png", page(1).getArguments().getString("path"));
        ImageView image = (ImageView) page(1).getView().findViewById(R.id.preview_theme_image);
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The height is the screen height less 200 dp, and the width keeps a 720 by 1280 ratio,
        // multiplied before dividing. At 1280 px high and density 2, height = 1280 - 400 = 880 and
        // width = 880 * 720 / 1280 = 495.
        int height = (int) (metrics.heightPixels - 200 * metrics.density);
        assertEquals(height, image.getLayoutParams().height);
        assertEquals(height * 720 / 1280, image.getLayoutParams().width);
        assertTrue(image.getDrawable() != null);
    }

    @Test
    public void moreListOpensTheStoreOrTheBrowser() throws Exception {
        launch();
        GridView grid = (GridView) page(0).getView().findViewById(R.id.morelist);
        // The list has twelve entries. While nothing on the device handles market: links, the
        // first entry opens its https store page.
        assertEquals(12, grid.getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals("https://play.google.com/store/apps/details?id=com.cma.s6",
                shadowOf(host.app).getNextStartedActivity().getDataString());

        // Registers an activity with a VIEW, DEFAULT, market: filter, so market: intents now
        // resolve and the last entry opens a market: link.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(store, filter);
        grid.performItemClick(null, 11, 11);
        assertEquals("market://details?id=com.cma.love", shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void noticePagePlaysTheStarsAndResetsWhenLeft() throws Exception {
        // Remembers the threads present before launch, so only threads started by this test are
        // counted at the end.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        launch();
        select(4);
        View notice = page(4).getView();
        TextView notice2 = (TextView) notice.findViewById(R.id.tv_notice2);
        // The second notice line starts hidden. 600 ms of looper time lets the animation begin,
        // and await runs until the background steps have made the line visible with all five stars
        // full.
        assertEquals(View.INVISIBLE, notice2.getVisibility());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(600));
        host.await(() -> notice2.getVisibility() == View.VISIBLE);
        for (int id : new int[] {R.id.iv_star1, R.id.iv_star2, R.id.iv_star3, R.id.iv_star4, R.id.iv_star5}) {
            assertEquals(R.drawable.star_full, resId(notice.findViewById(id).getBackground()));
        }
        select(3);
        // Leaving the page resets it at once: the line is hidden and the last star is empty again.
        assertEquals(View.INVISIBLE, notice2.getVisibility());
        assertEquals(R.drawable.star_empty, resId(notice.findViewById(R.id.iv_star5).getBackground()));

        // Left far enough, the page gets a new view; left while its stars play, none fills after
        // the reset. Both plays ran on the page's one thread.
        select(1);
        select(4);
        View again = page(4).getView();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The test leaves mid-play, then waits 800 ms of real time and runs the looper, giving any
        // leftover steps the chance to post; none may change the reset view.
        select(3);
        Thread.sleep(800);
        host.run();
        assertEquals(View.INVISIBLE, again.findViewById(R.id.tv_notice2).getVisibility());
        assertEquals(R.drawable.star_empty, resId(again.findViewById(R.id.iv_star1).getBackground()));
        // Threads from the default executor thread factory are named "pool-N-thread-M", so this
        // counts the executor threads started since launch.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !threads.contains(thread) && thread.getName().startsWith("pool-")).count());
    }

    @Test
    public void rateOpensTheThemesOwnStorePage() throws Exception {
        launch();
        select(4);
        ArrayList<View> rate = new ArrayList<>();
        // The rate link is found by its text and must open the store page for the app's own
        // package.
        page(4).getView().findViewsWithText(rate, activity.getString(R.string.preview_notice_text3),
                View.FIND_VIEWS_WITH_TEXT);
        rate.get(0).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                shadowOf(host.app).getNextStartedActivity().getDataString());
    }
}
