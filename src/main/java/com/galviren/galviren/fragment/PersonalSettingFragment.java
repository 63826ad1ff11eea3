/*
 * Shows the settings rows: change password, about, leave a message, rate, and log out.
 * onCreateView inflates the layout, wires each row to its listener, and takes the current BUUser,
 * which the message and logout actions use. The message row opens a full-screen edit dialog
 * through showEditDialog and sends non-blank text with SendAdvice. Logout sends a request; on
 * success, mOnloginoutBack blanks the stored login fields, opens LoginActivity and broadcasts
 * "galviren.finish". The host must be a SettingActivity, because the logout callback casts to it.
 */
package com.galviren.galviren.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.engine.data.BUUser;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.menu.SettingActivity;
import com.galviren.galviren.activity.setting.AboutGalviRenActivity;
import com.galviren.galviren.activity.setting.ChangePwdActivity;
import com.galviren.galviren.activity.user.LoginActivity;
import com.galviren.pub.pubContans;
import com.galviren.utils.BMapUtil;

public class PersonalSettingFragment extends Fragment {


    private RelativeLayout lv_change_pwd;
    private RelativeLayout lv_guanyu;
    private RelativeLayout lv_ly;
    private RelativeLayout lv_pf;
    private RelativeLayout lv_logout;
    /**
     * The host saved in onAttach; it is the Context for intents, the edit dialog and toasts.
     */
    private Context mactivity;
    /**
     * Set in onCreateView, so the click handlers depend on the view having been created first.
     */
    private BUUser mUser = null;
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        mactivity=activity;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View view=inflater.inflate(R.layout.personal_setting_fragment,container,false);

        lv_change_pwd= (RelativeLayout) view.findViewById(R.id.lv_change_pwd);
        lv_change_pwd.setOnClickListener(toChangePwd);

        lv_guanyu= (RelativeLayout) view.findViewById(R.id.lv_guanyu) ;
        lv_guanyu.setOnClickListener(toGalviRenIntroduce);

        lv_ly= (RelativeLayout) view.findViewById(R.id.lv_ly);
        lv_ly.setOnClickListener(toLiuYan);

        lv_pf=(RelativeLayout) view.findViewById(R.id.lv_pf);
        lv_pf.setOnClickListener(toPingFen);

        lv_logout=(RelativeLayout) view.findViewById(R.id.lv_login_out);
        lv_logout.setOnClickListener(toLogOut);
        mUser = BUUser.getUser();

        return view;
    }



    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //修改密码
    private View.OnClickListener toChangePwd=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent=new Intent(mactivity, ChangePwdActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(
                    R.anim.push_up_in, R.anim.push_up_out);
        }
    };


    //介绍虎笛
    private View.OnClickListener toGalviRenIntroduce=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent=new Intent(mactivity, AboutGalviRenActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(
                    R.anim.push_up_in, R.anim.push_up_out);
        }
    };

    //留言
    private View.OnClickListener toLiuYan=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEditDialog(mactivity, new Ieditor() {
                @Override
                public void onEdited(String editText) {
                    // The text is trimmed only for the emptiness check, and the untrimmed text is
                    // sent. Input of "   " trims to length 0, so the toast appears and nothing is
                    // sent.
                    if (editText!=null && editText.trim().length()>0){
                        mUser.SendAdvice("SendAdvice", getActivity(),
                                mUser.mUserId, editText);
                    }else {
                        Toast.makeText(getActivity(),"请输入留言内容！",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    //评分
    private View.OnClickListener toPingFen=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    //退出登录
    private View.OnClickListener toLogOut=new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The server reply arrives in mOnloginoutBack.
            mUser.Logout("loginout", getActivity(),
                    mUser.mUserId, mOnloginoutBack);
        }
    };
    /**
     * Hides the host's loading indicator whatever the outcome; if the host is not a
     * SettingActivity, the cast throws ClassCastException.
     */
    public TransportNetwork.OnBackDealUiListener mOnloginoutBack = new TransportNetwork.OnBackDealUiListener() {

        @Override
        public void OnDealUi(CmdBack inCmdBack) {
            ((SettingActivity)mactivity).cancelLoading();
            if (inCmdBack.mCmdBackMesg.MessageCode == 0) {

                // Blanks the stored user and login fields in the private preferences file, then
                // calls BMapUtil.clearRemember; commit writes the change synchronously.
                SharedPreferences pref = getActivity()
                        .getSharedPreferences(pubContans.PREF_NAME,
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("user", "");
                editor.putString("LANDPWD", "");
                editor.putString("LANDUSERNAME", "");
                editor.commit();
                BMapUtil.clearRemember(getActivity());
                Intent result = new Intent();
                // Sends RESULT_OK back to whoever started this activity for a result, before the
                // activity finishes.
                getActivity().setResult(Activity.RESULT_OK, result);
                // Opens login with FLAG_ACTIVITY_CLEAR_TOP and finishes this activity. The
                // "galviren.finish" broadcast then asks the main page to close.
                Intent intent = new Intent(mactivity,
                        LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
                //关闭主页面
                Intent broadcast=new Intent("galviren.finish");
                getActivity().sendBroadcast(broadcast);
            } else {
                Toast.makeText(mactivity, "退出登录配置失败",
                        Toast.LENGTH_SHORT).show();

            }
        }
    };

    private void showEditDialog(Context context, final Ieditor editor){

        // Builds a full-window dialog with no title that a touch outside does not close. Cancel
        // only dismisses it; confirm dismisses it and then passes the raw, possibly empty, text to
        // editor, so the caller must validate it.
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
        // requestWindowFeature must be called before setContentView, so it comes ahead of
        // inflating and setting the layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        LayoutInflater inflater = LayoutInflater.from(context);

        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.edit_activity, null);
        dialog.setContentView(layout);
        final EditText tv_edittor=(EditText) layout.findViewById(R.id.tv_edittor);

        ImageView im_cancel_btn = (ImageView) layout
                .findViewById(R.id.im_cancel_btn);
        im_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView confirm_btn = (TextView) layout
                .findViewById(R.id.tv_confirm_btn);
        confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                editor.onEdited(tv_edittor.getText().toString());
            }
        });
        dialog.show();
    }
    /**
     * Callback that receives the text entered in showEditDialog when the confirm button is
     * pressed.
     */
    public interface Ieditor{
        void onEdited(String editText);
    }
}
