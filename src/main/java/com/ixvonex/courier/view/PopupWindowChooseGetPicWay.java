/*
 * Popup with two tappable rows; a subclass supplies myImageMethod and cameraMethod, and tapping a
 * row runs its method and then closes the popup. showPopupWindow toggles: it shows the popup
 * centred in the window of the given view when hidden, and dismisses it when already showing.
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ixvonex.courier.R;

public abstract class PopupWindowChooseGetPicWay extends PopupWindow{
	private View view;
	private LinearLayout ll_myImage,ll_camera;
	public abstract void myImageMethod();
	public abstract void cameraMethod();
	public PopupWindowChooseGetPicWay(final Activity context){
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.popup_dialog_getpicway, null);
		
		// Width is half the display width plus 50 px, so a 1080 px display gives 590.
		int w = context.getWindowManager().getDefaultDisplay().getWidth();
		
		this.setContentView(view);
		this.setWidth(w/2+50);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		// Together with the background set below, this lets a tap outside the popup dismiss it.
		this.setOutsideTouchable(true);
		this.update();
		// A transparent background lets the layout's own look show through.
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		this.setBackgroundDrawable(dw);
		this.setAnimationStyle(android.R.style.Animation_Dialog);
		
		ll_myImage=(LinearLayout)view.findViewById(R.id.ll_myImage_inPopup);
		ll_camera=(LinearLayout)view.findViewById(R.id.ll_camera_inPopup);

		ll_myImage.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				myImageMethod();
				dismiss();
			}
		});
		
		ll_camera.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				cameraMethod();
				dismiss();
			}
		});
	}
	
	public void showPopupWindow(View v){
		if(!this.isShowing()){
		this.showAtLocation(v,Gravity.CENTER , 0, 0);
		}else{
		this.dismiss(); 
		}
	}

}
