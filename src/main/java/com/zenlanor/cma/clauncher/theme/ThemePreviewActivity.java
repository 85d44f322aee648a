/*
 * Shows a pager of theme preview pages and gets a compatible launcher onto the device so the theme
 * can be applied to it. On start it binds to DownloadService, whose Handler messages set
 * mDownloadState and restyle the bottom bar. It also asks ThemeApiService for the
 * supported-launcher list, which a local receiver stores in shared preferences. Pressing apply
 * either sends a sticky apply broadcast to an installed launcher and starts it, opens a store
 * page, or requests a version check whose reply starts a download or installs an existing file.
 * mTrigger is set before each install so the package-added receiver sends the apply broadcast once
 * the launcher appears.
 */
package com.zenlanor.cma.clauncher.theme;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenlanor.cma.clauncher.adapter.PreviewPagerAdapter;
import com.zenlanor.cma.clauncher.bean.SupportLauncherInfo;
import com.zenlanor.cma.clauncher.bean.UseablePackageInfo;
import com.zenlanor.cma.clauncher.common.PropParser;
import com.zenlanor.cma.clauncher.common.SharepreferenceUtil;
import com.zenlanor.cma.clauncher.common.Util;
import com.zenlanor.cma.clauncher.component.CustomAlertDialog;
import com.zenlanor.cma.clauncher.component.ScreenNumView;
import com.zenlanor.cma.clauncher.download.DownloadService;
import com.zenlanor.cma.clauncher.download.DownloadUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ThemePreviewActivity extends FragmentActivity {
    
    /**
     * Handles ThemeApiService's reply to the supported-launcher request and stores the raw list
     * string in preferences, where apply, updateLauncher and PackageAddedReceiver later parse it.
     */
    private class GetSupportLauncherInfoBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int httpStatusCode = intent.getIntExtra("http_status_code", 0);
            int serverCode = intent.getIntExtra("server_code", 0);
            // Integer division accepts any HTTP status from 200 to 299 (for example 204 / 100 ==
            // 2). Missing extras default to 0, which fails both tests, so nothing is written.
            if (httpStatusCode / 100 == 2 && serverCode == 100) {
                String supportLauncherInfos = intent.getStringExtra("supportLauncherInfos");
                if (supportLauncherInfos != null) {
                    SharepreferenceUtil.writeSupportLauncherInfo(context, supportLauncherInfos);
                }
            }
        }
    }
    
    /**
     * Watches system package add and remove events. It sends the theme apply broadcast to a newly
     * installed supported launcher, but only when an install was started from this screen.
     */
    private class PackageAddedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For package broadcasts the data string has the form "package:<name>", so the
            // supported names below get the same prefix before they are compared.
            String pkgName = intent.getDataString();
            String launcherInfoStr = SharepreferenceUtil.readNotNullSupportLauncherInfo(context);
            List<SupportLauncherInfo> supportLauncherInfos = Util.getSupportLauncherInfos(launcherInfoStr);
            List<String> packageNames = new ArrayList<String>();
            for (SupportLauncherInfo supportLauncherInfo : supportLauncherInfos) {
                packageNames.add("package:"+supportLauncherInfo.pkgName);
            }
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                // mTrigger is set only just before Util.installApk is called, so a supported
                // launcher installed by other means does not receive the theme.
                if (packageNames.contains(pkgName) && mTrigger) {
                    Intent receiveIntent = new Intent();
                    receiveIntent.putExtra("package", context.getPackageName());
                    receiveIntent.putExtra("filename", "320.amr");
                    receiveIntent.putExtra("property", "customize_theme.properties");
                    receiveIntent.putExtra("preview", mPreviewImages);
                    // Strips the "package:" prefix so the broadcast is limited to the launcher
                    // that was just installed.
                    receiveIntent.setPackage(pkgName.replaceFirst("package:", ""));
                    receiveIntent.setAction("cyou.cma.clauncher.theme.apply.active");
                    // A sticky broadcast stays available after it is sent, so the launcher still
                    // gets it if it registers its receiver later, for example on its first start.
                    context.sendStickyBroadcast(receiveIntent);
                }
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                if (packageNames.contains(pkgName)) {
                    // Removing a supported launcher clears the pending trigger, so a later
                    // reinstall does not apply the theme unless a new install is started here.
                    mTrigger = false;
                }
            }

        }
    }

    /**
     * Handles the reply to checkApkVersion. A valid reply with no local file starts a download. An
     * existing file whose md5 matches is installed directly. A mismatching file is deleted when it
     * is not in use.
     */
    private class VersionCheckBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int httpStatusCode = intent.getIntExtra("http_status_code", 0);
            int serverCode = intent.getIntExtra("server_code", 0);
            if (httpStatusCode / 100 == 2 && serverCode == 100) {
                String downUrl = intent.getStringExtra("url");
                String fileMd5 = intent.getStringExtra("md5");
                // A missing size defaults to 0. DownloadUtil.validateParams decides whether the
                // url, size and md5 are usable together.
                int fileSize = intent.getIntExtra("size", 0);

                if (!DownloadUtil.validateParams(downUrl, fileSize, fileMd5)) {
                    Toast.makeText(ThemePreviewActivity.this, R.string.tip_server_response_error,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The target file is named after the last part of the download URL and placed
                    // in the "Download" store folder, so repeated checks for the same URL find the
                    // same file.
                    String filename = DownloadUtil.getFilenameFromUrl(downUrl);
                    File dstFile = Util.makeStoreFile(context, "Download",
                            filename);
                    if (dstFile == null || !dstFile.exists()) {
                        startDownloadTask(fileMd5, fileSize, downUrl);
                    } else {
                        // When the md5 does not match, this path only removes the stale file and
                        // starts no download, so the user has to press again to fetch it.
                        if (DownloadUtil.contains(dstFile, fileMd5)) {
                            mTrigger = true;
                            Util.installApk(getApplicationContext(), dstFile);
                        } else {
                            if (!DownloadUtil.inUse(dstFile)) {
                                dstFile.delete();
                            }
                        }
                    }
                }
            } else if (httpStatusCode / 100 != 2) {
                String text = getString(R.string.tip_http_request_abnormal);
                Toast.makeText(ThemePreviewActivity.this, text, Toast.LENGTH_LONG).show();
            } else {
                // Closes the download or upgrade dialog that apply may have opened, so that only
                // the web dialog remains.
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
                showWebDownloadDialog(getString(R.string.dialog_download),
                        getString(R.string.tip_server_response_error));
            }
        }

    }

    private static final String EVENT_LAUNCHER_INSTALLED = "cl_installed";
    /**
     * Minimum gap in milliseconds between accepted presses. The resume button and apply share
     * mLastClickTime, so a press on either one blocks the other for a second.
     */
    private static final long BUTTON_PRESS_INTERVAL = 1000;
    private PackageAddedReceiver mPackageAddBR;
    private GetSupportLauncherInfoBroadcastReceiver mGetSupportLauncherInfoBR;
    private VersionCheckBroadcastReceiver mVersionCheckBR;
    private boolean mBound = false;
    /**
     * Set just before an APK install starts and cleared when a supported launcher is removed.
     * PackageAddedReceiver reads it to decide whether to send the apply broadcast.
     */
    private boolean mTrigger = false;
    private Button mLaunchBtn;
    private ImageView mResumeBtn;
    private ImageView mDeleteBtn;
    private ProgressBar mProgressBar;
    /**
     * Last state code reported by DownloadService through the handler. apply pauses on 1 and
     * ignores presses on 2 and 5. The resume button acts only on 2 and 5.
     */
    private int mDownloadState;
    private long mLastClickTime;
    private ScreenNumView mScreenNumView;
    /**
     * Page count: one "morelist" page, one page per preview image, and possibly one trailing
     * notice or download page. It must match the list built by buildFragment.
     */
    private int mPagerNum;
    private int mCurrentScreen = 0;
    private LinearLayout mBottomLayout;
    /**
     * Records whether the default home launcher was among the candidates found by apply.
     */
    private boolean mDefault = false;
    /**
     * Holds the most recently created dialog. Each show* method replaces it, so the button
     * listeners and VersionCheckBroadcastReceiver act on whichever dialog is current.
     */
    private CustomAlertDialog mAlertDialog;
    /**
     * Preview asset file names. They are used for the image pages and also sent as the "preview"
     * extra in the apply broadcast.
     */
    private String[] mPreviewImages;
    private String mObjectId;
    private AdView mAdView ;
    private boolean showInter = true;
    private InterstitialAd mInterstitial;
    
    private ServiceConnection mConnection = new ServiceConnection() {
        // Created while the activity is constructed, so it runs on the main thread and may touch
        // the bottom bar views directly.
        private Handler mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // arg1 carries the state code and arg2 the percentage shown on the button and the
                // progress bar.
                mDownloadState = msg.arg1;
                int progress = msg.arg2;
                switch (mDownloadState) {
                    case 0: // not download
                        initBottomLayout();
                        break;
                    case 1: // downloading
                        mLaunchBtn.setText(getString(R.string.bottom_btn_downloading_text) + progress + "%");
                        mLaunchBtn.setTextColor(getResources().getColor(R.color.brown));
                        mLaunchBtn.setBackgroundResource(R.drawable.customize_button_frame);
                        mProgressBar.setProgress(progress);
                        // Argument order is launch button, resume, delete, progress bar. While a
                        // download is running the resume button is hidden and delete stays
                        // available.
                        notifyVisibility(View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE);
                        break;
                    case 2: // pause
                    case 5: // recover
                        mLaunchBtn.setText(getString(R.string.bottom_btn_downloading_text) + progress + "%");
                        mLaunchBtn.setTextColor(getResources().getColor(R.color.brown));
                        mLaunchBtn.setBackgroundResource(R.drawable.customize_button_frame);
                        mProgressBar.setProgress(progress);
                        // In the paused and recover states the resume button is shown too, and its
                        // listener resumes the task.
                        notifyVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
                        break;
                    case 4: // downloaded
                        mLaunchBtn.setText(getString(R.string.bottom_btn_text_apply));
                        mLaunchBtn.setTextColor(getResources().getColor(R.color.white));
                        mLaunchBtn.setBackgroundColor(getResources().getColor(R.color.blue));
                        notifyVisibility(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
                        break;
                    case 6: // install
                        // The install step reads the finished file from the "download_record"
                        // preferences instead of from the message.
                        onInstallProcess();
                        break;
                    default:
                        mLaunchBtn.setText(getString(R.string.bottom_btn_text_apply));
                        mLaunchBtn.setTextColor(getResources().getColor(R.color.white));
                        mLaunchBtn.setBackgroundColor(getResources().getColor(R.color.blue));
                        notifyVisibility(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
                }
            }

        };

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            // Gives the service this handler so it can push state updates while the activity is
            // bound.
            binder.setHandler(mHandler);
            mBound = true;
            // Asks the service for its current state so the bottom bar matches an ongoing or
            // finished download after rebinding.
            initDownloadStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_preview_activity);

        // Receivers are registered before the views are set up. initAd runs last because it adds
        // the banner into the already inflated mainLayout, and onResume and onPause rely on
        // mAdView having been created here.
        registerBroadcast();
        initialize();
        initAd();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, DownloadService.class);
        // Bound in onStart and unbound in onStop. mBound keeps unbindService from running when the
        // bind failed.
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        
        // The supported-launcher list is requested again on every start, so the stored list is
        // refreshed whenever the screen becomes visible.
        getSupportLauncherInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdView.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAdView.pause();
    }


    @Override
    protected void onStop() {
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the three registrations made in onCreate: one with the system and two with
        // LocalBroadcastManager.
        unregisterBroadcast();
        mAdView.destroy();
        super.onDestroy();
    }
    
    private void registerBroadcast() {
        registerPkgAddBroadcast();
        registerVersionCheckBroadcast();
        registerGetSupportLauncherInfoBroadcast();
    }

    private void unregisterBroadcast() {
        if(mPackageAddBR != null) unregisterReceiver(mPackageAddBR);
        if(mVersionCheckBR != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(mVersionCheckBR);
        if(mGetSupportLauncherInfoBR != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(mGetSupportLauncherInfoBR);
    }

    private void initialize() {
        findViews();
        initListeners();
        initialViewPager();
        initScreenNumView();
        // Kept for startGoogleEvent.
        mObjectId = Util.getObjectId(ThemePreviewActivity.this);
    }
    private void initAd() {
        mAdView = new AdView(this);
        mAdView.setAdUnitId(getResources().getString(R.string.ad_banner_unit_id));
        mAdView.setAdSize(AdSize.BANNER);
      
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        // The banner spans the width and wraps its height. With no layout rules it sits at the top
        // of mainLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.addView(mAdView, params);
        mAdView.loadAd(new AdRequest.Builder().build());
       
        mInterstitial = new InterstitialAd(this); 
        mInterstitial.setAdUnitId(getResources().getString(R.string.ad_Interstitial_unit_id));
        mInterstitial.loadAd(new AdRequest.Builder().build());
        // The listener is attached after the first load request. On close it requests the next ad
        // so that a later page change can show one again.
        mInterstitial.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                showInter = false;
                mInterstitial.loadAd(new AdRequest.Builder().build());//本次关闭了，重新请求下一次展示数据
            }
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
            
        });
        
    }

    private void findViews() {
        mLaunchBtn = (Button) findViewById(R.id.launch_btn);

        mResumeBtn = (ImageView) findViewById(R.id.resume_button);
        mDeleteBtn = (ImageView) findViewById(R.id.delete_button);
        
        mProgressBar = (ProgressBar) findViewById(R.id.download_progress_bar);

        mScreenNumView = (ScreenNumView) findViewById(R.id.screen_indicator);
        mBottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
    }

    private void initListeners() {

        mResumeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Example: a press at 5000 ms is accepted, a press at 5600 ms is ignored because
                // 600 < 1000, and a press at 6000 ms is accepted again.
                if (System.currentTimeMillis() - mLastClickTime >= BUTTON_PRESS_INTERVAL) {
                    mLastClickTime = System.currentTimeMillis();
                    if (mDownloadState == 2 || mDownloadState == 5) {
                        resumeDownloadTask();
                    }
                }
            }
        });

        // Cancelling a download requires confirmation. The task is cancelled only from the
        // dialog's confirm button.
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = getString(R.string.tip_cancel_download);
                String msg = getString(R.string.tip_cancel_download_text);
                showCancelDownloadDialog(title, msg);
            }
        });
    }

    private void initialViewPager() {
        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        mPreviewImages = Util.getAssetsImageArray(this);
        // Example: with 3 preview images the count starts at 4, and becomes 5 when the channel is
        // "50003" or when no supported launcher is installed.
        mPagerNum = mPreviewImages.length+1;
        UseablePackageInfo useablePackageInfo = Util.getInstalledPackageInfo(this);
        boolean needDownload = false;
        
        if("50003".equals(getResources().getString(R.string.channel))){
            mPagerNum++;
        }else{
            // With no launcher installed, a trailing download page is added and needDownload tells
            // buildFragment to create it.
            if(useablePackageInfo.existPackageInfos == null || useablePackageInfo.existPackageInfos.isEmpty()){
                mPagerNum++;
                needDownload=true; 
            }
        }
        
        if(mPagerNum == 0){
            return;
        }
        mCurrentScreen = 0;
        final List<Fragment> fragments = buildFragment(needDownload);
        PreviewPagerAdapter pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(mCurrentScreen);
        // Page 0 is the "morelist" page, where the bottom bar stays hidden until an image page is
        // selected.
        mBottomLayout.setVisibility(View.INVISIBLE);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
            }

            @Override
            public void onPageSelected(int position) {
                // The first and the last page hide the bottom bar. Every page between them shows
                // the bar and the interstitial when one is loaded. With 3 images and a trailing
                // page (positions 0 to 4), the bar shows on 1 to 3. Without a trailing page the
                // last image page also hides the bar.
                if(position == mPagerNum-1||position == 0){
                    showInter =false;
                    mBottomLayout.setVisibility(View.INVISIBLE);
                } else {
                    showInter =true;
                    if(mInterstitial.isLoaded()){
                        mInterstitial.show();
                    }
                    mBottomLayout.setVisibility(View.VISIBLE);
                }
                // The fragment at the last index always gets either start or cancel on every page
                // change. It is animated only while it is selected under channel "50003".
                if(position == mPagerNum-1&&"50003".equals(getString(R.string.channel))){
                    ((PreviewFragment)fragments.get(mPagerNum -1)).startScaleAnimation();
                } else {
                    ((PreviewFragment)fragments.get(mPagerNum -1)).cancleScaleAnimation();
                }
                
                mScreenNumView.snapToPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
               
            }
            
        });
    }

    private void initScreenNumView() {
        // Called after initialialViewPager because it needs the final mPagerNum for the number of
        // indicator dots.
        mScreenNumView.initScreen(mPagerNum, mCurrentScreen);
        int dotGapValue = getResources().getDimensionPixelSize(R.dimen.screennum_gap);
        mScreenNumView.setParameters(R.drawable.ic_other_page_indicator, R.drawable.ic_current_page_indicator,
                dotGapValue);

    }

    private List<Fragment> buildFragment(boolean needDownLoad) {
        // The order here is morelist page, image pages, then the optional notice or download page.
        // This keeps list indexes equal to pager positions and fragments.get(mPagerNum - 1) equal
        // to the last page.
        List<Fragment> fragmentList = new ArrayList<Fragment>(mPagerNum);
        Bundle morebundle = new Bundle();
        morebundle.putString("type", "morelist");
        fragmentList.add(PreviewFragment.newInstance(morebundle)); 
        
        for (String previewImage : mPreviewImages) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "image");
            // Image pages get the asset name under the "preview" folder joined with the platform
            // separator.
            bundle.putString("path", "preview"+File.separator+previewImage);
            fragmentList.add(PreviewFragment.newInstance(bundle));
        }
        if("50003".equals(getResources().getString(R.string.channel))){
            Bundle bundle = new Bundle();
            bundle.putString("type", "notice");
            fragmentList.add(PreviewFragment.newInstance(bundle));
        }else{
            if(needDownLoad){
                Bundle bundle = new Bundle();
                bundle.putString("type", "download");
                fragmentList.add(PreviewFragment.newInstance(bundle));
            }
            
        }
        
        return fragmentList;
    }

    /**
     * Resets the bottom bar to the ready state: an apply-styled launch button with resume, delete
     * and the progress bar hidden.
     */
    private void initBottomLayout() {
        mLaunchBtn.setText(getString(R.string.bottom_btn_text_apply));
        mLaunchBtn.setTextColor(getResources().getColor(R.color.white));
        mLaunchBtn.setBackgroundColor(getResources().getColor(R.color.blue));
        notifyVisibility(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
    }

    public void getSupportLauncherInfo() {
        // 每次都向服务器获取最新数据
        getInfoFromNetwork();
    }

    public void getInfoFromNetwork() {
        // 获取启动器下载信息
        if(Util.isNetworkAvailable(this)){
            new PropParser(this).load("customize_theme.properties");
            String templateIdStr = Util.getTemplateId(this);
            float vCode = Util.getVerCode(this);
            // A negative version code means no usable version was found, so no request is sent.
            if(vCode < 0){
                return;
            }
            if(templateIdStr == null){
                // Fallback template id, used when Util.getTemplateId returns null.
                templateIdStr = "540fbb51e4b0fd54fe172581";
            }
            
            // The reply comes back as the local broadcast handled by
            // GetSupportLauncherInfoBroadcastReceiver.
            Intent intent = new Intent(getApplicationContext(), ThemeApiService.class);
            
            intent.setAction("cyou.cma.clauncher.theme.get.support.launcher");
            intent.putExtra("templateId", templateIdStr);
            intent.putExtra("templateVersionCode", ""+vCode);
            
            startService(intent);
        }
    }
    
    /**
     * The last-page button calls apply without the confirmation dialog, so a store launcher is
     * opened right away.
     */
    public void onClickLastPageLaunch(View view) {
        apply(false);
    }
    /**
     * Decides what an apply press does. Presses are debounced, a running download is paused, and
     * paused or recovering downloads ignore the press. Otherwise the installed launchers decide
     * between a first install, applying directly, or an upgrade.
     */
    private void apply(boolean showDialog){
        String pkgName;
        if (System.currentTimeMillis() - mLastClickTime >= BUTTON_PRESS_INTERVAL) {
            mLastClickTime = System.currentTimeMillis();
            if(mDownloadState == 1){
                pauseDownloadTask();
                return;
            }
            if(mDownloadState == 5 ||mDownloadState == 2){
                return;
            }
            UseablePackageInfo useablePackageInfo = Util.getInstalledPackageInfo(this);
            // 是否存在已安装的启动器
            if (useablePackageInfo.existPackageInfos == null || useablePackageInfo.existPackageInfos.isEmpty()) {
                // An APK left by an earlier download is installed before anything is fetched
                // again, and mTrigger is set so the theme follows once it installs.
                String filePath = DownloadUtil.getApkFilePath(this);
                if (!TextUtils.isEmpty(filePath)) {
                    mTrigger = true;
                    Util.installApk(this, new File(filePath));
                    return;
                }
                String launcherInfoStr = SharepreferenceUtil.readNotNullSupportLauncherInfo(this);
                List<SupportLauncherInfo> supportLauncherInfos = Util.getSupportLauncherInfos(launcherInfoStr);
                // An empty stored list means the supported-launcher request has not succeeded yet,
                // so there is nothing to download.
                if(supportLauncherInfos.isEmpty()){
                    Toast.makeText(this, getString(R.string.download_exception), Toast.LENGTH_LONG).show();
                }else{
                    SupportLauncherInfo gpSupportLauncherInfo = null;
                    // 渠道为GP商店
                    if("50003".equals(getString(R.string.channel))){
                        gpSupportLauncherInfo = getGpSupportInfo(supportLauncherInfos, gpSupportLauncherInfo);
                        if(gpSupportLauncherInfo == null){
                            Toast.makeText(getApplicationContext(), getString(R.string.download_exception), Toast.LENGTH_LONG).show();
                        }else{
                            if(showDialog)showGPDownloadDialog(getString(R.string.dialog_download), getString(R.string.dialog_download_text), gpSupportLauncherInfo);
                            else{
                                Util.startGooglePlayOrByBrowser(getApplicationContext(), gpSupportLauncherInfo.pkgName);
                                startGoogleEvent(gpSupportLauncherInfo);
                            }
                        }
                    }else{// 其他渠道
                        boolean isCNChina = false;
                        try {
                            // The exception is ignored and isCNChina stays false, so a missing
                            // locale still allows the store route.
                            isCNChina = this.getResources().getConfiguration().locale.getCountry().equals("CN");
                        } catch (Exception e) {
                        }
                        // The store route needs the store on the device, a non-CN locale and an
                        // entry flagged inGoogle. When any of these is missing it falls through to
                        // the direct download below.
                        if (Util.hasGP(getApplicationContext()) && !isCNChina) {
                            gpSupportLauncherInfo = getGpSupportInfo(supportLauncherInfos, gpSupportLauncherInfo);
                            if(gpSupportLauncherInfo != null)
                            {
                                if(showDialog)showGPDownloadDialog(getString(R.string.dialog_download), getString(R.string.dialog_download_text), gpSupportLauncherInfo);
                                else{
                                    Util.startGooglePlayOrByBrowser(getApplicationContext(), gpSupportLauncherInfo.pkgName);
                                    startGoogleEvent(gpSupportLauncherInfo);
                                }
                                return;
                            }
                        }
                        if(showDialog) showDownloadDialog(getString(R.string.dialog_download), getString(R.string.dialog_download_text));
                        SupportLauncherInfo supportLauncherInfo = null;
                        // Prefers the launcher saved from an earlier download. If none matches,
                        // the first supported entry is used, and the choice is saved for later.
                        pkgName = SharepreferenceUtil.readDownLoadPackageName(this);
                        for (SupportLauncherInfo info : supportLauncherInfos) {
                            if(info.pkgName.equals(pkgName)){
                                supportLauncherInfo = info;
                                break;
                            }
                        }
                        if(supportLauncherInfo == null){
                            supportLauncherInfo = supportLauncherInfos.get(0);
                        }
                        if(supportLauncherInfo != null){
                            SharepreferenceUtil.writeDownLoadPackageName(getApplicationContext(), supportLauncherInfo.pkgName);
                            // Version 0 is sent because nothing is installed.
                            // VersionCheckBroadcastReceiver handles the reply.
                            checkApkVersion(0, supportLauncherInfo.apkType, getString(R.string.channel));
                        }
                    }
                    
                }
                return;
            }
            // 已安装过启动器情况下（验证的包信息，不是下载的包信息）
            if (useablePackageInfo.useablePackageInfos != null && !useablePackageInfo.useablePackageInfos.isEmpty()) {
                // 可替换启动器大于一个；
                if (useablePackageInfo.useablePackageInfos.size() > 1) {
                    // With several usable launchers, the current default home app gets the theme
                    // if it is one of them, otherwise the first usable one does.
                    String defaultPkgName = Util.queryDefaultLauncherPackageName(getApplication());
                    mDefault = false;
                    for (PackageInfo packageInfo : useablePackageInfo.useablePackageInfos) {
                        if (packageInfo.packageName.equals(defaultPkgName)) {
                            installTheme(defaultPkgName);
                            mDefault = true;
                            break;
                        }
                    }
                    if (!mDefault) {
                        installTheme(useablePackageInfo.useablePackageInfos.get(0).packageName);
                        mDefault = false;
                    }
                    return;
                }
                // 可替换启动器只有一个，只启动；
                installTheme(useablePackageInfo.useablePackageInfos.get(0).packageName);
                return;
            }
            // 可替换启动器为空，升级已安装的启动器；
            if (useablePackageInfo.existPackageInfos == null && useablePackageInfo.existPackageInfos.isEmpty()) return;
            // Some supported launcher is installed but none can take the theme, so apply offers an
            // upgrade, installing an already downloaded APK first if one exists.
            if (useablePackageInfo.useablePackageInfos == null || useablePackageInfo.useablePackageInfos.isEmpty()) {
                String filePath = DownloadUtil.getApkFilePath(this);
                if (!TextUtils.isEmpty(filePath)) {
                    mTrigger = true;
                    Util.installApk(this, new File(filePath));
                    return;
                }
                if (useablePackageInfo.existPackageInfos.size() != 1) {
                    // With several installed launchers, the default home app is upgraded if it is
                    // one of them, otherwise the first one is.
                    String defaultPkgName = Util.queryDefaultLauncherPackageName(getApplication());
                    mDefault = false;
                    for (PackageInfo packageInfo : useablePackageInfo.existPackageInfos) {
                        if (packageInfo.packageName.equals(defaultPkgName)) {
                            updateLauncher(defaultPkgName, packageInfo.versionCode);
                            mDefault = true;
                            break;
                        }
                    }
                    if (!mDefault) {
                        updateLauncher(useablePackageInfo.existPackageInfos.get(0).packageName ,useablePackageInfo.existPackageInfos.get(0).versionCode);
                        mDefault = false;
                    }
                    return;
                }
                // 可升级启动器只有一个；
                updateLauncher(useablePackageInfo.existPackageInfos.get(0).packageName,useablePackageInfo.existPackageInfos.get(0).versionCode);
                return;
            }          
        }
    }

    /**
     * Returns the first entry flagged inGoogle, or the passed-in value when no entry is flagged.
     * Both callers pass null.
     */
    private SupportLauncherInfo getGpSupportInfo(List<SupportLauncherInfo> supportLauncherInfos,
            SupportLauncherInfo gpSupportLauncherInfo) {
        for (SupportLauncherInfo supportLauncherInfo : supportLauncherInfos) {
            if(supportLauncherInfo.inGoogle){
                gpSupportLauncherInfo = supportLauncherInfo;
                break;
            }
        }
        return gpSupportLauncherInfo;
    }

    /**
     * The bottom-bar button calls apply with a confirmation dialog before a store page is opened.
     */
    public void onClickLaunch(View view) {
        apply(true);
    }

    /**
     * Under channel "50003" only store upgrades are offered, and a matching entry that is not
     * inGoogle gets a toast. Other channels show the upgrade dialog, save the package name, and
     * send the installed versionCode with the entry's apkType to the version check. No request is
     * sent when no supported entry matches the package.
     */
    private void updateLauncher(String pkgName, int versionCode) {
        String launcherInfoStr = SharepreferenceUtil.readNotNullSupportLauncherInfo(this);
        List<SupportLauncherInfo> supportLauncherInfos = Util.getSupportLauncherInfos(launcherInfoStr);
        if("50003".equals(getString(R.string.channel))){
            for (SupportLauncherInfo supportLauncherInfo : supportLauncherInfos) {
                if(supportLauncherInfo.pkgName.equals(pkgName)){
                    if(supportLauncherInfo.inGoogle){
                        showGPDownloadDialog(getString(R.string.dialog_upgrad), getString(R.string.dialog_upgrad_text), supportLauncherInfo);
                        return;
                    }
                    else{
                        Toast.makeText(getApplicationContext(), getString(R.string.download_no_app), Toast.LENGTH_LONG).show();
                    }
                }
            }
            return;
        }
        showDownloadDialog(getString(R.string.dialog_upgrad), getString(R.string.dialog_upgrad_text));
        SharepreferenceUtil.writeDownLoadPackageName(this, pkgName);
        String appType = null;
        for (SupportLauncherInfo supportLauncherInfo : supportLauncherInfos) {
            if(supportLauncherInfo.pkgName.equals(pkgName)){
                appType = supportLauncherInfo.apkType;
                break;
            }
        }
        if(appType != null)
            checkApkVersion(versionCode, appType, getString(R.string.channel));
    }

    /**
     * The sticky apply broadcast is sent to the chosen launcher before its main activity is
     * started, so the launcher can pick the theme up when it comes to the front.
     */
    private void installTheme(String pkgName) {
        Intent intent = new Intent();
        intent.putExtra("package", getPackageName());
        intent.putExtra("filename", "320.amr");
        intent.putExtra("property", "customize_theme.properties");
        intent.putExtra("preview", mPreviewImages);
        intent.setPackage(pkgName);
        intent.setAction("cyou.cma.clauncher.theme.apply.active");
        sendStickyBroadcast(intent);

        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setPackage(pkgName);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(i);
    }

    /**
     * Cancel only closes the dialog. Confirm closes it and sends the cancel action to
     * DownloadService.
     */
    private void showCancelDownloadDialog(String title, String msg) {
        mAlertDialog = CustomAlertDialog.create(this);
        mAlertDialog.setTitle(title);
        mAlertDialog.setMessage(msg);
        mAlertDialog.setOnConfirmClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
                cancelDownloadTask();
            }
        });
        mAlertDialog.setOnCancelClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.show();
    }

    /**
     * Both buttons only close the dialog. It stays up as notice while the version check started by
     * the caller runs.
     */
    private void showDownloadDialog(String title, String msg){
        mAlertDialog = CustomAlertDialog.create(this);
        mAlertDialog.setTitle(title);
        mAlertDialog.setMessage(msg);
        mAlertDialog.setOnConfirmClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.setOnCancelClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.show();
    }

    /**
     * Confirm opens the launcher's store page and records the event. Cancel only closes the
     * dialog.
     */
    private void showGPDownloadDialog(String title,String msg, final SupportLauncherInfo gpSupportLauncherInfo){
        
        mAlertDialog = CustomAlertDialog.create(this);
        mAlertDialog.setTitle(title);
        mAlertDialog.setMessage(msg);
        mAlertDialog.setOnConfirmClick(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Util.startGooglePlayOrByBrowser(getApplicationContext(), gpSupportLauncherInfo.pkgName);
                startGoogleEvent(gpSupportLauncherInfo);
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.setOnCancelClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.show();
    }
    
    /**
     * The message is set through the auto-link setter. Confirm opens the theme site in a browser
     * task.
     */
    private void showWebDownloadDialog(String title, String msg){
        mAlertDialog = CustomAlertDialog.create(this);
        mAlertDialog.setTitle(title);
        mAlertDialog.setMessageAotoLink(msg);
        mAlertDialog.setOnConfirmClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
                final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.theme-site.example/"));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        mAlertDialog.setOnCancelClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.show();
    }
    
    private void startGoogleEvent(SupportLauncherInfo supportLauncherInfo){
            try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("download_app_type", supportLauncherInfo.apkType);
            map.put("obj_id", mObjectId);
        } catch (Exception e) {
        }
    }
    
    /**
     * DownloadService actions used here: 0 reports the current state, 1 starts, 2 resumes, 3
     * pauses, 4 cancels. Each request is sent through startService while the binding delivers the
     * state updates.
     */
    private void initDownloadStatus() {
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("action", 0);
        startService(intent);
    }

    /**
     * Forwards the url, md5 and size taken from the version-check reply.
     */
    private void startDownloadTask(String fileMd5, int fileSize, String downUrl) {

        Intent intent = new Intent(this, DownloadService.class);

        intent.putExtra("action", 1);
        intent.putExtra("md5", fileMd5);
        intent.putExtra("size", fileSize);
        intent.putExtra("url", downUrl);
        startService(intent);
    }

    private void pauseDownloadTask() {

        Intent intent = new Intent(this, DownloadService.class);

        intent.putExtra("action", 3);
        startService(intent);
    }

    private void resumeDownloadTask() {

        Intent intent = new Intent(this, DownloadService.class);

        intent.putExtra("action", 2);
        startService(intent);
    }

    private void cancelDownloadTask() {

        Intent intent = new Intent(this, DownloadService.class);

        intent.putExtra("action", 4);
        startService(intent);
    }

    /**
     * Registered with the system rather than LocalBroadcastManager because package events come
     * from the system. The "package" data scheme is required for the filter to match these
     * intents, whose data is a package: URI.
     */
    private void registerPkgAddBroadcast() {
        mPackageAddBR = new PackageAddedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(mPackageAddBR, filter);
    }

    /**
     * Local registration, so only broadcasts sent inside this process reach the version-check and
     * launcher-info receivers.
     */
    private void registerVersionCheckBroadcast() {
        mVersionCheckBR = new VersionCheckBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cyou.cma.clauncher.theme.version.callback");
        LocalBroadcastManager.getInstance(this).registerReceiver(mVersionCheckBR, filter);
    }

    private void registerGetSupportLauncherInfoBroadcast() {
        mGetSupportLauncherInfoBR = new GetSupportLauncherInfoBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cyou.cma.clauncher.theme.support.launcher.info.callback");
        LocalBroadcastManager.getInstance(this).registerReceiver(mGetSupportLauncherInfoBR, filter);
    }

    /**
     * Without a network, only a toast is shown. Otherwise ThemeApiService gets the installed
     * version, the apk type, the channel and the device SDK level.
     */
    private void checkApkVersion(int version, String apkType, String channel) {

        if (!Util.isNetworkAvailable(this)) {
            String text = getString(R.string.tip_newtwork_unavailable);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        } else {
            Intent service = new Intent(getApplicationContext(), ThemeApiService.class);
            service.setAction("cyou.cma.clauncher.theme.check.version");
            Bundle extras = new Bundle();
            extras.putInt("version", version);
            extras.putString("apkType", apkType);
            extras.putString("channel", channel);
            extras.putInt("sdkVersion", Build.VERSION.SDK_INT);            
            service.putExtras(extras);
            startService(service);
        }

    }

    /**
     * Installs only when the stored download record has status 4 and a non-empty file path. An
     * empty preference file gives status 0, and nothing happens.
     */
    private void onInstallProcess() {
        SharedPreferences sPref = getSharedPreferences("download_record", Context.MODE_PRIVATE);
        int status = sPref.getInt("status", 0);
        String filePath = sPref.getString("dst_file", "");
        if (status == 4 && !TextUtils.isEmpty(filePath)) {
            mTrigger = true;
            Util.installApk(this, new File(filePath));
        }
    }
    
    /**
     * Parameters are visibility constants for the launch button, resume button, delete button and
     * progress bar, in that order.
     */
    private void notifyVisibility(int launchBtn, int resumeBtn, int deleteBtn, int progressBar){
        mLaunchBtn.setVisibility(launchBtn);
        mResumeBtn.setVisibility(resumeBtn);
        mDeleteBtn.setVisibility(deleteBtn);
        mProgressBar.setVisibility(progressBar);
    }
    
    /**
     * Opens the store page for this app's own package.
     */
    public void  toRate(View view){
        Util.startGooglePlayOrByBrowser(getApplicationContext(), this.getPackageName());
    }
    
}
