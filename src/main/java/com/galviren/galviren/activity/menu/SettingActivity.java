/*
 * Shows one of two settings panels depending on the user type: "C" shows the personal panel, and
 * any other type shows the shop panel. initData calls initBaseData, which sets mUser before
 * initView reads mUserType. The on-screen back button and the system back key both finish the
 * activity with the same push-down transition.
 */
package com.galviren.galviren.activity.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;

public class SettingActivity extends BaseActivity {

    private RelativeLayout personFrg;
    private RelativeLayout shopFrg;
    private ImageView mButtonBack;
    private LinearLayout root_view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_setting_activity);
        initData();
        initView();
    }

    private void initData() {
        initBaseData();
        initProgress();
    }

    private void initView() {
        mButtonBack = (ImageView) this.findViewById(R.id.bt_back);
        mButtonBack.setOnClickListener(mButtonBackClick);
        
        personFrg = (RelativeLayout) this.findViewById(R.id.rl_personal_setting_fragment);
        shopFrg = (RelativeLayout) this.findViewById(R.id.rl_shop_setting_fragment);
        
        // The personal panel is shown only for type "C"; every other value, including an empty
        // string, shows the shop panel.
        if(mUser.mUserType.equals("C")){
        	personFrg.setVisibility(RelativeLayout.VISIBLE);
        	shopFrg.setVisibility(RelativeLayout.GONE);
        } else {
        	personFrg.setVisibility(RelativeLayout.GONE);
        	shopFrg.setVisibility(RelativeLayout.VISIBLE);
        }
    }

    private View.OnClickListener mButtonBackClick = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Routed through onBackPressed so both exits share the same transition.
    		onBackPressed();
    	}
    };

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.push_down_in,R.anim.push_down_out);
    }

}
