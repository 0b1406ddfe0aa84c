/*
 * Date-picker popup that slides up at the bottom of the window; OK passes the chosen date, with a
 * 1-based month, to the subclass's onPick and closes, while Cancel only closes. init builds the
 * window and sets cal to today at midnight. The two-argument constructor limits choices to today
 * through eight years ahead and can hide the day and month spinners; the one-argument constructor
 * only sets today as the latest date.
 */
package com.ixvonex.courier.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import com.ixvonex.courier.R;

import java.util.Calendar;

public abstract  class PopupWindowDatePicker extends PopupWindow{
	private Button bt_OK,bt_cancer;
	private DatePicker dp_pop;
	private View view;
	/**
	 * Shared by init and the constructors: it starts at today at 00:00:00 and is then moved to set
	 * the upper limit.
	 */
	Calendar cal;
	public static int OnlyYear=1;
	public abstract void onPick(int year,int month,int dayOfMonth);
	public PopupWindowDatePicker(final Activity context,int mode){
		super(context);
		init(context);
		// setMinDate and setMaxDate exist only above GINGERBREAD_MR1, so older devices get no
		// range limits.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1){
			dp_pop.setMinDate(cal.getTimeInMillis());
			// The minimum is read before cal moves; the maximum is the same month and day eight
			// years later.
			cal.set(cal.get(Calendar.YEAR)+8, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			dp_pop.setMaxDate(cal.getTimeInMillis());	
		}
		if(mode==OnlyYear)
		{
			// Looks up the platform's own spinner ids by name to hide them; onPick still receives
			// the picker's current month and day.
			dp_pop.findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
			dp_pop.findViewById(Resources.getSystem().getIdentifier("month", "id", "android")).setVisibility(View.GONE);
		}
	}
	public PopupWindowDatePicker(final Activity context){
		super(context);
		init(context);
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1){
			// Today is the latest date that can be picked, with no lower limit.
			dp_pop.setMaxDate(cal.getTimeInMillis());	
		}
	}
	private void init(final Activity context){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.popwindow_dete_picker, null);

		this.setContentView(view);
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.update();
		ColorDrawable dw = new ColorDrawable(Color.WHITE);
		this.setBackgroundDrawable(dw);
		this.setAnimationStyle(android.R.style.Animation_InputMethod);
		
		cal=Calendar.getInstance();
		// Clears the hour, minute and second, so the range starts at the beginning of today.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		
		dp_pop=(DatePicker)view.findViewById(R.id.dp_pop);
		bt_OK=(Button)view.findViewById(R.id.bt_OK_pop);
		bt_cancer=(Button)view.findViewById(R.id.bt_cancer_pop);

		
		bt_OK.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// DatePicker months are 0-based, so March arrives as 2 and is passed on as 3.
				onPick(dp_pop.getYear(),dp_pop.getMonth()+1,dp_pop.getDayOfMonth());
				dismiss();
			}
		});
		
		bt_cancer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	/**
	 * Toggles: shows the popup at the bottom when hidden, dismisses it when showing.
	 */
	public void showPopupWindow(View v){
		if(!this.isShowing()){
		this.showAtLocation(v,Gravity.BOTTOM , 0, 0);
		}else{
		this.dismiss(); 
		}
	}

}
