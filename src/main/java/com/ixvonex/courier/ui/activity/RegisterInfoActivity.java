/*
 * Collects the courier's registration details (name, QQ number, birthday, school, graduation year
 * and a photo) and submits them as a multipart request. The photo comes from the gallery or the
 * camera and the school from RegisterChooseSchoolActivity, all arriving through onActivityResult.
 * The commit button checks each field in turn, shows a progress dialog and calls submitInfo. The
 * handler closes the dialog and, on success, opens MainActivity, sets result 10 and finishes. The
 * camera's output path is kept in instance state, so a recreated screen can still find the
 * picture.
 */
package com.ixvonex.courier.ui.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blueware.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.ixvonex.courier.R;
import com.ixvonex.courier.global.AppConstants;
import com.ixvonex.courier.base.BaseActivity;
import com.ixvonex.courier.utils.ApiRequestTask;
import com.ixvonex.courier.utils.AuthInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONObject;

public class RegisterInfoActivity extends BaseActivity {
    //标题栏返回按钮
    private ImageButton backButton;
    //姓名
    EditText nameEdit;
    //QQ号码
    EditText qqEdit;
    //一寸免冠照片
    ImageView principalImage;
    //出生日期
    TextView birthdayView;
    //所在学校
    private LinearLayout chooseSchoolLayout;
    //毕业年份
    LinearLayout leaveYearLayout;
    //选择学校
    private TextView chooseSchoolView;
    //毕业年份
    TextView leaveYearView;
    //提交信息
    private Button commitButton;
    // 免冠照片
    Bitmap photo;
    /**
     * Shown by the commit button before submitInfo runs, and closed by the handler, by
     * submitInfo's failure path or by onDestroy.
     */
    ProgressDialog progressDialog;
    /**
     * Filled from the views only after every check in the commit button has passed; school is also
     * set when a school comes back from the chooser.
     */
    String name="", qq="", birthday="", school="";
    /**
     * Received from the school chooser together with the school name.
     */
    private String schoolId="", cityId="";
    String graduateYear="";
    /**
     * Receives the register request's outcome on the main thread; msg.what carries the status
     * code.
     */
    Handler handler = new Handler(){
    	public void dispatchMessage(Message msg) {
    		progressDialog.dismiss();
    		switch(msg.what)
    		{
    		case AppConstants.STATUS_SUCCESS:
    			Intent intent = new Intent(RegisterInfoActivity.this, MainActivity.class);
    			startActivity(intent);
    			//配合setResult方法
    			RegisterInfoActivity.this.setResult(10);
                RegisterInfoActivity.this.finish();
    			break;
    		default:
    			AppConstants.showMessage(RegisterInfoActivity.this, msg.what);
    			break;
    		}
    	}
    };
    /**
     * Target file for the camera; capturePhoto sets it before the camera starts and
     * onActivityResult reads it back.
     */
    private File photoFile = null;

    // 相机打开时本界面可能被系统重建, 照片路径随状态保存
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getPath());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored only when a path was saved, that is, when a capture had started before the
        // screen was torn down.
        if (savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
        }
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_registerinfo;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
        this.backButton = (ImageButton) findViewById(R.id.ib_back_title_registerInfo);
        this.nameEdit = (EditText) findViewById(R.id.et_name_registerInfo);
        this.qqEdit = (EditText) findViewById(R.id.et_QQNum_registerInfo);
        this.principalImage = (ImageView) findViewById(R.id.iv_principalImage_registerInfo);
        this.birthdayView = (TextView) findViewById(R.id.tv_birthday_registerInfo);
        this.chooseSchoolLayout = (LinearLayout) findViewById(R.id.ll_chooseSchool_registerInfo);
        this.leaveYearLayout = (LinearLayout) findViewById(R.id.ll_leaveSchoolYear_registerInfo);
        this.chooseSchoolView = (TextView) findViewById(R.id.tv_chooseSchool_registerInfo);
        this.leaveYearView = (TextView) findViewById(R.id.tv_leaveSchoolYear_registerInfo);
        this.commitButton = (Button) findViewById(R.id.btn_commitInfo_registerInfo);
    }

    @Override
    protected void initContent() {

    }

    @Override
    protected void bindListeners() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
    			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            }
        });
        this.principalImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// 显示选择头像的dialog
        		AlertDialog.Builder builder = new AlertDialog.Builder(RegisterInfoActivity.this);
        		builder.setTitle(R.string.select_image);
        		builder.setItems(R.array.select_dialog_items,
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {
        						// Item 0 of the dialog list opens the camera and item 1 the
        						// gallery; any other index does nothing.
        						if (which == 0){
        							// 调用系统拍照功能，同时保存头像到本地
        							capturePhoto();
        						} else if (which == 1) {// 从相册选择
        							pickImage();
        						}
        					}
        				});

        		AlertDialog dialog = builder.create();
        		dialog.show();
            }
        });
        
        
        this.birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	DatePickerDialog.OnDateSetListener listener=new DatePickerDialog.OnDateSetListener(){
					@Override
					public void onDateSet(DatePicker view, 
							int year, int monthOfYear,int dayOfMonth){
                        // The clicked view is the birthday field, so the chosen date is written
                        // straight into it. monthOfYear counts from 0, hence the +1: month 0 and
                        // day 5 give "…-1-5".
                        TextView time = (TextView)v;
                        time.setText( year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
					}
            		};
            		// 默认显示当前日期
                    Calendar c=Calendar.getInstance();
                    // The picker opens on the current year, month and day read from Calendar.
                    DatePickerDialog date=new DatePickerDialog(RegisterInfoActivity.this,
                    		listener, c.get(Calendar.YEAR),c.get(Calendar.MONTH),
                    		c.get(Calendar.DAY_OF_MONTH));
                    date.show();        
            }
        });
        
        this.chooseSchoolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	 Intent i = new Intent(RegisterInfoActivity.this, RegisterChooseSchoolActivity.class);
                 // The request code is not checked on return; onActivityResult recognises the
                 // chooser by its result code 101.
                 startActivityForResult(i, 105);
            	 overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        this.leaveYearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(RegisterInfoActivity.this);
                builder.setTitle("");
                builder.setItems(R.array.leashyearslist,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
            				// The label is read from the same array resource the dialog lists, so
            				// index `which` maps to the label the user tapped.
            				leaveYearView.setText(getResources().getStringArray(R.array.leashyearslist)[which]);
                        }
                    });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // 注册提交
        this.commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 要对所有内容进行非空判断
            	// photo is set only when a picture has been picked or taken
            	if (photo == null) {
            		AppConstants.showMessage(RegisterInfoActivity.this, AppConstants.MSG_NO_PHOTO);
            		return;
            	} else if (principalImage.getDrawable() == null){
                	AppConstants.showMessage(RegisterInfoActivity.this, AppConstants.MSG_NO_PHOTO);
                	return;
            	}
            	// Fields are checked in screen order and only the first empty one is prompted;
            	// nothing is sent until all of them are filled.
            	if (TextUtils.isEmpty(nameEdit.getText())) {
            		AppConstants.showToast(RegisterInfoActivity.this, R.string.prompt_name);
            	} else if (TextUtils.isEmpty(qqEdit.getText())) {
            		AppConstants.showToast(RegisterInfoActivity.this, R.string.prompt_qq);
            	} else if (TextUtils.isEmpty(birthdayView.getText())) {
            		AppConstants.showToast(RegisterInfoActivity.this, R.string.prompt_birthday);
            	} else if (TextUtils.isEmpty(chooseSchoolView.getText())) {
            		AppConstants.showToast(RegisterInfoActivity.this, R.string.prompt_schoolname);
            	} else if (TextUtils.isEmpty(leaveYearView.getText())) {
            		AppConstants.showToast(RegisterInfoActivity.this, R.string.prompt_leavingyear);
            	} else {
                	name = nameEdit.getText().toString();
                	qq = qqEdit.getText().toString();
                	birthday = birthdayView.getText().toString();
                	school = chooseSchoolView.getText().toString();
                	graduateYear = leaveYearView.getText().toString();
                	// The dialog is shown here rather than in submitInfo, so submitInfo's failure
                	// path and the handler both rely on it already existing.
                	progressDialog = ProgressDialog.show(RegisterInfoActivity.this, AppConstants.DIALOG_TITLE, AppConstants.DIALOG_LOADING, true, false);
                	submitInfo();
            	}
            }  
        });
    }
    // 信息提交
    public void submitInfo(){
		JSONObject _user_params = new JSONObject();
		try {
			// Body: the auth values from AuthInfo plus the form fields, with the photo bitmap
			// placed in it as well.
			_user_params.put("user_token", AuthInfo.getUserToken(RegisterInfoActivity.this));
			_user_params.put("server_token", AuthInfo.getServerToken(RegisterInfoActivity.this));
			_user_params.put("cid", AuthInfo.getCid(RegisterInfoActivity.this));
			_user_params.put("name", name);
			_user_params.put("birthday", birthday);
			_user_params.put("school", school);
			_user_params.put("graduate_year", graduateYear);
			_user_params.put("qq", qq);
			_user_params.put("photo", photo);
	    	ApiRequestTask apiTask = new ApiRequestTask(AppConstants.URL_REGISTER_INFO, _user_params, handler);
	    	// Multipart mode is set before start() so that it applies to this request.
	    	apiTask.setMultipart(true);
			apiTask.start();
		} catch (Exception e) {
			// Any exception while building or starting the request closes the dialog and shows the
			// request-failed message.
			progressDialog.dismiss();
			AppConstants.showMessage(this, AppConstants.MSG_REQUEST_FAILED);
		}
	}
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent i) {
        // 从相册选择的照片
        if (requestCode == AppConstants.REQUEST_PICK_IMAGE && resultCode == RESULT_OK)
        {
            // The gallery returns the chosen image's content Uri as the result Intent's data.
            Uri uri = i.getData();
            loadPhoto(uri);
        }
        // 拍照得到的照片
        if (requestCode == AppConstants.REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            // The camera wrote to photoFile, set in capturePhoto and kept across a recreation of
            // this screen.
            Uri uri = Uri.fromFile(photoFile);
            loadPhoto(uri);
        }
        // Matched on the result code alone: the school chooser always returns 101, whatever
        // request code started it.
        if (resultCode == 101) {
        	// 获取选择学校返回的bundle中的信息
        	Bundle schoolInfo = i.getExtras();
        	// These keys must match the ones RegisterChooseSchoolActivity puts in its result
        	// Bundle.
        	school = schoolInfo.getString("schoolName");
        	schoolId = schoolInfo.getString("schoolId");
        	cityId = schoolInfo.getString("citiId");
        	// 最终提交的是学校名字
        	chooseSchoolView.setText(school);
        }
    }
    private void loadPhoto(Uri uri) {
        try {
            ContentResolver mContentResolver = getContentResolver();
            // 获取上传的图片并压缩展示到当前activity
            BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4, which halves the memory of the decoded
            // picture.
            bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            InputStream in = mContentResolver.openInputStream(uri);
            // Decodes through the instrumentation wrapper with the options above; the stream is
            // closed right after.
            photo = BitmapFactoryInstrumentation.decodeStream(in, null,bitmapFactoryOptions);
            in.close();
            //按比例把照片缩放到宽920或高520
            int widthpx = 920, heightpx = 520;
            int width= photo.getWidth(); //头像宽度
            int height= photo.getHeight(); //头像高度
            // The quotient is an integer, so the first branch runs only when the width is at least
            // twice the height. A 2000x1000 image gives 2, so heightpx = 1000*920/2000 = 460 and
            // the result is 920x460. A 1600x1200 image gives 1, so widthpx = 1600*520/1200 = 693
            // and the result is 693x520.
            if(width/height>1){
            	heightpx = height * widthpx /width;
            } else {
            	widthpx = width * heightpx /height;
            }
            //对图片进行缩放
            photo = Bitmap.createScaledBitmap(photo, widthpx, heightpx, true);
            // The scaled bitmap replaces photo, so the image on screen and the one submitted are
            // the same.
            principalImage.setImageBitmap(photo);
        } catch (Exception e) {
            // A failure in opening, decoding or scaling shows the image-load message.
            AppConstants.showMessage(RegisterInfoActivity.this, AppConstants.MSG_IMAGE_LOAD_FAILED);
        }
    }
	/**
	 * 调用系统相册
	 */
	final void pickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, AppConstants.REQUEST_PICK_IMAGE);
	}
	
	/**
	 * 调用系统摄像头
	 */
	final void capturePhoto() {
		// Without mounted external storage the camera has no place to write, so a toast is shown
		// and no capture starts.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			AppConstants.showToast(RegisterInfoActivity.this, R.string.no_sdcard);
			return;
		}
		
		// The file is named by the current time in milliseconds and placed in the app's external
		// pictures directory.
		photoFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis()+ ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full picture to this file instead of returning
		// it in the Intent, which is why onActivityResult reads photoFile.
		intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photoFile));
		startActivityForResult(intent, AppConstants.REQUEST_TAKE_PHOTO);
	}
    /**
     * 处理返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the slide-out animation and consumes the key.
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
   	// Page-level analytics; onPause ends the page under the same name.
   	MobclickAgent.onPageStart("RegisterInfoActivity"); //统计页面
   	MobclickAgent.onResume(this);
   }
   @Override
   public void onPause()
   {
       super.onPause();
       MobclickAgent.onPageEnd("RegisterInfoActivity"); 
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
