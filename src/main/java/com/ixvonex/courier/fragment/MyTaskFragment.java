/*
 * Shows the courier's own tasks in three tabs (processing, done, all), each backed by its own
 * ContainerTaskList so switching tabs can reuse rows already loaded. A tab click either shows that
 * tab's cached list or, if it is empty, starts a pull-down refresh. Pull-down replaces the current
 * tab's container and fetches the first page; pull-up fetches the next page into the existing
 * container, using its size as the offset. Each request carries its target container into
 * GetTaskListHandler, which appends the reply and redraws only if that container still belongs to
 * the selected tab. The adapter groups rows under sticky date headers and exposes the same groups
 * as sections; tapping a row opens the task detail screen with that row's task ID.
 */
package com.ixvonex.courier.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixvonex.courier.HomeActivity;
import com.ixvonex.courier.R;
import com.ixvonex.courier.activity.MyTaskDetaillActivity;
import com.ixvonex.courier.domain.ContainerTaskList;
import com.ixvonex.courier.domain.TaskList;
import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.pullrefreshview.PullToRefreshBase;
import com.ixvonex.courier.pullrefreshview.PullToRefreshStickyListView;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.GsonUitls;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MyTaskFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * These strings are sent as the "status" field of each request and also decide which of the
     * three containers is the current one.
     */
    private static class TaskStatus {
        public static final String Processing = "processing";
        public static final String Done = "done";
        public static final String All = "all";
    }

    private View view;

    /**
     * Set by initData and cleared in onDestroy; when only the view is recreated, onCreateView
     * skips initData and keeps the existing containers, adapter and credentials, just rebinding
     * the new views.
     */
    private boolean isInit = false;

    private ImageButton menu;

    private StickyListHeadersListView lv_mytask;

    private PullToRefreshStickyListView pullRefresh_listview;

    private MyTaskListAdapter myAdapter;

    /**
     * Each tab keeps its own cache; a pull-down on a tab replaces its container with a new empty
     * one rather than clearing it.
     */
    private ContainerTaskList containerTaskList_done;// 已完成
    private ContainerTaskList containerTaskList_pro;// 进行中
    private ContainerTaskList containerTaskList_all;// 全部

    private Activity mContext;

    private TextView tv_progress, tv_all, tv_finished, tv_empty;
    /**
     * Remembers the highlighted tab so setSelectUI can restore its normal style; initData points
     * it at tv_progress before the first setSelectUI call.
     */
    private TextView tv_selected;

    // 用户ID
    private String userToken = "";
    /**
     * Read from shared preferences in initData and sent with every task-list request.
     */
    private String serverToken = "";
    private String userId = "";

    // 获取的条数
    private int taskLimit = 20;

    // 获取任务的类型
    private String taskStatus = TaskStatus.Processing;

    private SimpleDateFormat sdf;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_mytask, null);
        // Order matters: getelement fills the view fields that listener and initView use, and
        // initData must run before initView because setSelectUI needs mContext and tv_selected and
        // setAdapter needs myAdapter.
        getelement();
        listener();

        if (!isInit) {
            initData();
            initView();
            // Only the processing tab is loaded up front; the other tabs fetch their first page
            // when first clicked.
            getMoreTackLists(containerTaskList_pro);
        } else {
            // The recreated view is reattached to the kept adapter, and the tab highlight is
            // restored from taskStatus.
            initView();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MyTaskFragment"); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MyTaskFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isInit = false;
    }

    private void getelement() {
        menu = (ImageButton) view.findViewById(R.id.ib_menu_title_mytask);

        tv_all = (TextView) view.findViewById(R.id.tv_all_mytask);
        tv_finished = (TextView) view.findViewById(R.id.tv_finished_mytask);
        tv_progress = (TextView) view.findViewById(R.id.tv_progress_mytask);

        pullRefresh_listview = (PullToRefreshStickyListView) view
                .findViewById(R.id.pullRefresh_item_mytask);

        // The pull-to-refresh wrapper owns the sticky list; the adapter, scrolling and item clicks
        // are set on this inner list.
        lv_mytask = pullRefresh_listview.getRefreshableView();

        tv_empty = (TextView) view.findViewById(R.id.tv_empty_mytask);
    }

    private void listener() {
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.mytoggle();
            }
        });

        tv_progress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setSelectUI(tv_progress);
                taskStatus = TaskStatus.Processing;
                lv_mytask.smoothScrollToPosition(0);
                // An empty cache is loaded through doPullRefreshing, which ends in
                // onPullDownToRefresh; a filled cache is shown at once with no request.
                if (containerTaskList_pro == null
                        || containerTaskList_pro.getSize() == 0) {
                    pullRefresh_listview.doPullRefreshing(true, 0);
                } else {
                    myAdapter
                            .setContainerTaskList(containerTaskList_pro);
                    myAdapter.restore();
                }

            }
        });

        tv_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setSelectUI(tv_all);
                taskStatus = TaskStatus.All;
                lv_mytask.smoothScrollToPosition(0);
                if (containerTaskList_all == null
                        || containerTaskList_all.getSize() == 0) {
                    pullRefresh_listview.doPullRefreshing(true, 0);
                } else {
                    myAdapter.setContainerTaskList(containerTaskList_all);
                    myAdapter.restore();
                }

            }
        });

        tv_finished.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setSelectUI(tv_finished);
                taskStatus = TaskStatus.Done;
                lv_mytask.smoothScrollToPosition(0);
                if (containerTaskList_done == null
                        || containerTaskList_done.getSize() == 0) {
                    pullRefresh_listview.doPullRefreshing(true, 0);
                } else {
                    myAdapter.setContainerTaskList(containerTaskList_done);
                    myAdapter.restore();
                }

            }
        });

        pullRefresh_listview
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StickyListHeadersListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<StickyListHeadersListView> refreshView) {
                        // A fresh container makes the request start at skip 0; the adapter keeps
                        // drawing the old container until the reply arrives and the handler swaps
                        // the new one in. Replies still pending for the replaced container fill
                        // only that discarded object and are never shown.
                        ContainerTaskList mContainerTaskList = null;
                        if (taskStatus == TaskStatus.Processing) {
                            containerTaskList_pro = new ContainerTaskList();
                            mContainerTaskList = containerTaskList_pro;
                        } else if (taskStatus == TaskStatus.Done) {
                            containerTaskList_done = new ContainerTaskList();
                            mContainerTaskList = containerTaskList_done;
                        } else if (taskStatus == TaskStatus.All) {
                            containerTaskList_all = new ContainerTaskList();
                            mContainerTaskList = containerTaskList_all;
                        }
                        getMoreTackLists(mContainerTaskList);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<StickyListHeadersListView> refreshView) {
                        // Pull-up keeps the current container, so the request's skip equals the
                        // rows already loaded for this tab.
                        if (taskStatus == TaskStatus.Processing) {
                            getMoreTackLists(containerTaskList_pro);
                        } else if (taskStatus == TaskStatus.Done) {
                            getMoreTackLists(containerTaskList_done);
                        } else if (taskStatus == TaskStatus.All) {
                            getMoreTackLists(containerTaskList_all);
                        }
                    }
                });

        lv_mytask.setOnItemClickListener(this);
    }

    private void initData() {

        mContext = getActivity();

        userId = SharedPreferencesUtils.getString(mContext,
                StaticString.config_userId, "");
        serverToken = SharedPreferencesUtils.getString(mContext,
                StaticString.config_serverToken, "");
        userToken = SharedPreferencesUtils.getString(mContext,
                StaticString.config_userToken, "");

        taskStatus = TaskStatus.Processing;
        // tv_selected must be non-null before initView calls setSelectUI, which first resets the
        // previous tab.
        tv_selected = tv_progress;

        isInit = true;
        containerTaskList_pro = new ContainerTaskList();
        containerTaskList_all = new ContainerTaskList();
        containerTaskList_done = new ContainerTaskList();

        myAdapter = new MyTaskListAdapter(mContext);
    }

    private void initView() {

        if (taskStatus == TaskStatus.Processing) {
            setSelectUI(tv_progress);
        } else if (taskStatus == TaskStatus.Done) {
            setSelectUI(tv_finished);
        } else if (taskStatus == TaskStatus.All) {
            setSelectUI(tv_all);
        }

        // Loading more by pulling up is enabled, but the footer loading layout starts hidden.
        pullRefresh_listview.setPullLoadEnabled(true);
        pullRefresh_listview.getFooterLoadingLayout().setVisibility(
                View.INVISIBLE);
        // The label shows the time the view was set up, formatted as month-day hour:minute.
        pullRefresh_listview.setLastUpdatedLabel(getLastUpdateTime());

        lv_mytask.setDrawingListUnderStickyHeader(true);
        lv_mytask.setAreHeadersSticky(true);
        lv_mytask.setAdapter(myAdapter);

    }

    private String getLastUpdateTime() {

        sdf = new SimpleDateFormat("MM-dd HH:mm");

        return sdf.format(new Date(System.currentTimeMillis()));
    }

    private void setSelectUI(TextView tv) {
        // The previous tab is reset before tv is highlighted, so clicking the tab already selected
        // leaves it highlighted.
        tv_selected.setTextColor(mContext.getResources().getColor(
                R.color.text_color));
        tv_selected.setBackgroundResource(R.drawable.border_bottom);

        tv.setTextColor(mContext.getResources().getColor(R.color.main_green));
        tv.setBackgroundResource(R.drawable.mytask_tab_bottom_border);

        tv_selected = tv;
    }

    /**
     * 获取更多任务
     */
    private void getMoreTackLists(ContainerTaskList containerTaskList) {
        JSONObject jsonSend = new JSONObject();
        try {
            jsonSend.put("user_token", userToken);
            jsonSend.put("server_token", serverToken);
            jsonSend.put("cid", userId);
            jsonSend.put("limit", taskLimit);
            // Offset paging: with 40 rows already in the container, skip is 40 and the server is
            // asked for rows from the 41st on.
            jsonSend.put("skip", containerTaskList.getSize());
            // The status is the tab selected when the request is sent, while the container passed
            // in decides where the reply is stored.
            jsonSend.put("status", taskStatus);

            // The handler is created here on the calling thread, so its handleMessage runs on that
            // thread's looper; the reply is read from the Bundle keys STATUS, ERRORMSG and RES.
            new MyPostThread(
                    StaticString.URL_getTaskList, jsonSend,
                    new GetTaskListHandler(containerTaskList)).start();
        } catch (Exception e) {
            StaticString.show(mContext, StaticString.Str_UnknowError);
            LogTest.logprint(e.getMessage());
        }

    }

    /**
     * 获取任务列表的Handler
     */
    private class GetTaskListHandler extends Handler {

        /**
         * Bound when the request is made, so the reply is appended to the list it was requested
         * for even if the user has changed tab since.
         */
        private ContainerTaskList containerTaskList;

        public GetTaskListHandler(ContainerTaskList ctl) {
            containerTaskList = ctl;
        }

        @Override
        public void handleMessage(Message msg) {
            // Both completion calls are made for every reply, stopping whichever refresh indicator
            // is running.
            pullRefresh_listview.onPullDownRefreshComplete();
            pullRefresh_listview.onPullUpRefreshComplete();
            // A failed request shows the ERRORMSG text and leaves all lists unchanged.
            if (!msg.getData().getBoolean("STATUS")) {
                StaticString.show(mContext, msg.getData()
                        .getString("ERRORMSG"));
            } else {
                TaskList taskList = GsonUitls.json2Bean(msg.getData()
                        .getString("RES"), TaskList.class);
                if ("ok".equals(taskList.flag)) {
                    // An empty page on a list that already has rows means the end was reached, so
                    // nothing is added; an empty first page still goes through addData and
                    // restore, so getCount can show the empty-state view.
                    if (containerTaskList.getSize() != 0
                            && taskList.data.tasks.size() == 0) {
                        StaticString.show(mContext, "没有更多");
                    } else {
                        containerTaskList.addData(taskList);
                        // A reply for a tab left before it came only fills that tab's list; the
                        // list shown stays the selected tab's.
                        if (containerTaskList == (taskStatus == TaskStatus.Processing ? containerTaskList_pro
                                : taskStatus == TaskStatus.Done ? containerTaskList_done : containerTaskList_all)) {
                            myAdapter.setContainerTaskList(containerTaskList);
                            myAdapter.restore();
                        }
                    }

                } else {
                    // Any flag other than "ok" shows a generic error and logs the raw response.
                    StaticString.show(mContext, StaticString.Str_UnknowError);
                    LogTest.logprint(msg.getData().getString("RES"));
                }
            }
        }
    }

    /**
     * 任务列表的适配器
     */
    public class MyTaskListAdapter extends BaseAdapter implements
            StickyListHeadersAdapter, SectionIndexer {

        private LayoutInflater mInflater;

        /**
         * Start position of each date group, e.g. [0, 2, 5]; rebuilt only by restore and only when
         * the list has rows.
         */
        private int[] mSectionIndices;

        /**
         * The date of each section, in the same order as mSectionIndices.
         */
        private String[] mSectionLetters;

        private ContainerTaskList containerTaskList;

        public MyTaskListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

            containerTaskList = new ContainerTaskList();
        }

        /**
         * Only swaps the reference; the caller must then call restore to rebuild sections and
         * redraw.
         */
        public void setContainerTaskList(ContainerTaskList ctl) {
            containerTaskList = ctl;
        }

        /**
         * Records position 0 and every position whose date differs from the row before it. Dates
         * A, A, B, B, B, C give [0, 2, 5]. It reads row 0 unconditionally, so it needs a non-empty
         * list, which restore checks.
         */
        private int[] getSectionIndices() {
            ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
            String lastDate = containerTaskList.getStickdate(0);
            sectionIndices.add(0);

            for (int i = 1; i < containerTaskList.getSize(); i++) {
                // 如果日期相同 则跳过
                if (containerTaskList.getStickdate(i).equalsIgnoreCase(
                        lastDate))
                    continue;
                lastDate = containerTaskList.getStickdate(i);
                sectionIndices.add(i);
            }
            int[] sections = new int[sectionIndices.size()];
            for (int i = 0; i < sectionIndices.size(); i++) {
                sections[i] = sectionIndices.get(i);
            }
            return sections;
        }

        private String[] getSectionDate() {
            String[] letters = new String[mSectionIndices.length];
            for (int i = 0; i < mSectionIndices.length; i++) {
                // For indices [0, 2, 5] this yields the dates A, B, C.
                letters[i] = containerTaskList.getStickdate(mSectionIndices[i]);
            }
            return letters;
        }

        @Override
        public int getCount() {

            // Each count query also shows or hides tv_empty, so the empty-state view follows
            // whichever list the adapter currently holds.
            if (containerTaskList.getSize() == 0) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }

            return containerTaskList.getSize();

        }

        @Override
        public Object getItem(int position) {

            // Returns the task ID string, not a task object.
            return containerTaskList.getTaskID(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TaskListViewHolder holder;
            // View-holder reuse: a new row finds its TextViews once, and the holder is stored as
            // the tag at the end of both branches.
            if (convertView == null) {
                holder = new TaskListViewHolder();

                convertView = mInflater.inflate(
                        R.layout.listview_item_mytask, parent, false);

                holder.tv_status = (TextView) convertView
                        .findViewById(R.id.tv_item_status_mytask);
                holder.tv_time = (TextView) convertView
                        .findViewById(R.id.tv_item_time_mytask);
                holder.tv_addr = (TextView) convertView
                        .findViewById(R.id.tv_item_address_mytask);
                holder.tv_num = (TextView) convertView
                        .findViewById(R.id.tv_item_num_mytask);

            } else {
                holder = (TaskListViewHolder) convertView.getTag();
            }

            holder.taskID = containerTaskList.getTaskID(position);

            // The status text picks the badge: the waiting and delivering texts get their own
            // backgrounds, and any other value, including null, gets the done background.
            String status = containerTaskList.getTaskStatus(position);
            if (status != null) {
                if (status.equals("等待配送")) {
                    holder.tv_status
                            .setBackgroundResource(R.drawable.mytask_status_waiting);
                } else if (status.equals("正在配送")) {
                    holder.tv_status
                            .setBackgroundResource(R.drawable.mytask_status_processing);
                } else {
                    holder.tv_status
                            .setBackgroundResource(R.drawable.mytask_status_done);
                }
            } else {
                holder.tv_status
                        .setBackgroundResource(R.drawable.mytask_status_done);
            }
            holder.tv_status.setText(status);

            holder.tv_time.setText(containerTaskList.getTaskTime(position));
            holder.tv_addr.setText(containerTaskList.getTaskShopName(position)
                    + "(" + containerTaskList.getTaskShopAddr(position) + ")");
            // Shows the count from getTaskSts followed by a suffix meaning orders.
            holder.tv_num.setText(containerTaskList.getTaskSts(position) + "个订单");

            convertView.setTag(holder);

            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView,
                ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = mInflater.inflate(R.layout.sticky_list_header,
                        parent, false);
                holder.tv_header_date = (TextView) convertView
                        .findViewById(R.id.tv_item_header_date);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            // 头部显示该任务的日期
            holder.tv_header_date.setText(containerTaskList.getStickdate(
                    position));
            convertView.setTag(holder);

            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // 以日期作为头部ID，同一日期的任务归于同一头部

            return containerTaskList.getStickdate(
                    position).hashCode();
        }

        @Override
        public int getPositionForSection(int section) {
            // Section numbers out of range are clamped: with [0, 2, 5], section 7 becomes 2 and
            // returns position 5, and section -1 becomes 0.
            if (mSectionIndices.length == 0) {
                return 0;
            }

            if (section >= mSectionIndices.length) {
                section = mSectionIndices.length - 1;
            } else if (section < 0) {
                section = 0;
            }
            return mSectionIndices[section];
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns the last section starting at or before position: with [0, 2, 5], position 3
            // passes index 0 and 1 and returns 1 at index 2; position 6 falls through to the last
            // section, 2.
            for (int i = 0; i < mSectionIndices.length; i++) {
                if (position < mSectionIndices[i]) {
                    return i - 1;
                }
            }
            return mSectionIndices.length - 1;
        }

        @Override
        public Object[] getSections() {
            return mSectionLetters;
        }

        /**
         * The section arrays are rebuilt only for a non-empty list; an empty list keeps the
         * previous arrays, but notifyDataSetChanged still redraws.
         */
        public void restore() {
            if (containerTaskList.getSize() > 0) {
                mSectionIndices = getSectionIndices();
                mSectionLetters = getSectionDate();
            }

            notifyDataSetChanged();
        }

    }

    /**
     * Stored as each row's tag; onItemClick reads taskID from it, so the ID always matches what
     * getView last bound to that row.
     */
    class TaskListViewHolder {
        String taskID;
        TextView tv_status;
        TextView tv_num;
        TextView tv_time;
        TextView tv_addr;
    }

    class HeaderViewHolder {
        TextView tv_header_date;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The task ID comes from the clicked row's holder, not from position or id.
        TaskListViewHolder holder = (TaskListViewHolder) view.getTag();

        LogTest.logprint("ID " + holder.taskID + " clicked!");

        Intent intent = new Intent(mContext, MyTaskDetaillActivity.class);
        intent.putExtra("TASKID", holder.taskID);
        mContext.startActivity(intent);

        // The slide animation applies to the detail activity just started.
        mContext.overridePendingTransition(R.anim.slide_right_in,
                R.anim.slide_left_out);
    }
}
