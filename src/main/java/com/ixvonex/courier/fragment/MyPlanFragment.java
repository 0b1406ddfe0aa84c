/*
 * Shows a weekly work schedule as a grid, fetched from the server for this week or next, and lets
 * the user toggle cells and save them. onCreateView finds the views, resets to this week and posts
 * a request through MyPostThread. getScheduleListHandler parses the reply into a
 * ContainerScheduleList and attaches myAdapter, which draws a title row, a weekday column and the
 * status cells. Cells drawn as rest, and cells toggled in onItemClick, are kept in restCells keyed
 * by grid position. The save button joins their coordinates into actionCoords, and updateSchedule
 * posts them with the current week; restCells is cleared on each week switch and each initData.
 */
package com.ixvonex.courier.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvonex.courier.HomeActivity;
import com.ixvonex.courier.R;
import com.ixvonex.courier.base.MyBaseAdapter;
import com.ixvonex.courier.domain.ContainerScheduleList;
import com.ixvonex.courier.domain.ScheduleList;
import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.GsonUitls;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own grid item click listener, attached in initGridView.
 */
public class MyPlanFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	private View view;
	private Context mContext;
	
	private ImageButton menu;

	private Button btn_thisweek;
	private Button btn_nextweek;
	private Button btn_save;
	private GridView gv_planlist;
	private ProgressBar pb_loading;
	
	/**
	 * These are the values sent as the week field. week is only ever assigned one of these two
	 * fields, which lets getWeekOfDateStatus compare it by reference.
	 */
	private String thisWeek = "this";
	private String nextWeek = "next";
	private String week = thisWeek;
	/**
	 * Rebuilt from each successful fetch. The adapter, the click handler and the status lookups
	 * all read it.
	 */
	private ContainerScheduleList containerScheduleList;
	private ScheduleList scheduleList;
	
	/**
	 * Built by the save listener just before updateSchedule reads it, as a bracketed list such as
	 * [(2,1),(3,2)].
	 */
	private String actionCoords = "";
	/**
	 * Maps grid position to a "(column,row)" string for the cells to send on save. null means
	 * nothing has been collected for the shown week, which the save button treats as nothing to
	 * save.
	 */
	private Map<Integer, String> restCells;
	
	
	/**
	 * Content view of the last clicked cell, set in onItemClick.
	 */
	private TextView tmpTextView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_myplan, null);
		mContext = getActivity();
		// getelement must run first, since initData and listener both use the views it assigns.
		getelement();
		initData();
		listener(); 
		return view;
	}

	private void getelement(){
		menu = (ImageButton) view.findViewById(R.id.ib_menu_title_myplan);

		btn_thisweek = (Button) view.findViewById(R.id.btn_thisweek);
		btn_nextweek = (Button) view.findViewById(R.id.btn_nextweek);
		gv_planlist = (GridView) view.findViewById(R.id.gv_planlist_myplan);
		btn_save = (Button) view.findViewById(R.id.btn_save_myplan);
		pb_loading = (ProgressBar) view.findViewById(R.id.pb_loading_myplan);
	}
	
	/**
	 * Puts the week buttons in the this-week state, with this week highlighted and not clickable,
	 * then starts a fetch. onResume also calls it, so every return to the page refetches this
	 * week.
	 */
	private void initData(){
		btn_thisweek.setTextColor(getResources().getColor(R.color.main_green));
		btn_nextweek.setTextColor(getResources().getColor(R.color.my_white));
		btn_thisweek.setBackgroundColor(getResources().getColor(R.color.my_white));
		btn_nextweek.setBackgroundColor(getResources().getColor(R.color.main_green));
		btn_thisweek.setClickable(false);
		btn_nextweek.setClickable(true);
		week = thisWeek;
		// 回到本页时显示本周, 上次未保存的另一周的格子不带过来
		restCells = null;
		getScheduleList();
	}
	
	
	/**
	 * A fresh myAdapter is attached on each successful fetch so the grid redraws from the new
	 * containerScheduleList. A null model leaves the grid untouched.
	 */
	private void initGridView(ContainerScheduleList sl) {
		if (sl != null) {
			gv_planlist.setNumColumns(sl.getCol());
			gv_planlist.setAdapter(new myAdapter());
			gv_planlist.setOnItemClickListener(this);
		}
	}
	
	private void listener(){
		menu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HomeActivity.mytoggle();
			}
		});


		btn_thisweek.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The map belongs to the displayed week. It is dropped before fetching the other
				// week so cells from one week are not saved against the other.
				restCells = null;
				btn_thisweek.setTextColor(getResources().getColor(R.color.main_green));
				btn_nextweek.setTextColor(getResources().getColor(R.color.my_white));
				btn_thisweek.setBackgroundColor(getResources().getColor(R.color.my_white));
				btn_nextweek.setBackgroundColor(getResources().getColor(R.color.main_green));
				btn_thisweek.setClickable(false);
				btn_nextweek.setClickable(true);
				week = thisWeek;
				// The progress bar shows and the grid hides until getScheduleListHandler answers;
				// only an ok reply makes the grid visible again.
				pb_loading.setVisibility(View.VISIBLE);
				gv_planlist.setVisibility(View.INVISIBLE);
				getScheduleList();
			}
		});
		
		btn_nextweek.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cleared for the same reason as in the this-week listener.
				restCells = null;
				btn_thisweek.setTextColor(getResources().getColor(R.color.my_white));
				btn_nextweek.setTextColor(getResources().getColor(R.color.main_green));
				btn_thisweek.setBackgroundColor(getResources().getColor(R.color.main_green));
				btn_nextweek.setBackgroundColor(getResources().getColor(R.color.my_white));
				btn_thisweek.setClickable(true);
				btn_nextweek.setClickable(false);
				week = nextWeek;
				pb_loading.setVisibility(View.VISIBLE);
				gv_planlist.setVisibility(View.INVISIBLE);
				getScheduleList();
			}
		});
		
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// restCells is created the first time a rest cell is drawn or a content cell is
				// clicked, so null here means neither happened for this week.
				if(restCells!=null){
					actionCoords = "";
					// Entries are joined in HashMap order, not grid order. For example, values
					// (2,1) and (3,2) give "(2,1),(3,2),", and the trailing comma is then cut to
					// give "[(2,1),(3,2)]".
					for (Map.Entry<Integer, String> e:restCells.entrySet())
					{
						String str =	e.getValue();
						if(str!=null)
						{					
							actionCoords+=str+",";
						}
					}
					if(!actionCoords.isEmpty()){
						actionCoords = '['+actionCoords.substring(0,actionCoords.length()-1) +']';
					}else {
						// A map emptied by clicks, for example after every rest cell was clicked
						// off, is still sent, as [].
						actionCoords="[]";
					}
					LogTest.logprint(actionCoords);
					updateSchedule();
				}else{
					StaticString.show(mContext, "已保存");
				}
			}
		});
	}
	
	// 更新排班表
	Handler updateScheduleHandler = new Handler(){
		// A false STATUS carries ERRORMSG. Otherwise RES must be JSON whose flag is ok to get the
		// success toast, and any parse error counts as a failed save.
		public void handleMessage(android.os.Message msg) {
			if(msg.getData().getBoolean("STATUS")){
				try {
					JSONObject json = new JSONObject(msg.getData().getString("RES"));
					if (json.getString("flag").equals("ok")) {
						StaticString.show(mContext, StaticString.Str_saveSuccess_myplan);
					} else {
						StaticString.show(mContext, StaticString.Str_saveError_myplan);
					}
				} catch (Exception e) {
					StaticString.show(mContext, StaticString.Str_saveError_myplan);
				}
			}else{
				StaticString.show(mContext, msg.getData().getString("ERRORMSG"));
			}
			
		};
	};
	
	/**
	 * Sends the same user id and tokens as getScheduleList plus the week and actionCoords, so the
	 * save listener must set actionCoords first. actionCoords is put as a string value, not as a
	 * JSON array.
	 */
	private void updateSchedule(){
		JSONObject jsonSend = new JSONObject();
		try {
			jsonSend.put("cid", SharedPreferencesUtils.getString(mContext, StaticString.config_userId, ""));
			jsonSend.put("user_token", SharedPreferencesUtils.getString(mContext, StaticString.config_userToken, ""));
			jsonSend.put("server_token", SharedPreferencesUtils.getString(mContext, StaticString.config_serverToken, ""));
			jsonSend.put("week", week);
			jsonSend.put("indexs", actionCoords);

			MyPostThread postThread = new MyPostThread(StaticString.URL_UpdateSchedule, jsonSend,updateScheduleHandler);
			postThread.start();
		} catch (Exception e) {
			// The reply comes back through updateScheduleHandler. A failure here is only logged,
			// with no toast.
			LogTest.logprint("网络访问失败");
		}
	}	
	
	// 获取排班信息
		Handler getScheduleListHandler = new Handler() {
			// On flag ok the reply is wrapped in a new ContainerScheduleList and the grid is
			// rebuilt. On any other outcome the grid visibility is left as it was, so after a week
			// switch the grid stays hidden.
			public void handleMessage(Message msg) {
				// 每个回复都结束加载, 失败的也是
				pb_loading.setVisibility(View.GONE );
				if (msg.getData().getBoolean("STATUS")) {
					// 解析
					scheduleList = GsonUitls.json2Bean(msg.getData().getString("RES"), ScheduleList.class);
					LogTest.logprint("getScheduleListHandler:" + msg.getData().getString("RES"));
					if ("ok".equals(scheduleList.flag)) {
						
						gv_planlist.setVisibility(View.VISIBLE);
						
								 containerScheduleList = new ContainerScheduleList(scheduleList);
								initGridView(containerScheduleList);
						
					} else {
						StaticString.show(mContext, StaticString.Str_UnknowError);
						LogTest.logprint("数据解析失败！");
					}
				} else {
					StaticString.show(mContext,msg.getData().getString("ERRORMSG") + "");
				}
			};
		};

	/**
	 * Posts the stored user id and tokens, each falling back to an empty string when unset, with
	 * the current week. The reply arrives in getScheduleListHandler.
	 */
	private void getScheduleList() {
		JSONObject jsonSend = new JSONObject();
		try {
			jsonSend.put("cid", SharedPreferencesUtils.getString(mContext, StaticString.config_userId, ""));
			jsonSend.put("user_token", SharedPreferencesUtils.getString(mContext, StaticString.config_userToken,""));
			jsonSend.put("server_token", SharedPreferencesUtils.getString(mContext, StaticString.config_serverToken, ""));
			jsonSend.put("week", week);
			MyPostThread postThread = new MyPostThread(StaticString.URL_GetScheduleList, jsonSend, getScheduleListHandler);
			postThread.start();
		} catch (Exception e) {
			LogTest.logprint("网络访问失败");
		}
	}
	
	/**
	 * Caches a cell's sub-views in the view tag so recycled cells skip findViewById.
	 */
	class ViewHolder {
		TextView tv_item_content;
		TextView tv_item_title_row;
		LinearLayout ll_item_title_line;
		TextView tv_item_title_line0;
		TextView tv_item_title_line1;

	}

	/**
	 * Lays out the grid row by row with getCol() columns. Position 0 is a blank corner, the rest
	 * of row 0 holds slot titles and column 0 holds weekdays. Every other cell maps to status
	 * indices (position/col−1, position%col−1); with 5 columns, position 12 is grid row 2, column
	 * 2, and status (1,1).
	 */
	class myAdapter extends MyBaseAdapter {
		@Override
		public int initCount() {
			// The title row and the weekday column are part of this count.
			return containerScheduleList.getCol() * containerScheduleList.getRow();
		}

		@Override
		public View initView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			// Only a RelativeLayout is reused as a recycled cell; anything else gets a newly
			// inflated cell and holder.
			if (convertView != null && convertView instanceof RelativeLayout) {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			} else {
				view = View.inflate(mContext,R.layout.gridview_item_content, null);
				holder = new ViewHolder();
				holder.tv_item_content = (TextView) view.findViewById(R.id.tv_item_content_gridview);
				holder.tv_item_title_row = (TextView) view.findViewById(R.id.tv_item_title_row_gridview);
				holder.ll_item_title_line = (LinearLayout) view.findViewById(R.id.ll_item_title_line_gridview);
				holder.tv_item_title_line0 = (TextView) view.findViewById(R.id.tv_item_title_line0_gridview);
				holder.tv_item_title_line1 = (TextView) view.findViewById(R.id.tv_item_title_line1_gridview);
				view.setTag(holder);
			}
			// A recycled cell may come from another kind of position: all parts start hidden.
			holder.tv_item_content.setVisibility(View.GONE);
			holder.tv_item_title_row.setVisibility(View.GONE);
			holder.ll_item_title_line.setVisibility(View.GONE);
			// Position 0 is the empty corner, left with every part hidden.
			if (position == 0) {
			} else if (position > 0 && position < containerScheduleList.getCol()) {
				// First row (time slot titles)
				holder.ll_item_title_line.setVisibility(View.VISIBLE);
				// Here position runs from 1 to col−1, so position%col−1 is the 0-based slot index.
				holder.tv_item_title_line0.setText(containerScheduleList.getTitleDesc(position % containerScheduleList.getCol() - 1));
				holder.tv_item_title_line1.setText(containerScheduleList.getTitleTime(position % containerScheduleList.getCol() - 1));
			} else if (position != 0 && position % containerScheduleList.getCol() == 0) {
				// First column (weekday)
				holder.tv_item_title_row.setVisibility(View.VISIBLE);
				// 根据该日与今天的先后选择背景: 已过为灰色, 今天为绿色, 未到为黑色
				int index = position / containerScheduleList.getCol();
				// index is the grid row, 1 for the first weekday row, and is compared with
				// getWeekOfDate, where Monday is 1.
				int status = getWeekOfDateStatus(index);
					background(index,status, holder.tv_item_title_row);
				
			} else {
				holder.tv_item_content.setVisibility(View.VISIBLE);
				// 有三种背景, 没班:none 正常班:work 休息班:cannotwork
				if (containerScheduleList.getStatus(position / containerScheduleList.getCol() - 1, position % containerScheduleList.getCol() - 1).equals("outdated")) {
					
					holder.tv_item_content.setBackgroundResource(R.drawable.plan_none);
					
				} else if (containerScheduleList.getStatus(position / containerScheduleList.getCol() - 1, position % containerScheduleList.getCol() - 1).equals("rest")) {
				
					holder.tv_item_content.setBackgroundResource(R.drawable.plan_cannotwork);
					// Drawing a rest cell records it, so saving an unchanged week sends its rest
					// cells back. Drawing the same position again only overwrites its entry.
					if (restCells==null) {
						restCells = new HashMap<Integer, String>();
					}
					// x is the grid column and y the grid row, both counting the title row and
					// column. For example, position 12 with 5 columns gives (2,2).
					String coords = "("+position % containerScheduleList.getCol()+","+	position / containerScheduleList.getCol()+")";
					restCells.put(position, coords);
				} else if (containerScheduleList.getStatus(position / containerScheduleList.getCol() - 1, position % containerScheduleList.getCol() - 1).equals("work")) {

					holder.tv_item_content.setBackgroundResource(R.drawable.plan_work);
				}
			}
			return view;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		LogTest.logprint("click......!!!!!");
		// Ignores row 0, column 0 and outdated cells. For the rest, it picks the work drawable
		// when getSelected reads 0 and cannotwork otherwise, calling setSelected either way. It
		// then adds the position to restCells, or removes it if already there.
		if (position>=containerScheduleList.getCol()) {
			if (position%containerScheduleList.getCol()==0) {
				return;
			}
		}else {
			return;
		}
		if(containerScheduleList.getStatus(position / containerScheduleList.getCol() - 1, position % containerScheduleList.getCol() - 1).equals("outdated"))
		{
			return;
		}
		
		if (restCells == null) {
			restCells	= new HashMap<Integer, String>();
		}
		tmpTextView = (TextView) v.findViewById(R.id.tv_item_content_gridview);
		
		// After the guards above this test always passes, because position == col is a column-0
		// cell and has already returned.
		if (position>containerScheduleList.getCol()) {
			if (position%containerScheduleList.getCol()!=0) {
				if(containerScheduleList.getSelected(position / containerScheduleList.getCol() - 1, position % containerScheduleList.getCol() - 1) ==0)
				{
					containerScheduleList.setSelected(position / containerScheduleList.getCol() - 1, position % containerScheduleList.getCol() - 1);
					tmpTextView.setBackgroundResource(R.drawable.plan_work);
				}else {
					containerScheduleList.setSelected(position / containerScheduleList.getCol() - 1, position % containerScheduleList.getCol() - 1);
					tmpTextView.setBackgroundResource(R.drawable.plan_cannotwork);
				}
				String coords = "("+position % containerScheduleList.getCol()+","+	position / containerScheduleList.getCol()+")";
				
				if (restCells.containsKey(position)) {			//用position作为map的键值，保存选中的格子，便于后期处理
					restCells.remove(position);
				}else {
					restCells.put(position, coords);
				}
			}
		}
	}
	
	
	/**
	 * Chooses a drawable from the weekday row index 1..7 and the status from getWeekOfDateStatus:
	 * 0 is gray, 1 is green, anything else is black. Row 7 has no gray variant, and in this week
	 * index 7 is never below getWeekOfDate. Any other index leaves the background unchanged.
	 */
	public void background(int index,int status,TextView tv){
		
		switch (index) {
		case 1:
			if (status==0) {
				tv.setBackgroundResource(R.drawable.plan_gray_1);
			}else if (status==1) {
				tv.setBackgroundResource(R.drawable.plan_green_1);
			}else {
				tv.setBackgroundResource(R.drawable.plan_black_1);
			}
			break;
		case 2:
			if (status==0) {
				tv.setBackgroundResource(R.drawable.plan_gray_2);
			}else if (status==1) {
				tv.setBackgroundResource(R.drawable.plan_green_2);
			}else {
				tv.setBackgroundResource(R.drawable.plan_black_2);
			}
			break;
		case 3:
			if (status==0) {
				tv.setBackgroundResource(R.drawable.plan_gray_3);
			}else if (status==1) {
				tv.setBackgroundResource(R.drawable.plan_green_3);
			}else {
				tv.setBackgroundResource(R.drawable.plan_black_3);
			}
			break;
		case 4:
			if (status==0) {
				tv.setBackgroundResource(R.drawable.plan_gray_4);
			}else if (status==1) {
				tv.setBackgroundResource(R.drawable.plan_green_4);
			}else {
				tv.setBackgroundResource(R.drawable.plan_black_4);
			}
			break;
		case 5:
			if (status==0) {
				tv.setBackgroundResource(R.drawable.plan_gray_5);
			}else if (status==1) {
				tv.setBackgroundResource(R.drawable.plan_green_5);
			}else {
				tv.setBackgroundResource(R.drawable.plan_black_5);
			}
			break;
		case 6:
			if (status==0) {
				tv.setBackgroundResource(R.drawable.plan_gray_6);
			}else if (status==1) {
				tv.setBackgroundResource(R.drawable.plan_green_6);
			}else {
				tv.setBackgroundResource(R.drawable.plan_black_6);
			}
			break;
		case 7:
			if (status==1) {
				tv.setBackgroundResource(R.drawable.plan_green_7);
			}else {
				tv.setBackgroundResource(R.drawable.plan_black_7);
			}
			break;
		default:
			break;
		}
	}
	
	//1 代表今天,0代表时间已过,2代表时间没到
	public int getWeekOfDateStatus(int index) {
		int status =0;
		// week is compared by reference. Every day of next week counts as not yet reached (2).
		if (week==nextWeek) {
			status = 2;
		}else {
			if (index<getWeekOfDate()) {
				status = 0;
			}else if (index==getWeekOfDate()) {
				status = 1;
			}else if (index>getWeekOfDate()) {
				status = 2;
			}
		}
		
	    return status;
	}
	 
	 /**
	  * Converts Calendar's Sunday=1..Saturday=7 into Monday=1..Sunday=7. Monday gives 2−1=1, and
	  * Sunday gives 1−1=0, which becomes 7.
	  */
	 public int getWeekOfDate() {
	        Calendar cal = Calendar.getInstance();
	        cal.setTime(new Date(System.currentTimeMillis()));
	        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
	        if (w == 0)
	            w = 7;
	        return w;
	    }
	
	@Override
	public void onResume() {
		super.onResume();
		initData();
		// Page start here and page end in onPause are reported to the analytics SDK under the same
		// name.
		MobclickAgent.onPageStart("MyPlanFragment");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyPlanFragment");
	}
}
