/*
 * Popup for typing a code. OK passes the trimmed text to the subclass's returnCode and, unlike the
 * other popups, leaves the window open, so the subclass decides when to dismiss it. setDisable,
 * setEnable and showMsg let the caller lock the OK button and show a status line while it handles
 * the code; showPopupWindow toggles a centred display.
 */
package com.ixvonex.courier.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvonex.courier.R;

public abstract class PopupWindowEnterCode extends PopupWindow{
	private View view;
	private EditText et_code_inPopup;
	private Button bt_ok_inPopup;
	private TextView tv_info_inPopup;
	public abstract void returnCode(String code);
	public PopupWindowEnterCode(final Activity context){
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.popup_dialog_entercode, null);
		
		this.setContentView(view);
		this.setWidth(LayoutParams.WRAP_CONTENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.update();
		ColorDrawable dw = new ColorDrawable(Color.WHITE);
		this.setBackgroundDrawable(dw);
		this.setAnimationStyle(android.R.style.Animation_Dialog);
		
		et_code_inPopup=(EditText)view.findViewById(R.id.et_code_inPopup);
		bt_ok_inPopup=(Button)view.findViewById(R.id.bt_ok_inPopup);
		tv_info_inPopup=(TextView)view.findViewById(R.id.tv_info_inPopup);

		bt_ok_inPopup.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimming turns " 1234 " into "1234"; a blank field yields an empty string, which
				// is still passed on.
				returnCode(et_code_inPopup.getText().toString().trim());
			}
		});
		
	}
	/**
	 * OK taps do nothing until setEnable is called.
	 */
	public void setDisable(){
		bt_ok_inPopup.setEnabled(false);
	}
	public void setEnable(){
		bt_ok_inPopup.setEnabled(true);
	}
	
	/**
	 * Replaces any earlier text in the info view.
	 */
	public void showMsg(String msg){
		tv_info_inPopup.setText(msg);
	}
	
	public void showPopupWindow(View v){
		if(!this.isShowing()){
		this.showAtLocation(v,Gravity.CENTER , 0, 0);
		}else{
		this.dismiss(); 
		}
	}

}
