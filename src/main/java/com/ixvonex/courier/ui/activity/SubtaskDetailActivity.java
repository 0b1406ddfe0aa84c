/*
 * Shows one delivery point's detail. initData takes the shared ContainerSubtaskDetail instance and
 * the subtask id from the intent, loadData asks the server for the detail under a progress dialog,
 * and bindData copies the detail into the status, time, receiver, item and total views. Detail
 * replies go to dataHandler, and replies to the done submission made by submitDone go to
 * doneHandler. Both request bodies carry the same tokens, cid and stid. The dialog and item rows
 * are released in onDestroy.
 */
package com.ixvonex.courier.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.BaseActivity;
import com.ixvonex.courier.config.AppConstants;
import com.ixvonex.courier.domain.ContainerSubtaskDetail;
import com.ixvonex.courier.ui.view.CodeDialog;
import com.ixvonex.courier.util.ApiRequestTask;
import com.ixvonex.courier.util.AuthInfo;
import com.ixvonex.courier.util.LogUtil;
import com.lidroid.xutils.BitmapUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class SubtaskDetailActivity extends BaseActivity {

    /**
     * 配送点ID
     */
    private String subtaskId;
    private ImageButton backButton;
    private TextView statusText;
    private LinearLayout readyTimeLayout;
    private TextView readyTimeText;
    private LinearLayout startTimeLayout;
    private TextView startTimeText;
    private LinearLayout doneTimeLayout;
    private TextView doneTimeText;

    private LinearLayout itemsLayout;

    private TextView receivingNameText;
    /**
     * Package-private, like actionButton, detail, doneCodeDialog, progressDialog and the two
     * handlers, so other classes in this package can reach it.
     */
    TextView receivingMobileText;
    /**
     * 打电话
     */
    private ImageView callIcon;
    /**
     * 发短信
     */
    private ImageView smsIcon;
    private TextView receivingAddressText;
    private TextView totalText;

    private TextView commentText;
    ImageButton actionButton;
    private LinearLayout actionLayout;

    /**
     * 详情
     */
    ContainerSubtaskDetail detail;

    CodeDialog doneCodeDialog;

    /**
     * 进度对话框
     */
    ProgressDialog progressDialog;

    /**
     * dataHandler receives the reply to requestDetail and doneHandler the reply to submitDone;
     * each is built around this activity.
     */
    Handler dataHandler = new SubtaskDetailDataHandler(this);
    Handler doneHandler = new SubtaskDetailDoneHandler(this);

    @Override
    protected int getLayoutId() {
        return R.layout.activity_subtask_detail;
    }

    @Override
    protected void initData() {
        /**
         * 获取保存的任务配送点信息
         */
        detail = ContainerSubtaskDetail.getInstance();

        // Read with key SUBTASKID; if the intent lacks it the id stays null, and JSONObject.put
        // then leaves stid out of both request bodies.
        subtaskId = getIntent().getStringExtra("SUBTASKID");
    }

    @Override
    protected void loadData() {
        //请求单个任务配送点详情
        requestDetail();
        // submitDone's failure path calls onSubmitFailed on this dialog, so it has to exist before
        // any done submission is made.
        doneCodeDialog = new DoneCodeDialog(this, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            // Called right after finish so the closing screen leaves with the slide_left_in and
            // slide_right_out animations instead of the default one.
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SubtaskDetailActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SubtaskDetailActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 界面销毁时关掉对话框, 迟到的回复不再去关已不在的窗口
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Clears the inflated item rows; this uses itemsLayout, so findViews must have run before
        // the activity is destroyed.
        itemsLayout.removeAllViewsInLayout();
    }

    @Override
    protected void findViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back_title_subtaskDetail);
        statusText = (TextView) findViewById(R.id.tv_status_subtaskDetail);

        readyTimeLayout = (LinearLayout) findViewById(R.id.ll_ready_time_subtaskDetail);
        readyTimeText = (TextView) findViewById(R.id.tv_ready_time_subtaskDetail);

        startTimeLayout = (LinearLayout) findViewById(R.id.ll_start_time_subtaskDetail);
        startTimeText = (TextView) findViewById(R.id.tv_start_time_subtaskDetail);

        doneTimeLayout = (LinearLayout) findViewById(R.id.ll_done_time_subtaskDetail);
        doneTimeText = (TextView) findViewById(R.id.tv_done_time_subtaskDetail);

        itemsLayout = (LinearLayout) findViewById(R.id.ll_items_subtaskDetail);

        totalText = (TextView) findViewById(R.id.tv_total_subtaskDetail);

        receivingNameText = (TextView) findViewById(R.id.tv_receiving_name_subtaskDetail);
        receivingMobileText = (TextView) findViewById(R.id.tv_receiving_mobile_subtaskDetail);
        callIcon = (ImageView) findViewById(R.id.iv_receiving_call_subtaskDetail);
        smsIcon = (ImageView) findViewById(R.id.iv_receiving_sms_subtaskDetail);
        receivingAddressText = (TextView) findViewById(R.id.tv_receiving_address_subtaskDetail);

        commentText = (TextView) findViewById(R.id.tv_comment_subtaskDetail);
        actionButton = (ImageButton) findViewById(R.id.ib_action_subtaskDetail);
        actionLayout = (LinearLayout) findViewById(R.id.rl_action_subtaskDetail);

    }

    @Override
    protected void setListeners() {
        backButton.setOnClickListener(new BackClickListener(this));
        callIcon.setOnClickListener(new CallClickListener(this));
        smsIcon.setOnClickListener(new SmsClickListener(this));
        actionButton.setOnClickListener(new ActionClickListener(this));
    }

    /**
     * 请求配送点详情
     */
    private void requestDetail() {
        JSONObject object = new JSONObject();
        try {
            object.put("user_token", AuthInfo.getUserToken(this));
            object.put("server_token", AuthInfo.getServerToken(this));
            object.put("cid", AuthInfo.getCid(this));
            object.put("stid", subtaskId);
            // Title and message come from AppConstants; indeterminate = true shows a spinner with
            // no progress value, and cancelable = true lets the user dismiss it with Back while
            // waiting.
            progressDialog = ProgressDialog.show(this, AppConstants.PROGRESS_TITLE, AppConstants.PROGRESS_MESSAGE, true, true);

            new ApiRequestTask(AppConstants.URL_SUBTASK_DETAIL, object, dataHandler).start();
        } catch (Exception e) {
            // Closes the dialog and tells the user the request could not be made.
            progressDialog.dismiss();
            LogUtil.log(e.getMessage());
            AppConstants.showToast(this, AppConstants.MSG_REQUEST_ERROR);
        }
    }

    /**
     * 提交送达配送点 -- 完成配送点
     */
    private void submitDone(String code) {
        JSONObject object = new JSONObject();
        try {
            object.put("user_token", AuthInfo.getUserToken(this));
            object.put("server_token", AuthInfo.getServerToken(this));
            object.put("cid", AuthInfo.getCid(this));
            object.put("stid", subtaskId);
            // The body is the same as in requestDetail plus status fixed to "done" and the
            // caller's code; a null code is dropped from the body by put.
            object.put("status", "done");
            object.put("code", code);

            new ApiRequestTask(AppConstants.URL_SUBTASK_DONE, object, doneHandler).start();

        } catch (Exception e) {
            AppConstants.showToast(this, AppConstants.MSG_REQUEST_ERROR);
            LogUtil.log(e.getMessage());
            // Tells the code dialog the submission did not go out, since no reply for it will
            // reach doneHandler.
            doneCodeDialog.onSubmitFailed();
        }
    }

    /**
     * 绑定数据
     */
    final void bindData() {
        // Status is shown as received and compared with "已取消" further down, so it must not be
        // null.
        statusText.setText(detail.getStatus());
        readyTimeText.setText(detail.getReadyTime());
        // A start or done time is shown only when it is non-null; otherwise its whole row is
        // hidden.
        if (detail.getStartTime() != null) {
            startTimeText.setText(detail.getStartTime());
            startTimeLayout.setVisibility(View.VISIBLE);
        } else {
            startTimeLayout.setVisibility(View.GONE);
        }
        // A done time means the point is finished, so the row with the confirm button is hidden;
        // without one the row is shown.
        if (detail.getDoneTime() != null) {
            doneTimeText.setText(detail.getDoneTime());
            doneTimeLayout.setVisibility(View.VISIBLE);
            actionLayout.setVisibility(View.GONE);
        } else {
            doneTimeLayout.setVisibility(View.GONE);
            actionLayout.setVisibility(View.VISIBLE);
        }
        //根据配送点状态，判断是否隐藏确定送达按钮
        if (detail.getStatus().equals("已取消")) {
            actionLayout.setVisibility(View.GONE);
        }


        receivingNameText.setText(detail.getReceivingName());
        receivingMobileText.setText(detail.getReceivingMobile());
        receivingAddressText.setText(detail.getReceivingAddress());

        // Adds one row per item, index 0 to getSize() - 1, in item order; rows are appended
        // without clearing itemsLayout, so each call of bindData adds a full set.
        for (int i = 0; i < detail.getSize(); i++) {
            addItemView(i);
        }
        /**
         * 统计金额
         */
        totalText.setText("¥ " + detail.getTotal());

        // A null or empty comment leaves commentText with whatever text the layout gave it.
        if (!TextUtils.isEmpty(detail.getComment())) {
            commentText.setText(detail.getComment());
        }

    }

    /**
     * 把第size个商品的数据绑定在新的视图上
     *
     * @param size
     */
    private void addItemView(int size) {
        // size is the item's index, as passed by the loop in bindData.
        SubtaskDetailActivity.ItemViewHolder itemViewHolder = new SubtaskDetailActivity.ItemViewHolder();

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the row root's layout_ attributes are not applied; addView
        // at the end gives it the container's default layout params.
        View view = inflater.inflate(R.layout.linearlayout_item_subtaskdetail, null);

        itemViewHolder.itemLayout = (LinearLayout) view.findViewById(R.id.ll_item_inSubtask);
        itemViewHolder.itemImage = (ImageView) view.findViewById(R.id.iv_item_img_inSubtask);
        itemViewHolder.itemNameText = (TextView) view.findViewById(R.id.tv_item_name_inSubtask);
        itemViewHolder.itemDescText = (TextView) view.findViewById(R.id.tv_item_description_inSubtask);
        itemViewHolder.itemNumText = (TextView) view.findViewById(R.id.tv_item_num_inSubtask);
        itemViewHolder.itemSumText = (TextView) view.findViewById(R.id.tv_item_sum_inSubtask);

        itemViewHolder.itemNameText.setText(detail.getItemsName(size));
        itemViewHolder.itemDescText.setText(detail.getItemsDesc(size));
        // Quantity and sum get fixed prefixes, e.g. a quantity of 3 shows as x3 and a sum of 12 as
        // ¥ 12.
        itemViewHolder.itemNumText.setText("x" + detail.getItemsNum(size));
        itemViewHolder.itemSumText.setText("¥ " + detail.getItemsSum(size));
        // Kept in the holder so the click listener below, which gets the holder, has the id of the
        // tapped item.
        itemViewHolder.itemId = detail.getItemsID(size);

        // One BitmapUtils is created for the first row and reused for every later row and bindData
        // call.
        if (imageLoader == null) {
            imageLoader = new BitmapUtils(this);
        }


        imageLoader.display(itemViewHolder.itemImage, AppConstants.getImageUrl(detail.getImageId(size)));

        /**
         * 点击商品
         */
        itemViewHolder.itemLayout.setOnClickListener(new ItemClickListener(this, itemViewHolder));

        itemsLayout.addView(view);

    }

    /**
     * 保存每一个卡片的子元素
     */
    class ItemViewHolder {
        LinearLayout itemLayout;
        ImageView itemImage;
        TextView itemNameText;
        TextView itemDescText;
        TextView itemNumText;
        TextView itemSumText;
        String itemId;
    }

    private BitmapUtils imageLoader;


}
