/*
 * Shows the app's version name and offers a menu toggle and an update check. onCreateView inflates
 * the layout, then finds views, fills the version text and wires listeners in that order, because
 * initView and listener use the fields that getelement sets. onResume and onPause report page
 * start and end to MobclickAgent under the same name, so each visit is reported as a start and end
 * pair.
 */
package com.ixvonex.courier.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvonex.courier.HomeActivity;
import com.ixvonex.courier.R;
import com.ixvonex.courier.staticstring.StaticString;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class AboutFragment extends Fragment {

	private View view;
	private TextView tv_versionname;
	private ImageButton menu;
	private Button btn_update;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_about, null);
		getelement();
		initView();
		listener();
		return view;
	}

	private void getelement() {
		menu = (ImageButton) view.findViewById(R.id.ib_menu_title_about);
		tv_versionname = (TextView) view.findViewById(R.id.tv_versionname_about);
		btn_update = (Button) view.findViewById(R.id.btn_update_about);
	}

	/**
	 * Reads this package's versionName from the PackageManager; if the lookup throws
	 * NameNotFoundException, the label keeps the text from the layout.
	 */
	private void initView() {
		try {
			String versionname = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
			tv_versionname.setText("v " + versionname);
		} catch (PackageManager.NameNotFoundException e) {

		}
	}

	private void listener() {
		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HomeActivity.mytoggle();
			}
		});
		btn_update.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// forceUpdate runs only when getUpdateFromPushMessage returns true; otherwise the
				// user sees the message that the app is already the newest version.
				if (UmengUpdateAgent.getUpdateFromPushMessage()) {
					UmengUpdateAgent.forceUpdate(getActivity());
				} else {
					StaticString.show(getActivity(), "当前已是最新版本");
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AboutFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AboutFragment");
	}

}
