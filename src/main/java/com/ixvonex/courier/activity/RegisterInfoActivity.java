/*
 * Collects registration details (name, birthday, photo, school, leaving year and QQ number),
 * checks them and posts them to the server. The pickers write their choices straight into the
 * activity's string fields. The photo comes back through onActivityResult from the gallery or the
 * camera, and the school comes back from RegisterChooseSchoolActivity. A commit click reads the
 * saved tokens, validates the fields in order, shows a progress dialog and starts MyPostThread.
 * commitHandler then dismisses the dialog and either moves on to RegisterMyPlanActivity or shows
 * an error.
 */
package com.ixvonex.courier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvonex.courier.R;
import com.ixvonex.courier.log.LogTest;
import com.ixvonex.courier.staticstring.StaticString;
import com.ixvonex.courier.utils.MyPostThread;
import com.ixvonex.courier.utils.SharedPreferencesUtils;
import com.ixvonex.courier.view.PopupWindowChooseGetPicWay;
import com.ixvonex.courier.view.PopupWindowDatePicker;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterInfoActivity extends Activity {
	private LinearLayout ll_chooseSchool, ll_leaveSchoolYear;
	private TextView tv_birthday, tv_chooseSchool, tv_leaveSchoolYear;
	private ImageView iv_principalImage;
	private EditText et_name, et_QQNum;
	private Button btn_commitInfo;
	private ProgressDialog proDialog;
	/**
	 * Stays null until a picture decodes in initPic; the commit click refuses to send while it is
	 * null.
	 */
	private Bitmap principalImage;
	private ImageButton iv_back;

	/**
	 * Every value starts as an empty string, so the commit checks treat "" as not yet chosen.
	 */
	private String userToken = "";
	private String serverToken = "";
	private String userId = "";
	private String name = "";
	private String QQNum = "";
	private String birthday = "";
	private String chooseSchool = "";
	private String chooseCityId = "";
	private String chooseSchoolId = "";
	private String leaveSchoolYear = "";
	
	/**
	 * Created on the main thread with the no-argument constructor, so replies from the post thread
	 * are handled on the UI thread. It reads the boolean STATUS and the strings RES and ERRORMSG
	 * from the message bundle.
	 */
	Handler commitHandler = new Handler() {
		public void handleMessage(Message msg) {
			proDialog.dismiss();
			boolean STATUS = msg.getData().getBoolean("STATUS");
			if (STATUS) {
				try {
					JSONObject jsonResult = new JSONObject(msg.getData()
							.getString("RES"));
					LogTest.logprint(msg.getData().getString("RES"));
					String flag = jsonResult.getString("flag");
					// Only a flag of exactly "ok" counts as success; any other flag shows the
					// numeric error_code through the int overload of StaticString.show.
					if(flag.equals("ok")){
						Intent intent = new Intent(RegisterInfoActivity.this,
								RegisterMyPlanActivity.class);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.slide_right_in,
								R.anim.slide_left_out);
					}else{
						int err_code = jsonResult.getInt("error_code");
						StaticString.show(RegisterInfoActivity.this, err_code);
					}
				} catch (JSONException e) {
					StaticString.show(RegisterInfoActivity.this,
							StaticString.Str_failCommit_registTwo);
				}
			} else {
				StaticString.show(RegisterInfoActivity.this, msg.getData()
						.getString("ERRORMSG"));
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_registerinfo);
		// getelement must run after setContentView so the views exist, and listener must run after
		// getelement because every listener is attached to those fields.
		getelement();
		listener();
	}

	public void getelement() {
		iv_back = (ImageButton) findViewById(R.id.ib_back_title_registerInfo);
		et_name = (EditText) findViewById(R.id.et_name_registerInfo);
		et_QQNum = (EditText) findViewById(R.id.et_QQNum_registerInfo);
		iv_principalImage = (ImageView) findViewById(R.id.iv_principalImage_registerInfo);
		tv_birthday = (TextView) findViewById(R.id.tv_birthday_registerInfo);
		ll_chooseSchool = (LinearLayout) findViewById(R.id.ll_chooseSchool_registerInfo);
		ll_leaveSchoolYear = (LinearLayout) findViewById(R.id.ll_leaveSchoolYear_registerInfo);
		tv_chooseSchool = (TextView) findViewById(R.id.tv_chooseSchool_registerInfo);
		tv_leaveSchoolYear = (TextView) findViewById(R.id.tv_leaveSchoolYear_registerInfo);
		btn_commitInfo = (Button) findViewById(R.id.btn_commitInfo_registerInfo);
	}

	public void listener() {
		iv_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_right_out);
			}
		});

		iv_principalImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new PopupWindowChooseGetPicWay(RegisterInfoActivity.this) {

					@Override
					public void myImageMethod() {
						pickPic();
					}

					@Override
					public void cameraMethod() {
						takePhoto();
					}
				}.showPopupWindow(iv_principalImage);
			}
		});

		tv_birthday.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new PopupWindowDatePicker(RegisterInfoActivity.this) {

					@Override
					public void onPick(int year, int month, int day) {
						// The sent value and the shown text are both built from the picker's
						// numbers without zero padding; for example, 1995, 6, 3 gives "1995/6/3".
						birthday = year + "/" + month + "/" + day;
						tv_birthday.setText(year + "年" + month + "月" + day + "日");
					}
				}.showPopupWindow(tv_birthday);
			}
		});

		ll_chooseSchool.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterInfoActivity.this,
						RegisterChooseSchoolActivity.class);
				// The chosen school comes back in onActivityResult, where it is recognised by
				// result code 101 rather than by this request code.
				startActivityForResult(intent, 100);
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_left_out);
			}
		});

		ll_leaveSchoolYear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// In OnlyYear mode only the year argument of onPick is used.
				new PopupWindowDatePicker(RegisterInfoActivity.this,
						PopupWindowDatePicker.OnlyYear) {

					@Override
					public void onPick(int year, int month, int day) {
						leaveSchoolYear = year + "";
						tv_leaveSchoolYear.setText(year + "");
					}
				}.showPopupWindow(ll_leaveSchoolYear);
			}
		});

		btn_commitInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Tokens and the user id are re-read from shared preferences on every click, and
				// each defaults to "" when absent.
				userToken = SharedPreferencesUtils.getString(
						RegisterInfoActivity.this,
						StaticString.config_userToken, "");
				serverToken = SharedPreferencesUtils.getString(
						RegisterInfoActivity.this,
						StaticString.config_serverToken, "");
				userId = SharedPreferencesUtils.getString(
						RegisterInfoActivity.this, StaticString.config_userId,
						"");

				name = et_name.getText().toString().trim();
				QQNum = et_QQNum.getText().toString().trim();
				// Only the first failing check shows its message, and nothing is sent in that
				// case.
				if (TextUtils.isEmpty(name)) {
					StaticString.show(RegisterInfoActivity.this,
							StaticString.Str_emptyName_registTwo);
				} else if (birthday.isEmpty()) {
					StaticString.show(RegisterInfoActivity.this,
							StaticString.Str_emptyBirthday_registTwo);
				} else if (principalImage == null) {
					StaticString.show(RegisterInfoActivity.this,
							StaticString.Str_emptyImage_registTwo);
				} else if (TextUtils.isEmpty(chooseSchool)) {
					StaticString.show(RegisterInfoActivity.this,
							StaticString.Str_emptySchool_registTwo);
				} else if (TextUtils.isEmpty(leaveSchoolYear)) {
					StaticString.show(RegisterInfoActivity.this,
							StaticString.Str_emptySchoolYear_registTwo);
				} else if (TextUtils.isEmpty(QQNum)) {
					StaticString.show(RegisterInfoActivity.this,
							StaticString.Str_emptyQQ_registTwo);
				} else if (QQNum.length() < 5 || QQNum.length() > 11) {
					StaticString.show(RegisterInfoActivity.this,
							StaticString.Str_lengthQQ_registTwo);
				} else {
					// The dialog is shown before the request starts because both
					// commitRegiaterInfo's catch block and commitHandler dismiss proDialog.
					proDialog = ProgressDialog.show(RegisterInfoActivity.this,
							StaticString.dialog_waitting,
							StaticString.dialog_sending, true, false);
					commitRegiaterInfo();
				}
			}
		});
	}

	/**
	 * Assumes the commit click has already shown proDialog. Any exception raised while building
	 * the JSON or starting the thread closes the dialog and shows a request-failure message.
	 */
	public void commitRegiaterInfo() {
		JSONObject jsonSend = new JSONObject();
		try {
			jsonSend.put("user_token", userToken);
			jsonSend.put("server_token", serverToken);
			jsonSend.put("cid", userId);
			jsonSend.put("name", name);
			jsonSend.put("birthday", birthday);
			jsonSend.put("school", chooseSchool);
			jsonSend.put("graduate_year", leaveSchoolYear);
			jsonSend.put("qq", QQNum);
			// The photo goes in as the Bitmap object itself; this method does no encoding.
			jsonSend.put("photo", principalImage);
			MyPostThread postThread = new MyPostThread(
					StaticString.URL_RegisterInfo, jsonSend, commitHandler);
			postThread.setIsMulti(true);
			postThread.start();
		} catch (Exception e) {
			proDialog.dismiss();
			StaticString.show(RegisterInfoActivity.this,
					StaticString.Error_requestFail);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each check also requires RESULT_OK, so a cancelled picker or camera leaves the current
		// photo unchanged.
		if (requestCode == StaticString.code_register_pickPic
				&& resultCode == Activity.RESULT_OK) {
			Uri imageUri = data.getData();
			initPic(imageUri);
		}
		if (requestCode == StaticString.code_register_takephoto
				&& resultCode == Activity.RESULT_OK) {
			// The camera writes to the file chosen in takePhoto, so the image is read back from
			// tmpPhotoFile rather than from the returned intent.
			initPic(Uri.fromFile(tmpPhotoFile));
		}
		if (resultCode == 101) {
			chooseSchool = data.getExtras().getString("schoolName");
			chooseCityId = data.getExtras().getInt("cityId") + "";
			chooseSchoolId = data.getExtras().getString("schoolId");
			tv_chooseSchool.setText(chooseSchool);
		}
	}

	private void initPic(Uri uri) {
		try {
			ContentResolver cr = this.getContentResolver();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, which halves the memory
			// used by the decoded photo.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			InputStream in = cr.openInputStream(uri);
			// A stream that does not decode leaves principalImage null, so getWidth throws and the
			// catch shows the image error.
			principalImage = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int dw = 920, dh = 520;
			int w = principalImage.getWidth();
			int h = principalImage.getHeight();
			// This is integer division, so the width branch runs only when w is at least twice h.
			// For example, 2000x900 gives 2 and becomes 920x414, while 1600x1000 gives 1 and
			// becomes 832x520 through the height branch.
			if (w / h > 1) {
				h = h * dw / w;
				w = dw;
			} else {
				w = w * dh / h;
				h = dh;
			}
			principalImage = Bitmap.createScaledBitmap(principalImage, w, h, true);
			iv_principalImage.setImageBitmap(principalImage);
		} catch (Exception e) {
			StaticString.show(RegisterInfoActivity.this,
					StaticString.Str_imageErr_registTwo);
		}
	}

	private void pickPic() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, StaticString.code_register_pickPic);
	}

	/**
	 * Holds the path of the pending camera photo. It is set just before the camera starts and
	 * survives recreation through the saved state.
	 */
	private File tmpPhotoFile = null;

	// 相机打开时本界面可能被系统重建, 照片路径随状态保存
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tmpPhotoFile != null) {
			outState.putString("tmpPhotoFile", tmpPhotoFile.getPath());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The key is present only if a camera launch set the path before the state was saved.
		if (savedInstanceState.getString("tmpPhotoFile") != null) {
			tmpPhotoFile = new File(savedInstanceState.getString("tmpPhotoFile"));
		}
	}

	private void takePhoto() {
		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			StaticString.show(RegisterInfoActivity.this, "没有储存卡");
		} else {
			// The file goes in the app's own pictures directory and is named by the current time
			// in milliseconds, so each capture gets a new name.
			tmpPhotoFile = new File(
					getExternalFilesDir(Environment.DIRECTORY_PICTURES),
					System.currentTimeMillis() + ".jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(tmpPhotoFile));
			startActivityForResult(intent, StaticString.code_register_takephoto);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the same reverse slide used by the title-bar back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name passed here must match the one in onPause so that the analytics page start
		// and end pair up.
		MobclickAgent.onPageStart("RegisterInfoActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RegisterInfoActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 界面销毁时关掉对话框, 迟到的回复不再去关已不在的窗口
		if (proDialog != null) {
			proDialog.dismiss();
		}
	}
}
