/*
 * Lets the user pick a province and then a school, and returns the choice to the calling screen.
 * Two ListViews share one ChooseSchoolListAdapter class, switched by a type flag, and both read
 * the shared ContainerSchoolList singleton through the `selected` province index. Tapping a
 * province moves `selected`, starts a network load of its schools and refreshes both lists. The
 * handler then stores the reply in the container and refreshes the school list again. Tapping a
 * school finishes with result code 101 and extras holding the school name, school id and province
 * id.
 */
package com.ixvonex.courier.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.global.AppConstants;
import com.ixvonex.courier.base.BaseActivity;
import com.ixvonex.courier.base.BaseListAdapter;
import com.ixvonex.courier.utils.ApiRequestTask;
import com.ixvonex.courier.utils.AuthInfo;
import com.ixvonex.courier.domain.ContainerSchoolList;
import com.ixvonex.courier.domain.SchoolList;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class RegisterChooseSchoolActivity extends BaseActivity {
    // 标题栏
    private ImageButton backButton;
    // 左侧城市listview
    private ListView cityListView;
    // 右侧学校listview
    private ListView schoolListView;
    /**
     * Shared singleton obtained in initData; it holds the province list and, for each province,
     * the schools loaded so far.
     */
    ContainerSchoolList schoolContainer; // 外层容器，放置 城市 学校
    SchoolList schoolList; // 学校列表
    /**
     * Two instances of one adapter class; the type value given to the constructor (cityType or
     * schoolType) decides which list each one renders.
     */
    ChooseSchoolListAdapter cityAdapter,  schoolAdapter;
    String provinceName, schoolName;
    ProgressDialog progressDialog;
    /**
     * Type tags passed to ChooseSchoolListAdapter; getCount and getView compare only against
     * cityType, so any other value renders schools.
     */
    private int cityType = 0;
    private int schoolType = 1;
    int selected = 0;// 当前选中的省份索引，默认为0
    /**
     * Receives the outcome of the ApiRequestTask started by loadSchools; msg.what is a status code
     * and msg.obj is the reply body on success.
     */
    Handler handler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            // loadSchools showed the dialog just before starting the request, so every reply
            // closes it, whether it succeeded or not.
            progressDialog.dismiss();
            switch(msg.what){
                case AppConstants.STATUS_SUCCESS:
                    // Parses the reply text into a school list and adds it to the container, so
                    // getSchoolNum(selected) and the school rows can read it afterwards.
                    schoolList = ContainerSchoolList.getJsonList(msg.obj.toString(), schoolList);
                    schoolContainer.insertProvince(schoolList);
                    schoolAdapter.notifyDataSetChanged();
                    break;
                default:
                    // Any status other than success is turned into a user message by its code.
                    AppConstants.showMessage(RegisterChooseSchoolActivity.this, msg.what);
                    break;
            }

        }
    };
    @Override
    protected int getLayoutId() {
        return R.layout.activity_register_chooseschool;
    }

    @Override
    protected void initData() {
        this.schoolContainer = ContainerSchoolList.getInstance();
    }

    @Override
    protected void initViews() {
        this.backButton = (ImageButton) findViewById(R.id.ib_back_title_chooseschool);
        this.cityListView = (ListView) findViewById(R.id.lv_citylist_chooseschool);
        this.schoolListView = (ListView) findViewById(R.id.lv_schoollist_chooseschool);
    }
    @Override
    protected void bindListeners() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes without setResult, so the caller receives no school.
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            }
        });
        this.cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            	// getView stored the holder as the row's tag, so it carries the province id and
            	// label for this position.
            	ChooseSchoolViewHolder holder =  (ChooseSchoolViewHolder) view.getTag();
            	String provinceId = holder.cityId + "";
            	schoolName = holder.cityNameView.getText().toString();
            	// Changing selected before the refreshes below makes both adapters read the new
            	// province.
            	selected = position;
            	// 从网络中加载当前省份下的所有学校
            	loadSchools(Integer.parseInt(provinceId));
            	// This refresh shows whatever the container already holds for that province. The
            	// handler refreshes again once the reply arrives. The province list moves its mark.
            	schoolAdapter.notifyDataSetChanged();
            	cityAdapter.notifyDataSetChanged();
            }
        });
        this.schoolListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            	ChooseSchoolViewHolder holder =  (ChooseSchoolViewHolder) view.getTag();
            	String schoolName = holder.schoolNameView.getText().toString();
            	String schoolId = holder.schoolId + "";
            	// The province id comes from the container by the current index, not from the
            	// tapped row, because school rows only carry a school id.
            	int citiId = schoolContainer.getProvinceID(selected);
            	
            	Intent i = new Intent(RegisterChooseSchoolActivity.this, RegisterInfoActivity.class);
            	// 将学校和城市信息封装到bundle内，返回给上个activity
            	Bundle cityInfo = new Bundle();
            	cityInfo.putString("schoolName", schoolName);
            	cityInfo.putString("schoolId", schoolId);
            	cityInfo.putString("citiId", citiId + "");
            	i.putExtras(cityInfo);
            	
            	// RegisterInfoActivity reads these extras when it sees result code 101, so the
            	// keys must match there.
            	setResult(101, i);
            	finish();
            	overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            }
        });
    }

    @Override
    protected void initContent() {
       setupAdapters();
    }
    
    /**
     * 设置listView的Adapter
     */
    private void setupAdapters() {
        this.cityAdapter = new ChooseSchoolListAdapter(this.cityType);
        this.schoolAdapter = new ChooseSchoolListAdapter(this.schoolType);
        this.cityListView.setAdapter(this.cityAdapter);
        this.schoolListView.setAdapter(this.schoolAdapter);

        // A count of zero for the current province means its schools are not in the container yet,
        // so they are fetched; otherwise the list is refreshed straight from the container.
        if (schoolContainer.getSchoolNum(selected) == 0) {
            //如果当前无数据，则从网络获取
            loadSchools(schoolContainer.getProvinceID(selected));
        } else {
            //如果当前有数据，则直接刷新
            schoolAdapter.notifyDataSetChanged();
        }
        provinceName = schoolContainer.getProvince(selected);
    }

    /**
     * 从网络获取数据
     */ 
    final void loadSchools(int pid) {
        // Request body: the three auth values from AuthInfo plus the province id as pid.
        JSONObject _user_params = new JSONObject();
        try {
			_user_params.put("user_token", AuthInfo.getUserToken(RegisterChooseSchoolActivity.this));
			_user_params.put("server_token", AuthInfo.getServerToken(RegisterChooseSchoolActivity.this));
			_user_params.put("cid", AuthInfo.getCid(RegisterChooseSchoolActivity.this));
			_user_params.put("pid", pid);
			// Shown indeterminate and not cancelable; the handler or onDestroy dismisses it.
			progressDialog = ProgressDialog.show(RegisterChooseSchoolActivity.this, AppConstants.DIALOG_TITLE,  AppConstants.DIALOG_LOADING,true, false);
            new ApiRequestTask(AppConstants.URL_SCHOOL_LIST, _user_params, handler).start();
		} catch (Exception e) {
			// Any exception while building or starting the request closes the dialog and shows the
			// request-failed message instead of waiting for a reply.
			progressDialog.dismiss();
			AppConstants.showMessage(this, AppConstants.MSG_REQUEST_FAILED);
		}
    }

    class ChooseSchoolListAdapter extends BaseListAdapter {
        int viewType;
        ChooseSchoolListAdapter(int type) {
            super();
            this.viewType = type;
        }

        @Override
        public int getCount() {
            // Returns the province count for the city list, or the number of schools held for the
            // selected province; the second stays zero until that province's reply arrives.
            return (this.viewType == RegisterChooseSchoolActivity.this.cityType) ? schoolContainer.getCityNum() : schoolContainer.getSchoolNum(selected);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (this.viewType == RegisterChooseSchoolActivity.this.cityType){// 左侧城市视图
                ChooseSchoolViewHolder cityViewHolder;
                // Recycled rows already carry their holder in the tag; new rows inflate the city
                // layout and get a fresh holder.
                if (convertView != null) {
                    cityViewHolder = (ChooseSchoolViewHolder) convertView.getTag();
                } else { // 没有convertView就是需要AdapterView给我们一个新的View
                    convertView = View.inflate(
                            RegisterChooseSchoolActivity.this,
                            R.layout.listview_item_chooseschool_citylist, null); // 找到对应的View
                    cityViewHolder = new ChooseSchoolViewHolder();
                    cityViewHolder.cityNameView = (TextView) convertView
                            .findViewById(R.id.tv_item_city_choosecity);
                }
                // Only the row at the selected index gets the highlighted background and every
                // other row is reset, which matters because a recycled row may still carry the old
                // highlight.
                if (position == selected) {// 选中的标记
                    cityViewHolder.cityNameView
                            .setBackgroundResource(R.drawable.list_citybtn_03);
                } else {
                    cityViewHolder.cityNameView
                            .setBackgroundResource(R.drawable.list_citybtn_02);
                }
                // The id and label are rewritten on every call, so a recycled holder never keeps a
                // previous province.
                cityViewHolder.cityId = schoolContainer.getProvinceID(position);
                cityViewHolder.cityNameView.setText(schoolContainer.getProvince(position));
                convertView.setTag(cityViewHolder);
            
            } else {// 学校视图
                ChooseSchoolViewHolder schoolViewHolder;
                if (convertView != null) {
                    schoolViewHolder = (ChooseSchoolViewHolder) convertView.getTag();
                } else { // 没有convertView就是需要AdapterView给我们一个新的View
                    convertView = View.inflate(RegisterChooseSchoolActivity.this,
                            R.layout.listview_item_chooseschool_schoollist, null); // 找到对应的View
                    schoolViewHolder = new ChooseSchoolViewHolder();
                    schoolViewHolder.schoolNameView = (TextView) convertView
                            .findViewById(R.id.tv_item_school_chooseschool);
                }
                // Schools are looked up by the selected province and the row position; for
                // example, position 3 reads the fourth school of province `selected`.
                schoolViewHolder.schoolId = schoolContainer.getSchoolID(selected, position);
                schoolViewHolder.schoolNameView.setText(schoolContainer.getSchoolName(selected, position));
                convertView.setTag(schoolViewHolder);
            }
            return convertView;
        }
    }

    /**
     * Shared by both lists: city rows fill cityNameView and cityId, and school rows fill
     * schoolNameView and schoolId.
     */
    class ChooseSchoolViewHolder {
        TextView cityNameView; // 城市名
        TextView schoolNameView; // 学校名
        int cityId; // 城市ID
        String schoolId; // 学校ID
    }
    /**
     * 处理返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the screen with the same slide animation as the title bar button and returns
        // true, so the default handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Page-level analytics start and session resume; onPause ends both with the same page
    	// name.
    	MobclickAgent.onPageStart("RegisterChooseSchoolActivity"); //统计页面
    	MobclickAgent.onResume(this);
    }
    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("RegisterChooseSchoolActivity"); 
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 界面销毁时关掉对话框, 迟到的回复不再去关已不在的窗口
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
