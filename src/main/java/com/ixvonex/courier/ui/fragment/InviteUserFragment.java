/*
 * Shows the invite-friends page in a WebView. initWebView enables JavaScript and, where the
 * platform allows, blocks mixed content. It installs one client that drives the loading indicator
 * and cancels on SSL errors, and another that turns JavaScript alerts into dialogs. It then loads
 * the invite address with the user token, server token and cid in its query. The toggle button
 * gets its own listener in setListeners.
 */
package com.ixvonex.courier.ui.fragment;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import butterknife.Bind;

import com.blueware.agent.android.util.OneapmWebViewClient;
import com.ixvonex.courier.R;
import com.ixvonex.courier.base.BaseFragment;
import com.ixvonex.courier.config.AppConstants;
import com.ixvonex.courier.util.AuthInfo;

/**
 * 邀请好友Fragment
 */
public class InviteUserFragment extends BaseFragment {

    @Bind(R.id.wv_content)
    WebView wv_content;
    @Bind(R.id.ib_toogle)
    ImageButton ib_toogle;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_invite_user;
    }

    @Override
    protected void initViews(View view) {

    }

    @Override
    protected void setListeners() {
        ib_toogle.setOnClickListener(new ToggleClickListener(this));
    }


    /**
     * 封装WebView设置
     */
    @Override
    protected void initWebView() {
        wv_content.getSettings().setJavaScriptEnabled(true); // 启用javaScript
        // setMixedContentMode exists only from API 21, so older devices keep their default. The
        // page carries the session tokens, so nothing it loads may come over plain HTTP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wv_content.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_NEVER_ALLOW
            ); // 不允许混合内容
        }
        // Both clients are set before loadUrl, so the first page load already triggers showLoading
        // and the SSL check.
        wv_content.setWebViewClient(new PageWebViewClient());
        wv_content.setWebChromeClient(new JsAlertChromeClient()); // 用对话框显示js弹窗
        // Together these two settings make the page honour its viewport meta tag and start zoomed
        // out to fit the screen width.
        wv_content.getSettings().setUseWideViewPort(true);
        wv_content.getSettings().setLoadWithOverviewMode(true);
        wv_content.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // 设置请求网络地址
        String requestUrl = AppConstants.URL_INVITE_USER + "&user_token=" + AuthInfo.getUserToken(getHostActivity())
                + "&server_token=" + AuthInfo.getServerToken(getHostActivity()) + "&cid=" + AuthInfo.getCid(getHostActivity());
        // The values are joined with &, so the base address is expected to already end in a query
        // part.
        wv_content.loadUrl(requestUrl);
    }

    /**
     * 页面加载状态与SSL错误处理
     */
    private class PageWebViewClient extends OneapmWebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showLoading(); // 开始加载
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideLoading(); // 加载完成
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error stops the load instead of proceeding, so the page is never
            // shown over a connection that failed the check.
            handler.cancel();
        }
    }

    /**
     * 用对话框显示网页的 alert
     */
    class JsAlertChromeClient extends WebChromeClient {
        private JsAlertChromeClient() {
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            // The dialog cannot be cancelled, so the OK button, whose listener receives result, is
            // the only way to close it and let the page continue.
            new AlertDialog.Builder(InviteUserFragment.this.getHostActivity()).setTitle("提示")
                    .setMessage(message)
                    .setPositiveButton("确定", new JsAlertOkListener(this, result))
                    .setCancelable(false)
                    .show();
            /** 表示已经处理完成了当前提示，如果返回false，浏览器还会弹这个提示 */
            return true;
        }
    }

}
