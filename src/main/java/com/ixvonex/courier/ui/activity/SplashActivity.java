/*
 * Splash screen whose data setup starts the push SDK and the monitoring agent, posts the stored
 * tokens to the server and logs device info. It also makes sure the bundled bankInfo.db is in the
 * app's files directory and schedules jumpRunnable to run five seconds later. Replies to the token
 * upload go to the SplashHandler built around this activity. Back closes the screen, and resume
 * and pause report the page to Umeng analytics.
 */
package com.ixvonex.courier.ui.activity;

import android.os.Handler;
import android.view.KeyEvent;

import com.blueware.agent.android.BlueWare;
import com.igexin.sdk.PushManager;
import com.ixvonex.courier.R;
import com.ixvonex.courier.app.HomeApplication;
import com.ixvonex.courier.base.BaseActivity;
import com.ixvonex.courier.config.AppConstants;
import com.ixvonex.courier.util.ApiRequestTask;
import com.ixvonex.courier.util.AuthInfo;
import com.ixvonex.courier.util.DeviceInfo;
import com.ixvonex.courier.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 闪屏页面
 */
public class SplashActivity extends BaseActivity {

    /**
     * 处理 网络请求返回的 数据
     */
    Handler handler = new SplashHandler(this);
    boolean hasLoaded;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    /**
     * 初始化数据
     */
    @Override
    protected void initData() {
        PushManager.getInstance().initialize(HomeApplication.getInstance());// 启动个推SDK
        BlueWare.withApplicationToken("YOUR_ONEAPM_APP_TOKEN").start(this.getApplication());
        resetLoading();
        uploadTokens();
        copyAssetIfAbsent("bankInfo.db");
        jumpRunnable = new SplashJumpRunnable(this); // 定时延迟线程
        // new Handler() binds to the looper of the thread running initData, so jumpRunnable runs
        // on that thread 5 * 1000 = 5000 ms after this post.
        new Handler().postDelayed(jumpRunnable, 5 * 1000); // 开启延时


        /** 日志 */
        LogUtil.log(DeviceInfo.getDeviceInfo(this));
    }

    @Override
    protected void findViews() {

    }

    @Override
    protected void setListeners() {

    }

    @Override
    protected void loadData() {

    }

    /**
     * 延时跳转线程
     */
    Runnable jumpRunnable;

    /**
     * 重置Loading数据
     */
    private void resetLoading() {
        hasLoaded = false;
    }

    /**
     * 上传tokens数据
     */
    private void uploadTokens() {
        // JSONObject.put drops a key whose value is null, so a missing token or cid leaves that
        // field out of the body instead of sending null.
        JSONObject object = new JSONObject();
        try {
            object.put("user_token", AuthInfo.getUserToken(this));
            object.put("server_token", AuthInfo.getServerToken(this));
            object.put("cid", AuthInfo.getCid(this));
            new ApiRequestTask(AppConstants.URL_UPLOAD_TOKENS, object, handler).start();

        } catch (Exception e) {

        }
    }

    /**
     * 文件不存在或为空时，从assets复制到应用的files目录; 先写到旁边的文件, 写完才改名, 中途失败下次重新复制
     */
    private void copyAssetIfAbsent(String assetName) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // For the call in initData the target is <files dir>/bankInfo.db; a file with at least
            // one byte counts as copied, while a zero-length one is copied again.
            File outFile = new File(getFilesDir(), assetName);
            if (outFile.exists() && outFile.length() > 0)
                return;

            in = getAssets().open(assetName);
            // A half-written bankInfo.db would pass the length check above on the next start;
            // writing under the .part name keeps such a file from ever having the final name.
            File partFile = new File(getFilesDir(), assetName + ".part");
            out = new FileOutputStream(partFile);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the asset, and each pass writes only the len bytes
            // read, so a 2500-byte asset goes out as 1024, 1024 and 452 bytes.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            partFile.renameTo(outFile);


        } catch (Exception ex) {
            // 处理异常
            ex.printStackTrace();
        } finally {
            // 出错时也关闭两个流
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the splash screen and consumes the key; every other key keeps the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashActivity");
        MobclickAgent.onPause(this);
    }
}
