/*
 * Builds one page of a theme preview, with content chosen by the "type" string in its arguments: a
 * scaled asset image, a sized download picture, an animated rating notice, or a grid of items that
 * open a listing by package name. For the notice page, startScaleAnimation shrinks the hand image.
 * When that animation ends, AnimationThread is handed to a single-thread executor, and it posts
 * numbered steps to AnimationHandler on the UI thread, which fills five stars and then grows the
 * second notice text in. The shared counter index is advanced by the worker and reset by start and
 * cancel, all under the fragment's lock. cancleScaleAnimation returns the page to its empty state,
 * and onDestroy shuts the executor down.
 */
package com.zenlanor.cma.clauncher.theme;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlanor.cma.clauncher.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HandlerLeak is suppressed because AnimationHandler is a non-static inner class, so it holds a
 * reference to this fragment for as long as its messages are queued.
 */
@SuppressLint("HandlerLeak") public class PreviewFragment extends Fragment {
    /**
     * Matched case-insensitively against IMAGE, DOWNLOAD, NOTICE or MORELIST; any other value, or
     * a missing one, makes onCreateView return null.
     */
    private String mType;

    //for image type
    private String mPreviewPath;

    //for notice type
    private volatile int index = 1;
    private ImageView mIvHand;
    private ScaleAnimation scaleAnimation;
    private ScaleAnimation scaleAnimation2;
    private AnimationHandler animationHandler;
    private AnimationThread animationThread;
    /**
     * Created lazily in onCreateView and kept if the view is rebuilt. Being single-threaded, a
     * second AnimationThread submitted while one runs waits for the first to finish, so two loops
     * never advance index at the same time.
     */
    private ExecutorService mPoolExecutor;
    private ImageView iv_star1;
    private ImageView iv_star2;
    private ImageView iv_star3;
    private ImageView iv_star4;
    private ImageView iv_star5;
    private TextView tv_notice2;

    /**
     * Callers must put a "type" string in the bundle, plus a "path" asset name for IMAGE; onCreate
     * reads both back through getArguments.
     */
    public static PreviewFragment newInstance(Bundle bundle) {
        PreviewFragment previewFragment = new PreviewFragment();
        previewFragment.setArguments(bundle);
        return previewFragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments were set, as newInstance does. Only IMAGE reads anything beyond the
        // type; the other branches read nothing.
        Bundle data = getArguments();
        mType = data.getString("type");
        if ("IMAGE".equalsIgnoreCase(mType)) {
            mPreviewPath = data.getString("path");
        } else if ("DOWNLOAD".equalsIgnoreCase(mType)) {
        } else if ("NOTICE".equalsIgnoreCase(mType)) {
        } else if ("MORELIST".equalsIgnoreCase(mType)) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frView = null;
        if ("IMAGE".equalsIgnoreCase(mType)) {
            frView = inflater.inflate(R.layout.preview_imageview_page, container, false);
            // If the asset cannot be decoded, bm is null and the image keeps the size given by the
            // layout.
            Bitmap bm = Util.getBitmapFromAssets(getActivity(), mPreviewPath);
            if (bm != null) {
                ImageView imgView = (ImageView) frView.findViewById(R.id.preview_theme_image);
                int height = Util.getScreenHeight(getActivity());
                float density = Util.getScreenDensity(getActivity());
                // Height is the screen height less 200 dp, and width keeps the bitmap's aspect
                // ratio using integer division. For example, a 1920 px screen at density 3 gives
                // 1920 - 600 = 1320, and a 720x1280 bitmap then gives 1320 * 720 / 1280 = 742.
                height = (int) (height - 200 * density);
                int width = height * bm.getWidth() / bm.getHeight();
                // The cast requires the ImageView's parent in preview_imageview_page to be a
                // LinearLayout. setLayoutParams is called so that the new size is applied.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgView.getLayoutParams();
                lp.height = height;
                lp.width = width;
                imgView.setLayoutParams(lp);
                imgView.setImageBitmap(bm);
            }
        } else if ("DOWNLOAD".equalsIgnoreCase(mType)) {
            frView = inflater.inflate(R.layout.preview_download_page, container, false);
            ImageView imgView = (ImageView) frView.findViewById(R.id.preview_theme_download);
            int height = Util.getScreenHeight(getActivity());
            float density = Util.getScreenDensity(getActivity());
            // Same scheme as IMAGE, but with a 132 dp margin and the ratio taken from two
            // dimension resources. For example, 1920 - 132 * 3 = 1524, and dimensions of 300 and
            // 600 px then give a width of 762.
            height = (int) (height - 132 * density);
            int width = height
                    * getActivity().getResources().getDimensionPixelSize(R.dimen.preview_download_width)
                    / getActivity().getResources().getDimensionPixelSize(R.dimen.preview_download_height);
            // The params are changed in place without calling setLayoutParams; this view has not
            // been attached or measured yet, so the sizes are read when it is first laid out.
            imgView.getLayoutParams().height = height;
            imgView.getLayoutParams().width = width;
        } else if ("NOTICE".equalsIgnoreCase(mType)) {
            frView = inflater.inflate(R.layout.preview_notice_page, container, false);
            mIvHand = (ImageView) frView.findViewById(R.id.iv_hand);
            iv_star1 = (ImageView) frView.findViewById(R.id.iv_star1);
            iv_star2 = (ImageView) frView.findViewById(R.id.iv_star2);
            iv_star3 = (ImageView) frView.findViewById(R.id.iv_star3);
            iv_star4 = (ImageView) frView.findViewById(R.id.iv_star4);
            iv_star5 = (ImageView) frView.findViewById(R.id.iv_star5);
            tv_notice2 = (TextView) frView.findViewById(R.id.tv_notice2);
            // Constructed here on the UI thread, so the no-argument Handler constructor binds it
            // to this thread's looper, and handleMessage may touch the views.
            animationHandler = new AnimationHandler();
            animationThread = new AnimationThread();
            if (mPoolExecutor == null) {
                mPoolExecutor = Executors.newSingleThreadExecutor();
            }

            // Shrinks the hand to 80% around its top-left corner over 500 ms. The star sequence
            // starts only when this ends, so the stars follow the hand's press.
            scaleAnimation = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f);
            scaleAnimation.setDuration(500);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {

                }

                @Override public void onAnimationEnd(Animation animation) {
                    // Runs the step loop off the UI thread. The executor is non-null here because
                    // it is created in the same branch before this listener can fire.
                    mPoolExecutor.execute(animationThread);
                }

                @Override public void onAnimationRepeat(Animation animation) {

                }
            });

            // Grows the second notice text from zero to full size around its centre. fillAfter
            // keeps it at full size once the animation is done instead of resetting the transform.
            scaleAnimation2 = new ScaleAnimation(0f, 1.0f, 0f, 1.0f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation2.setDuration(500);
            scaleAnimation2.setFillAfter(true);
        } else if ("MORELIST".equalsIgnoreCase(mType)) {
            frView = inflater.inflate(R.layout.preview_more_page, container, false);
            GridView gridview = (GridView) frView.findViewById(R.id.morelist);
            // Twelve entries are added in a fixed order, which becomes the grid order. Each map
            // holds a drawable id, a label, and the package name opened on click.
            ArrayList<HashMap<String, Object>> lstImageItem =
                    new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> map1 = new HashMap<String, Object>();
            map1.put("ItemImage", R.drawable.themes6);
            map1.put("ItemText", "Samsung S6 edge");
            map1.put("ItemURL", "com.cma.s6");

            HashMap<String, Object> map2 = new HashMap<String, Object>();
            map2.put("ItemImage", R.drawable.thememate8);
            map2.put("ItemText", "Huawei Mate 8");
            map2.put("ItemURL", "com.cma.mate8");

            HashMap<String, Object> map3 = new HashMap<String, Object>();
            map3.put("ItemImage", R.drawable.themeios10);
            map3.put("ItemText", "IOS 10");
            map3.put("ItemURL", "com.cma.os10");

            HashMap<String, Object> map4 = new HashMap<String, Object>();
            map4.put("ItemImage", R.drawable.toolclean);
            map4.put("ItemText", "Clean Master");
            map4.put("ItemURL", "com.mobo.clean");

            HashMap<String, Object> map5 = new HashMap<String, Object>();
            map5.put("ItemImage", R.drawable.toolprivacyguard);
            map5.put("ItemText", "Privacy Guard");
            map5.put("ItemURL", "com.mobo.applock");

            HashMap<String, Object> map6 = new HashMap<String, Object>();
            map6.put("ItemImage", R.drawable.themez5);
            map6.put("ItemText", "Sony Xperia z5");
            map6.put("ItemURL", "com.cma.z5");

            HashMap<String, Object> map7 = new HashMap<String, Object>();
            map7.put("ItemImage", R.drawable.themea8);
            map7.put("ItemText", "Samsung Galaxy A8");
            map7.put("ItemURL", "com.cma.a8");

            HashMap<String, Object> map8 = new HashMap<String, Object>();
            map8.put("ItemImage", R.drawable.themeos7);
            map8.put("ItemText", "Iphone 7");
            map8.put("ItemURL", "com.cma.i7");

            HashMap<String, Object> map9 = new HashMap<String, Object>();
            map9.put("ItemImage", R.drawable.toolflashlight);
            map9.put("ItemText", "Flashlight");
            map9.put("ItemURL", "com.mobo.flashlight");

            HashMap<String, Object> map10 = new HashMap<String, Object>();
            map10.put("ItemImage", R.drawable.gameairplane);
            map10.put("ItemText", "Airplane Game");
            map10.put("ItemURL", "com.mobo.airplane");

            HashMap<String, Object> map11 = new HashMap<String, Object>();
            map11.put("ItemImage", R.drawable.gamedonttouch);
            map11.put("ItemText", "Don`t touch the spikes");
            map11.put("ItemURL", "com.game.my.flyman");

            HashMap<String, Object> map12 = new HashMap<String, Object>();
            map12.put("ItemImage", R.drawable.themelove);
            map12.put("ItemText", "love");
            map12.put("ItemURL", "com.cma.love");

            lstImageItem.add(map1);
            lstImageItem.add(map2);
            lstImageItem.add(map3);
            lstImageItem.add(map4);
            lstImageItem.add(map5);
            lstImageItem.add(map6);
            lstImageItem.add(map7);
            lstImageItem.add(map8);
            lstImageItem.add(map9);
            lstImageItem.add(map10);
            lstImageItem.add(map11);
            lstImageItem.add(map12);

            // Only ItemImage and ItemText are bound to views. ItemURL stays in the map and is read
            // back by ItemClickListener.
            SimpleAdapter saImageItems = new SimpleAdapter(getActivity(),
                    lstImageItem,// 数据来源
                    R.layout.more_item,// more_item的XML实现
                    //动态数组与ImageItem对应的子项
                    new String[] { "ItemImage", "ItemText" },
                    //more_item.xml文件里面的ImageView和TextView ID
                    new int[] { R.id.moreImage, R.id.moreText });
            //添加并且显示
            gridview.setAdapter(saImageItems);

            gridview.setOnItemClickListener(new ItemClickListener());

        }
        // Null when mType matched no branch.
        return frView;

    }

    /**
     * Only valid after onCreateView for NOTICE, since mIvHand and scaleAnimation are set nowhere
     * else. index is set to 1 so that the sequence after the hand runs all six steps.
     */
    public synchronized void startScaleAnimation() {
        index = 1;
        // Clearing first lets a restart take effect even while the previous shrink is still
        // attached to the hand.
        mIvHand.clearAnimation();
        mIvHand.setAnimation(scaleAnimation);
        scaleAnimation.start();
    }

    /**
     * Every field is null-checked, so this can be called for any type. Steps already sent are
     * dropped, and index is set past the last step so that a running sequence stops.
     */
    public synchronized void cancleScaleAnimation() {
        if (scaleAnimation != null && scaleAnimation.isInitialized()) {
            scaleAnimation.cancel();
        }
        if (scaleAnimation2 != null && scaleAnimation2.isInitialized()) {
            scaleAnimation2.cancel();
        }
        if (iv_star1 != null) {
            iv_star1.setBackgroundResource(R.drawable.star_empty);
        }
        if (iv_star2 != null) {
            iv_star2.setBackgroundResource(R.drawable.star_empty);
        }
        if (iv_star3 != null) {
            iv_star3.setBackgroundResource(R.drawable.star_empty);
        }
        if (iv_star4 != null) {
            iv_star4.setBackgroundResource(R.drawable.star_empty);
        }
        if (iv_star5 != null) {
            iv_star5.setBackgroundResource(R.drawable.star_empty);
        }
        if (tv_notice2 != null) {
            tv_notice2.setVisibility(View.INVISIBLE);
        }
        if (animationHandler != null) {
            // Drops step messages that are queued but not yet handled, so no star fills after the
            // reset.
            animationHandler.removeCallbacksAndMessages(null);
        }
        // A worker already inside its 100 ms sleep still sends one message carrying 7 when it
        // wakes. handleMessage's default case ignores it, and the loop then exits.
        index = 7;
    }

    @Override public void onDestroy() {
        // shutdown lets an already submitted loop finish but accepts no new ones, so a hand
        // animation ending after this point cannot start another loop.
        if (mPoolExecutor != null) {
            mPoolExecutor.shutdown();
        }
        super.onDestroy();
    }

    class AnimationHandler extends Handler {
        public AnimationHandler() {
            super();
        }

        /**
         * Lets a caller choose the looper. handleMessage touches views, so that looper must be the
         * one that owns them.
         */
        public AnimationHandler(Looper L) {
            super(L);
        }

        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Steps 1 to 5 fill the matching star, and 6 reveals tv_notice2; any other value, such
            // as the 7 sent after a cancel, changes nothing. After a start, the steps arrive
            // roughly 100, 200, ... 600 ms after the hand animation ends.
            int curIndex = msg.getData().getInt("index");
            switch (curIndex) {
                case 1:
                    iv_star1.setBackgroundResource(R.drawable.star_full);
                    break;
                case 2:
                    iv_star2.setBackgroundResource(R.drawable.star_full);
                    break;
                case 3:
                    iv_star3.setBackgroundResource(R.drawable.star_full);
                    break;
                case 4:
                    iv_star4.setBackgroundResource(R.drawable.star_full);
                    break;
                case 5:
                    iv_star5.setBackgroundResource(R.drawable.star_full);
                    break;
                case 6:
                    // Clearing first detaches any earlier run, so a repeated sequence restarts the
                    // grow from zero rather than continuing a finished one.
                    tv_notice2.clearAnimation();
                    tv_notice2.setAnimation(scaleAnimation2);
                    scaleAnimation2.startNow();
                    // The text is made visible only after the animation is attached and started,
                    // so its first drawn frame already uses the animation's scale.
                    tv_notice2.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends steps 1 to 6, 100 ms apart, so about 600 ms in total. index is advanced here, off the
     * UI thread, and set by startScaleAnimation and cancleScaleAnimation, which hold the fragment's
     * lock that each step is sent under.
     */
    class AnimationThread implements Runnable {
        @Override public void run() {
            // This check reads index without the lock. The value actually sent is read again
            // inside the synchronized block, so a reset by start or cancel during the sleep is
            // seen by that step.
            while (index < 7) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt only shortens the wait; the loop carries on and still sends the
                    // step.
                    e.printStackTrace();
                }
                Message msg = new Message();
                Bundle b = new Bundle();
                // Reading, advancing and sending are done as one locked step. This keeps a
                // concurrent reset from landing between the read and the increment and then being
                // overwritten.
                synchronized (PreviewFragment.this) {
                    b.putInt("index", index);
                    msg.setData(b);
                    index++;
                    animationHandler.sendMessage(msg);
                }
            }
        }
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent,//The AdapterView where the click happened
                                View view,//The view within the AdapterView that was clicked
                                int position,//The position of the view in the adapter
                                long id//The row id of the item that was clicked
        ) {
            //在本例中position=id
            HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
            // getItemAtPosition returns the map added at that position, so this is the package
            // name stored in onCreateView; for example, the fourth cell yields map4's ItemURL.
            String packageName = (String) item.get("ItemURL");
            // Passes the package name and the hosting activity to a Util helper, which handles
            // opening the item's listing.
            Util.startGooglePlayOrByBrowser(getActivity(), packageName);
        }
    }
}
