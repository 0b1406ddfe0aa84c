/*
 * Shows the courier's weekly schedule as a grid fetched from the server, lets the courier mark
 * time cells as rest or work, and sends the rest cells back. onCreate binds the views, starts the
 * fetch and attaches the listeners. getScheduleListHandler builds a ContainerScheduleList from the
 * reply, and only then are the grid's column count and adapter set. The adapter and onItemClick
 * share containerScheduleList and restCells: drawing a rest cell records it in restCells, and
 * clicking a cell toggles its entry. The save button turns restCells into a bracketed coordinate
 * list and posts it through updateSchedule, whose handler closes the screen on success.
 */
package com.ixvonex.courier.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.base.MyBaseAdapter;
import com.ixvonex.courier.domain.ContainerScheduleList;
import com.ixvonex.courier.domain.ScheduleList;
import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.GsonUitls;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class RegisterMyPlanActivity extends Activity implements AdapterView.OnItemClickListener {
	private ImageButton iv_back;
	private ProgressBar pb_loading;
	private GridView gv_planlist;
	private Button btn_save;
	
	private ScheduleList scheduleList;
    /**
     * Grid model shared by the adapter and the click handler. It stays null until a fetch reply
     * with flag "ok" arrives, and every getCol, getStatus or getSelected call depends on it.
     */
    private ContainerScheduleList containerScheduleList;
	
    /**
     * Sent as the "week" field in both the fetch and the update request, so both refer to the same
     * week.
     */
    private String thisWeek="this";
    private TextView tmpTextView;
    /**
     * Maps a grid position to its "(x,y)" label, where x is the column and y the row, counted over
     * the whole grid including the header row and header column. The adapter or the click handler
     * creates it on first use. While it is null, no rest cell has been drawn or clicked, and save
     * sends nothing. Because it is keyed by position, each cell appears at most once.
     */
    private Map<Integer, String> restCells;
    /**
     * Built afresh from restCells on every save, so a second save before the first reply sends the
     * same well-formed list.
     */
    private String actionCoords = "";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题.
		setContentView(R.layout.activity_register_myplan);
		getelement();
		initData();
		listener();
	}
	/**
	 * The Back key closes the screen with the same slide animation as the back button and consumes
	 * the event; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			this.finish();
			this.overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);// 设置activity切换动画效果
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * 抓取元件
	 */
	private void getelement()
	{
		iv_back = (ImageButton) findViewById(R.id.ib_back_title_registerPlan);
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading_registerPlan);
		gv_planlist = (GridView) findViewById(R.id.gv_planlist_registerPlan);
		btn_save = (Button) findViewById(R.id.btn_save_registerPlan);
	}
	
	private void initData() {
		getScheduleList();
		
		
	}
	
	
	/**
	 * Called only after data arrives. The column count must come from the model before the adapter
	 * is attached, because adapter positions are read as row*col+column.
	 */
	private void initGridView(ContainerScheduleList containerScheduleList) {
		if(containerScheduleList != null){
			gv_planlist.setNumColumns(containerScheduleList.getCol());
			gv_planlist.setAdapter(new myAdapter());
		}
	}
	
	/**
	 * 设置监听
	 */
	private void listener()
	{
		iv_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RegisterMyPlanActivity.this.finish();
				RegisterMyPlanActivity.this.overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);// 设置activity切换动画效果
			}
		});
		
		btn_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (restCells != null) {
					actionCoords = "";
					Iterator<Map.Entry<Integer, String>> it = restCells.entrySet()
							.iterator();
					// Null values are skipped; each kept label gets a trailing comma.
					while (it.hasNext()) {
						Map.Entry<Integer, String> entry = it.next();
						
						String coords = entry.getValue();
						if(coords!= null){
							actionCoords = actionCoords + coords +",";
						}
					}
					
					// Example: entries "(1,2)" and "(3,2)" build "(1,2),(3,2),", and cutting the
					// trailing comma gives "[(1,2),(3,2)]". With no entries the result is "[]".
					// The order follows HashMap iteration, not grid order.
					if(!actionCoords.isEmpty()){
						actionCoords = "["+actionCoords.substring(0, actionCoords.length()-1)+"]";
					}else {
						actionCoords = "[]";
					}
					LogTest.logprint(actionCoords);
					
					RegisterMyPlanActivity.this.updateSchedule();
					
				}else {
					// No map means no rest cell was shown or clicked, so nothing is sent and the
					// screen stays open.
					StaticString.show(RegisterMyPlanActivity.this, "已保存");
				}
			}
		});
		
		gv_planlist.setOnItemClickListener(this);
	
	}
	

	/**
	 * Only content cells react; the header row (position < col) and the row-header column
	 * (position % col == 0) fall through. Example with col 4: position 9 is grid row 2, column 1,
	 * so the model cell is (9/4-1, 9%4-1) = (1,0) and its label is "(1,2)".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		LogTest.logprint("click......!!!!!");
		if (position >= containerScheduleList.getCol()) {
			if (position % containerScheduleList.getCol() != 0) {
				String cellStatus = containerScheduleList.getStatus(
						position / containerScheduleList.getCol() - 1,
						position % (containerScheduleList.getCol()) - 1);
				// Outdated cells ignore clicks.
				if (cellStatus.equals("outdated")) {

				} else {
					if (restCells == null) {
						restCells = new HashMap<Integer, String>();

					}
					
					
					// The clicked view is one the adapter inflated, so this id finds its content
					// text.
					tmpTextView = (TextView) view.findViewById(R.id.tv_item_content_gridview);
					if ((position > containerScheduleList.getCol()) && (position % containerScheduleList.getCol()) != 0) {
						
						int selectedStatus = containerScheduleList
								.getSelected(position / containerScheduleList.getCol() - 1,
										position % (containerScheduleList.getCol()) - 1);
						
						// Both branches call setSelected on the same cell. The background depends
						// only on the value read before the call: 0 sets plan_work, and any other
						// value sets plan_cannotwork.
						if (selectedStatus == 0) {
							containerScheduleList.setSelected(
									position / containerScheduleList.getCol() - 1,
									position % (containerScheduleList.getCol()) - 1);
							tmpTextView.setBackgroundResource(R.drawable.plan_work);
							
						} else {
							containerScheduleList.setSelected(
									position / containerScheduleList.getCol() - 1,
									position % (containerScheduleList.getCol()) - 1);
							tmpTextView.setBackgroundResource(R.drawable.plan_cannotwork);
							
						}
						
						String coords = "(" + (position
								% (containerScheduleList.getCol()))
								+ ","
								+ (position / containerScheduleList.getCol())
								+ ")";
						
						// Membership is toggled by position, apart from selectedStatus above, so
						// two clicks leave restCells as it was.
						if (restCells.containsKey(position)) {
							restCells.remove(position);
						} else {
							restCells.put(position, coords);
						}
					}
				
				}
			}
		}

	}
	
	/**
	 * Serves the whole grid, header row and header column included, as col*row cells.
	 */
	class myAdapter extends MyBaseAdapter{

		@Override
		public int initCount() {
			
			return containerScheduleList.getCol() * containerScheduleList.getRow();
		}

		@Override
		public View initView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder = null;
			
			// A recycled view brings its holder in the tag; a new view gets one stored there, so
			// the findViewById lookups run once per view.
			if (convertView != null) {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}else{
				view = View.inflate(RegisterMyPlanActivity.this,
						R.layout.gridview_item_content, null );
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
			
			
			

			// Position 0 is the corner cell and stays blank.
			if(position ==0){
				
			}
			else if (position < containerScheduleList.getCol()) {
				
				// Header row: position p shows title entry p-1, so position 1 shows entry 0.
				holder.ll_item_title_line.setVisibility(View.VISIBLE);
				holder.tv_item_title_line0.setText(containerScheduleList.getTitleDesc(position % (containerScheduleList.getCol()) -1));
				holder.tv_item_title_line1.setText(containerScheduleList.getTitleTime(position % (containerScheduleList.getCol()) -1));
			} else {
				// Row headers sit in the first column. index = position/col is the row number from
				// 1, compared with today's day of the week (1 = Monday to 7 = Sunday) to pick the
				// background.
				if (position % containerScheduleList.getCol() == 0) {
					
					holder.tv_item_title_row.setVisibility(View.VISIBLE);
					int index = position / containerScheduleList.getCol();
					int status = getWeekOfDateStatus(index);
					background( index, status,holder.tv_item_title_row);
				} else {
					
					holder.tv_item_content.setVisibility(View.VISIBLE);
					// The content cell maps to model row position/col-1 and column position%col-1,
					// which drops the header row and header column.
					String cellStatus = containerScheduleList.getStatus(
							position / containerScheduleList.getCol() - 1,
							position % (containerScheduleList.getCol()) - 1);

					
					
					if (cellStatus.equals("outdated")) {

						holder.tv_item_content.setBackgroundResource(R.drawable.plan_none);
					} else if (cellStatus.equals("rest")) {

						holder.tv_item_content.setBackgroundResource(R.drawable.plan_cannotwork);

						// Drawing a rest cell records it so save sends it back. Putting the same
						// position again only overwrites the same label, so redrawing after a
						// scroll adds no duplicate.
						if (restCells == null) {

							restCells = new HashMap<Integer, String>();
						}

						String coords = "("
								+ (position % (containerScheduleList.getCol()))
								+ ","
								+ (position / containerScheduleList.getCol())
								+ ")";

						restCells.put(position, coords);
					} else if (cellStatus.equals("work")) {

						holder.tv_item_content.setBackgroundResource(R.drawable.plan_work);
					}

				}
			}
			
		
			return view;
		}
		
	}
	
	class ViewHolder{
		TextView tv_item_content;
		TextView tv_item_title_row;
		LinearLayout ll_item_title_line;
		TextView tv_item_title_line0;
		TextView tv_item_title_line1;
	}
	
	/**
	 * 获取行程列表
	 */

	private void getScheduleList() {
		// Posts the stored user id and both tokens (empty when absent), plus the week, on a worker
		// thread; the reply reaches getScheduleListHandler. A failure to build the JSON is only
		// logged, and the loading bar stays.
		JSONObject jsonSend = new JSONObject();
		try {
			jsonSend.put("cid", SharedPreferencesUtils.getString(RegisterMyPlanActivity.this,
					StaticString.config_userId, ""));
			jsonSend.put("user_token", SharedPreferencesUtils.getString(RegisterMyPlanActivity.this,
					StaticString.config_userToken, ""));
			jsonSend.put("server_token", SharedPreferencesUtils.getString(RegisterMyPlanActivity.this,
					StaticString.config_serverToken, ""));
			jsonSend.put("week", thisWeek);
			new MyPostThread(
					StaticString.URL_GetScheduleList, jsonSend,
					getScheduleListHandler).start();
		} catch (Exception e) {
			LogTest.logprint("网络访问失败");
		}

	}
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views. The Bundle
	 * carries STATUS for transport success, RES for the reply body and ERRORMSG for the error.
	 */
	Handler getScheduleListHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.getData().getBoolean("STATUS")) {

				
					scheduleList = GsonUitls.json2Bean(msg.getData()
							.getString("RES"), ScheduleList.class);
					LogTest.logprint("getScheduleListHandler:"
							+ msg.getData().getString("RES"));
					if ("ok".equals(scheduleList.flag)) {
						
						// The loading bar is swapped for the grid before the adapter is set.
						pb_loading.setVisibility(View.GONE);
						gv_planlist.setVisibility(View.VISIBLE);
						
						containerScheduleList = new ContainerScheduleList(scheduleList);
							initGridView(containerScheduleList);
						
						
					} else {
						StaticString.show(RegisterMyPlanActivity.this,
								StaticString.Str_UnknowError);
						LogTest.logprint("数据解析失败！");

					}
				

			} else {
				StaticString.show(RegisterMyPlanActivity.this, msg.getData()
						.getString("ERRORMSG") + "");

			}
		}
	};
	
	/**
	 * 行程更新
	 */

	private void updateSchedule() {
		// Sends the same fields as the fetch plus "indexs", the bracketed list built by the save
		// button, which must run first because actionCoords is read as is.
		JSONObject jsonSend = new JSONObject();
		try {
			jsonSend.put("cid", SharedPreferencesUtils.getString(RegisterMyPlanActivity.this,
					StaticString.config_userId, ""));
			jsonSend.put("user_token", SharedPreferencesUtils.getString(RegisterMyPlanActivity.this,
					StaticString.config_userToken, ""));
			jsonSend.put("server_token", SharedPreferencesUtils.getString(RegisterMyPlanActivity.this,
					StaticString.config_serverToken, ""));
			jsonSend.put("week", thisWeek);
			jsonSend.put("indexs", actionCoords);
			new MyPostThread(
					StaticString.URL_UpdateSchedule, jsonSend,
					updateScheduleHandler).start();
		} catch (Exception e) {
			LogTest.logprint("网络访问失败");
		}

	}
	
	Handler updateScheduleHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.getData().getBoolean("STATUS")) {
				try {
					// A reply that isn't JSON or lacks "flag" lands in the catch and gets the same
					// failure message as a non-ok flag.
					JSONObject jobj = new JSONObject(msg.getData().getString(
							"RES"));
					if (jobj.getString("flag").equals("ok")) {
						StaticString.show(RegisterMyPlanActivity.this,
								StaticString.Str_successCommit_registTwo);
						// Only an ok reply closes the screen; otherwise the courier can edit and
						// save again.
						RegisterMyPlanActivity.this.finish();
						RegisterMyPlanActivity.this.overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);// 设置activity切换动画效果
						
					} else {
						StaticString.show(RegisterMyPlanActivity.this,
								StaticString.Str_myCash_getDataFailed);

					}
				} catch (Exception e) {
					StaticString.show(RegisterMyPlanActivity.this,
							StaticString.Str_myCash_getDataFailed);

				}

			} else {
				StaticString.show(RegisterMyPlanActivity.this, msg.getData()
						.getString("ERRORMSG"));

			}
		}
	};
	
	
	/**
	 * Picks a per-day drawable: status 0 for days before today, 1 for today and 2 for later days.
	 * An index outside 1..7 leaves the background unchanged.
	 */
	public void background(int index,int status, TextView tv) {

		switch (index) {
		case 1:
			if (status == 0) {
				tv.setBackgroundResource(R.drawable.plan_gray_1);
			} else if (status == 1) {
				tv.setBackgroundResource(R.drawable.plan_green_1);
			} else {
				tv.setBackgroundResource(R.drawable.plan_black_1);
			}
			break;
		case 2:
			if (status == 0) {
				tv.setBackgroundResource(R.drawable.plan_gray_2);
			} else if (status == 1) {
				tv.setBackgroundResource(R.drawable.plan_green_2);
			} else {
				tv.setBackgroundResource(R.drawable.plan_black_2);
			}

			break;
		case 3:
			if (status == 0) {
				tv.setBackgroundResource(R.drawable.plan_gray_3);
			} else if (status == 1) {
				tv.setBackgroundResource(R.drawable.plan_green_3);
			} else {
				tv.setBackgroundResource(R.drawable.plan_black_3);
			}

			break;
		case 4:
			if (status == 0) {
				tv.setBackgroundResource(R.drawable.plan_gray_4);
			} else if (status == 1) {
				tv.setBackgroundResource(R.drawable.plan_green_4);
			} else {
				tv.setBackgroundResource(R.drawable.plan_black_4);
			}

			break;
		case 5:
			if (status == 0) {
				tv.setBackgroundResource(R.drawable.plan_gray_5);
			} else if (status == 1) {
				tv.setBackgroundResource(R.drawable.plan_green_5);
			} else {
				tv.setBackgroundResource(R.drawable.plan_black_5);
			}

			break;
		case 6:
			if (status == 0) {
				tv.setBackgroundResource(R.drawable.plan_gray_6);
			} else if (status == 1) {
				tv.setBackgroundResource(R.drawable.plan_green_6);
			} else {
				tv.setBackgroundResource(R.drawable.plan_black_6);
			}

			break;
		// Sunday is 7, the largest value getWeekOfDate returns, so this index is never before
		// today and no status-0 drawable is needed.
		case 7:
			if (status == 1) {
				tv.setBackgroundResource(R.drawable.plan_green_7);
			} else {
				tv.setBackgroundResource(R.drawable.plan_black_7);
			}

			break;

		default:
			break;
		}

	}
	
	/**
	 * Example: on a Wednesday getWeekOfDate is 3, so index 2 gives 0, index 3 gives 1 and index 5
	 * gives 2.
	 */
	public int getWeekOfDateStatus(int index) {
		int status = 0;

		if (index < getWeekOfDate()) {

			status = 0;
		} else if (index == getWeekOfDate()) {

			status = 1;
		} else {

			status = 2;
		}

		return status;
	}

	public int getWeekOfDate() {

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(System.currentTimeMillis()));

		// Calendar counts Sunday as 1 through Saturday as 7; subtracting 1 and mapping 0 to 7
		// gives Monday 1 through Sunday 7.
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w == 0)
			w = 7;

		return w;
	}

}
