/*
 * Loads this week's work plan from the server and shows it as a grid in which tapping a cell
 * toggles that slot, then saves the chosen slots. loadHandler parses the reply into
 * scheduleContainer and installs a fresh PlanGridAdapter, and both onItemClick and the adapter
 * read that container. Grid row 0 holds slot titles and column 0 holds weekday titles coloured by
 * getDayState; every other cell maps to container row position/col-1 and column position%col-1.
 * selectedPositions gathers the cells to send, from both taps and rendering, and savePlan turns it
 * into a coordinate list.
 */
package com.ixvonex.courier.ui.activity;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.global.AppConstants;
import com.ixvonex.courier.base.BaseActivity;
import com.ixvonex.courier.base.BaseListAdapter;
import com.ixvonex.courier.utils.ApiRequestTask;
import com.ixvonex.courier.utils.AuthInfo;
import com.ixvonex.courier.utils.LogUtil;
import com.ixvonex.courier.domain.ContainerScheduleList;
import com.ixvonex.courier.domain.ScheduleList;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的计划activity
 * 
 *         <p>
 *         首先加载本周的计划，以表格展示，点击格子选择或取消计划，然后保存提交。
 *         </p>
 * 
 */
public class RegisterMyPlanActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    // 标题栏
    private ImageButton backButton;
    // 加载中默认的加载条
    ProgressBar progressBar;
    // 中间的日程表主体表格
    GridView planGrid;
    // 保存按钮
    private Button saveButton;
    // 日程表单
    ScheduleList schedule;
    // 日程表容器
    ContainerScheduleList scheduleContainer;
    // 选中的格子位置及其坐标
    Map<Integer, String> selectedPositions;
    // 选择周期，初始默认本周
    private String week = "this";
    // 获取选中的序号列表，用于保存
    String selectedIndexes = "";

    // 处理类保存计划handler
    Handler saveHandler = new Handler(){
        // Save reply: hides the progress bar shown by the save button, then reports success or the
        // status message.
        @Override
        public void dispatchMessage(Message msg) {
        	progressBar.setVisibility(View.GONE);// 取消加载条显示
            switch(msg.what){
                case AppConstants.STATUS_SUCCESS:
                    AppConstants.showToast(RegisterMyPlanActivity.this, R.string.save_success);
                    break;
                default:
                	AppConstants.showMessage(RegisterMyPlanActivity.this, msg.what);
                	break;
            }
        }
    };
    // 处理类加载计划handler
    Handler loadHandler = new Handler(){
    	@Override
        public void dispatchMessage(Message msg) {
    		// Load reply: the bar is hidden first, whatever the outcome.
    		progressBar.setVisibility(View.GONE);
            switch(msg.what){
                case AppConstants.STATUS_SUCCESS:
                	// Replaces the container with the parsed reply; showSchedule then sizes the
                	// grid from it.
                	scheduleContainer = ContainerScheduleList.getJsonList(
                			msg.obj.toString(), RegisterMyPlanActivity.this);
                	showSchedule(scheduleContainer);
                    break;
                default:
                	AppConstants.showMessage(RegisterMyPlanActivity.this, msg.what);           
                	break;
            }
        }
    };
	@Override
	protected int getLayoutId() {
		return R.layout.activity_register_myplan;
	}

	@Override
	protected void initData() {
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	// 控件的初始化.
	@Override
	protected void initViews() {
		this.backButton = (ImageButton) findViewById(R.id.ib_back_title_registerPlan);
		this.progressBar = (ProgressBar) findViewById(R.id.pb_loading_registerPlan);
		this.planGrid = (GridView) findViewById(R.id.gv_planlist_registerPlan);
		this.saveButton = (Button) findViewById(R.id.btn_save_registerPlan);
	}
	
    /**
     * 从网络加载日程表
     */
	private void loadSchedule(){
		requestPlan();
	}
	
	/**
	 * 显示日程表
	 */
	private void showSchedule(ContainerScheduleList scheduleList){
		// A null container leaves the grid untouched. Otherwise the column count is set before the
		// adapter, so cells lay out in rows of getCol().
		if (scheduleList != null) {
			planGrid.setNumColumns(scheduleList.getCol());
			planGrid.setAdapter(new PlanGridAdapter());
		}
	}
	

	@Override
	protected void bindListeners() {
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});
		// 保存计划
		this.saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The network is checked first; with no network, nothing else happens.
				if (!AppConstants.networkCheck(RegisterMyPlanActivity.this)) {
					AppConstants.showToast(RegisterMyPlanActivity.this, R.string.no_network);
				} else {
					// The map stays null until a cell is tapped or a rest cell is drawn, so null
					// means nothing was ever chosen.
					if (selectedPositions == null) {
						AppConstants.showToast(RegisterMyPlanActivity.this, R.string.plan_empty);
					} else {
						// 显示加载条,保存并提交
						progressBar.setVisibility(View.VISIBLE);
						// savePlan sends the request; the bar stays visible until saveHandler
						// runs.
						savePlan();
					}
				}
			}
		});
		// Taps on the grid are handled by this activity's onItemClick.
		this.planGrid.setOnItemClickListener(this);
	}

	// 初始化view的内容
	@Override
	protected void initContent() {
		// 加载日程表
		this.loadSchedule();
	}

	/**
	 * 点击事件，选中计划
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LogUtil.log("click......!!!!!");
		// 首行、每行首列及已过期的条目不处理
		if (position < scheduleContainer.getCol() || (position % scheduleContainer.getCol() == 0) 
				|| scheduleContainer.getStatus(position/scheduleContainer.getCol()-1, position%scheduleContainer.getCol()-1).equals("outdated")) {
			// The header row, the weekday column and outdated cells are ignored. With col 4,
			// positions 0 to 3 form the header and 4, 8, 12 are weekday titles.
			return;
		}
		// Created on first use; the adapter may already have created it while drawing rest cells.
		if (this.selectedPositions == null) {
			this.selectedPositions = new HashMap<Integer, String>();
		}
		// Kept in a field: the cell of the latest tap.
		selectedCell = (TextView)view.findViewById(R.id.tv_item_content_gridview);
		// 范围内的条目才做出选择处理，其它可以忽略
    	if (position > scheduleContainer.getCol() && position % scheduleContainer.getCol() != 0) {
    		// Container indexes leave out the title row and column: with col 4, position 9 is grid
    		// row 2, column 1, so container cell (1,0). Both branches call setSelected; only the
    		// background depends on the value read first, with 0 giving the work background and
    		// anything else the cannot-work one.
    		if (scheduleContainer.getSelected(position/scheduleContainer.getCol()-1, position%scheduleContainer.getCol()-1) == 0) {
    			scheduleContainer.setSelected(position/scheduleContainer.getCol()-1, position%scheduleContainer.getCol()-1);
    			selectedCell.setBackgroundResource(R.drawable.plan_work);
    		} else {
    			scheduleContainer.setSelected(position/scheduleContainer.getCol()-1, position%scheduleContainer.getCol()-1);
    			selectedCell.setBackgroundResource(R.drawable.plan_cannotwork);
    		}
    		// 选择列表用于提交数据
    		String coordinate = "("+ position%scheduleContainer.getCol() + 
    				"," + position/scheduleContainer.getCol() + ")";
    		// The key is the grid position and the value is "(column,row)" in grid terms, so
    		// position 9 with col 4 gives "(1,2)". A first tap adds the entry and a second removes
    		// it; a rest cell that getView already added is removed by its first tap.
    		if (this.selectedPositions.containsKey(position)) {// 如果存在则取消选中
    			this.selectedPositions.remove(position);
    		} else { // 如果没有则选择
    			this.selectedPositions.put(position, coordinate);
    		}
    	}
	}
	
	private TextView selectedCell;
	
	// 我的计划适配器
	class PlanGridAdapter extends BaseListAdapter {
		@Override
		public int getCount() {
			// One grid cell per column and row; getCol is also the grid's column count, so it
			// includes the title column, and getRow includes the header row.
			return scheduleContainer.getCol() * scheduleContainer.getRow();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PlanViewHolder holder;
			View showView;
			// Recycled cells reuse the holder in their tag; new ones inflate the item layout and
			// cache all five views.
			if (convertView != null) {
				showView = convertView;
				holder = (PlanViewHolder) convertView.getTag();
			} else {
				showView = View.inflate(
						RegisterMyPlanActivity.this,
						R.layout.gridview_item_content, null);
				holder = new PlanViewHolder();
				holder.cellView = (TextView)showView.findViewById(R.id.tv_item_content_gridview);
				holder.rowTitleView = (TextView)showView.findViewById(R.id.tv_item_title_row_gridview);
				holder.titleLine = (LinearLayout)showView.findViewById(R.id.ll_item_title_line_gridview);
				holder.lineTitle0View = (TextView)showView.findViewById(R.id.tv_item_title_line0_gridview);
				holder.lineTitle1View = (TextView)showView.findViewById(R.id.tv_item_title_line1_gridview);
				showView.setTag(holder);
			}
			// A recycled cell may come from another kind of position: all parts start hidden.
			holder.cellView.setVisibility(View.GONE);
			holder.rowTitleView.setVisibility(View.GONE);
			holder.titleLine.setVisibility(View.GONE);
			// Position 0 is the top-left corner and stays blank.
			if (position == 0){// 第一行第一个为空
				
			} else if(position < scheduleContainer.getCol()){//如果是第一行开始的标号
				holder.titleLine.setVisibility(View.VISIBLE);
				// Header cell n shows the description and time of container column n-1.
				holder.lineTitle0View.setText(scheduleContainer.getTitleDesc(position%
						scheduleContainer.getCol()-1));
				holder.lineTitle1View.setText(scheduleContainer.getTitleTime(position%
						scheduleContainer.getCol()-1));
			} else if (position % scheduleContainer.getCol() == 0) {// 每行第一个为标题
				holder.rowTitleView.setVisibility(View.VISIBLE);
				// The grid row number serves as the weekday, 1 for Monday to 7 for Sunday,
				// matching getTodayIndex.
				int day_week = position/scheduleContainer.getCol();
				int dayState = getDayState(day_week);
				setCellBackground(day_week, dayState, holder.rowTitleView);
			} else { // 传入列表存在的项
				holder.cellView.setVisibility(View.VISIBLE);
				// Body cells are styled by the container's status string for that slot: outdated,
				// rest or work.
				if (scheduleContainer.getStatus(position/scheduleContainer.getCol()-1, 
						position%scheduleContainer.getCol()-1).equals("outdated")) {// 已过期，不可选
					holder.cellView.setBackgroundResource(R.drawable.plan_none);
				} else if (scheduleContainer.getStatus(position/scheduleContainer.getCol()-1, 
						position%scheduleContainer.getCol()-1).equals("rest")) {// 休息
					holder.cellView.setBackgroundResource(R.drawable.plan_cannotwork);
					// 提交时使用
					if (selectedPositions == null) {
						selectedPositions = new HashMap<Integer, String>();
					}
					String coordinate = "("+ position%scheduleContainer.getCol() + 
	    				"," + position/scheduleContainer.getCol() + ")";
					selectedPositions.put(position, coordinate);
				} else if (scheduleContainer.getStatus(position/scheduleContainer.getCol()-1, 
						position%scheduleContainer.getCol()-1).equals("work")) {
					holder.cellView.setBackgroundResource(R.drawable.plan_work);
				}
			}
			return showView;
		}
	}

	class PlanViewHolder {
		TextView cellView;
		TextView rowTitleView;
		LinearLayout titleLine;
		TextView lineTitle0View;
		TextView lineTitle1View;
	}
	
	/**
	 * 获取日程表
	 */
	private void requestPlan(){
		// Load request: the auth values plus week, answered on loadHandler.
		JSONObject _user_params = new JSONObject();
		try {
			_user_params.put("user_token", AuthInfo.getUserToken(RegisterMyPlanActivity.this));
			_user_params.put("server_token", AuthInfo.getServerToken(RegisterMyPlanActivity.this));
			_user_params.put("cid", AuthInfo.getCid(RegisterMyPlanActivity.this));
			_user_params.put("week", week);
			new ApiRequestTask(AppConstants.URL_GET_PLAN, _user_params, loadHandler).start();
		} catch (Exception e) {
			// A failure here is only logged, and the grid stays empty.
			LogUtil.log("网络访问失败");
		}
	}
	
	/**
	 * 保存日程表
	 */
    final void savePlan(){
		JSONObject _user_params = new JSONObject();
		try {
			_user_params.put("user_token", AuthInfo.getUserToken(RegisterMyPlanActivity.this));
			_user_params.put("server_token", AuthInfo.getServerToken(RegisterMyPlanActivity.this));
			_user_params.put("cid", AuthInfo.getCid(RegisterMyPlanActivity.this));
			_user_params.put("week", week);
			// 由选中的格子生成提交的坐标列表, 如 "[(1,2),(3,2)]", 没有则为 "[]"
			selectedIndexes = "";
			// Called only once selectedPositions exists. Entries are joined in HashMap iteration
			// order, which does not follow grid position.
			for (String coordinate : selectedPositions.values()) {
				selectedIndexes += (selectedIndexes.isEmpty() ? "" : ",") + coordinate;
			}
			selectedIndexes = "[" + selectedIndexes + "]";
			_user_params.put("indexs", selectedIndexes);
			new ApiRequestTask(AppConstants.URL_SAVE_PLAN, _user_params, saveHandler).start();
		} catch (Exception e) {
			// A failure here is only logged.
			LogUtil.log("网络访问失败");
		}
	}
    
    /**
     * 根据星期及状态设置背景
     * 
     * @param day 星期，1到7
     * @param dayState 0为已过去，1为今天，2为还未到
     * @param cell 要设置背景的控件
     */
    public void setCellBackground( int day,  int dayState, TextView cell) {
        // Each weekday has its own three drawables; dayState picks gray for a past day, green for
        // today and black for a later day.
        switch (day) {
            case 1:
                if (dayState == 0) {
                    cell.setBackgroundResource(R.drawable.plan_gray_1);
                } else if (dayState == 1) {
                    cell.setBackgroundResource(R.drawable.plan_green_1);
                } else {
                    cell.setBackgroundResource(R.drawable.plan_black_1);
                }
                break;
            case 2:
                if (dayState == 0) {
                    cell.setBackgroundResource(R.drawable.plan_gray_2);
                } else if (dayState == 1) {
                    cell.setBackgroundResource(R.drawable.plan_green_2);
                } else {
                    cell.setBackgroundResource(R.drawable.plan_black_2);
                }
                break;
            case 3:
                if (dayState == 0) {
                    cell.setBackgroundResource(R.drawable.plan_gray_3);
                } else if (dayState == 1) {
                    cell.setBackgroundResource(R.drawable.plan_green_3);
                } else {
                    cell.setBackgroundResource(R.drawable.plan_black_3);
                }
                break;
            case 4:
                if (dayState == 0) {
                    cell.setBackgroundResource(R.drawable.plan_gray_4);
                } else if (dayState == 1) {
                    cell.setBackgroundResource(R.drawable.plan_green_4);
                } else {
                    cell.setBackgroundResource(R.drawable.plan_black_4);
                }
                break;
            case 5:
                if (dayState == 0) {
                    cell.setBackgroundResource(R.drawable.plan_gray_5);
                } else if (dayState == 1) {
                    cell.setBackgroundResource(R.drawable.plan_green_5);
                } else {
                    cell.setBackgroundResource(R.drawable.plan_black_5);
                }
                break;
            case 6:
                if (dayState == 0) {
                    cell.setBackgroundResource(R.drawable.plan_gray_6);
                } else if (dayState == 1) {
                    cell.setBackgroundResource(R.drawable.plan_green_6);
                } else {
                    cell.setBackgroundResource(R.drawable.plan_black_6);
                }
                break;
            case 7:
                // Sunday has no gray case: getTodayIndex never exceeds 7, so getDayState can never
                // report day 7 as past.
                if (dayState == 1) {
                    cell.setBackgroundResource(R.drawable.plan_green_7);
                } else {
                    cell.setBackgroundResource(R.drawable.plan_black_7);
                }
                break;
        }
    }
    

	/**
	 * 获取到day的状态
	 * 
	 * @param day 星期，1到7
	 * @return 0为已过去，1为今天，2为还未到
	 */
	public int getDayState(int day) {
		// Compares against today's index; on a Wednesday (3), day 1 gives 0, day 3 gives 1 and day
		// 5 gives 2.
		if (day < getTodayIndex()) {
			return 0;
		} else if (day == getTodayIndex()) {
			return 1;
		} else {
			return 2;
		}
	}


	/**
	 * 获取到今天的index值
	 * 
	 * @return 周一为1，周日为7
	 */
	public int getTodayIndex() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(System.currentTimeMillis()));
		// Calendar numbers Sunday 1 through Saturday 7, so subtracting 1 gives Monday 1 to
		// Saturday 6 and Sunday 0, and 0 is then mapped to 7.
		int index = cal.get(Calendar.DAY_OF_WEEK) - 1;
		return (index == 0) ? 7 : index;
	}
}
