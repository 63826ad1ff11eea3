/*
 * Shop settings screen that turns each row of its layout into an edit dialog, a type picker, a
 * page launch or a logout. Address, phone, description and type changes pass the user's shop id to
 * the shared HJMicroShopList `setter`, and every reply lands in mOnNorequstResult, which stops the
 * host's loading indicator and shows a success or failure toast. On view creation it asks for the
 * shop type list, and inTypeDealUiListener copies the names into `types` and reveals the type row,
 * so the picker only works after that reply. Logout replies clear saved login data, open the login
 * screen and broadcast "galviren.finish". The reply listeners cast the host to SettingActivity, so
 * the fragment must be attached to one.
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
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.engine.data.BUUser;
import com.engine.data.HJMicroShopList;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork.OnBackDealUiListener;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.menu.SettingActivity;
import com.galviren.galviren.activity.setting.AboutGalviRenActivity;
import com.galviren.galviren.activity.setting.ChangePwdActivity;
import com.galviren.galviren.activity.user.LoginActivity;
import com.galviren.pub.BaseFun;
import com.galviren.pub.pubContans;
import com.galviren.utils.BMapUtil;

public class ShopSettingFragment extends Fragment {

    private RelativeLayout lv_shop_addr;
    private RelativeLayout lv_shop_phone;
    private RelativeLayout lv_shop_introduce;
    private RelativeLayout lv_change_pwd;
    private RelativeLayout lv_guanyu;
    private RelativeLayout lv_logout;
    private BUUser mUser = null;
    private RelativeLayout lv_shop_type;
    /**
     * Type names in the same order as setter.mShopTypes, so a picker position maps straight back
     * to a type id; stays null until a successful reply with at least one type.
     */
    protected String[] types;
    /**
     * One instance serves every request here, and its mShopTypes list is read both when `types` is
     * built and when a type is picked.
     */
    private HJMicroShopList setter = new HJMicroShopList();
    /**
     * Host activity kept from onAttach; dialogs use it as their context and reply listeners cast
     * it to SettingActivity.
     */
    private Context mactivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mactivity  = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.shop_setting_fragment,container,false);

        //修改店铺地址
        lv_shop_addr = (RelativeLayout) view.findViewById(R.id.lv_shop_addr);
        lv_shop_addr.setOnClickListener(onEditShopAddr);
        //修改店铺电话
        lv_shop_phone = (RelativeLayout) view.findViewById(R.id.lv_shop_phone);
        lv_shop_phone.setOnClickListener(onEditShopPhone);
        //修改店铺简介
        lv_shop_introduce = (RelativeLayout) view.findViewById(R.id.lv_shop_introduce);
        lv_shop_introduce.setOnClickListener(onEditShopIntroduce);
        //修改密码
        lv_change_pwd = (RelativeLayout) view.findViewById(R.id.lv_change_pwd);
        lv_change_pwd.setOnClickListener(toChangePwd);
        //关于虎脚
        lv_guanyu = (RelativeLayout) view.findViewById(R.id.lv_guanyu);
        lv_guanyu.setOnClickListener(toGalviRenIntroduce);
        //退出登陆
        lv_logout = (RelativeLayout) view.findViewById(R.id.lv_login_out);
        lv_logout.setOnClickListener(toLogOut);
        //修改店铺类型
        lv_shop_type = (RelativeLayout) view.findViewById(R.id.lv_shop_type);
        lv_shop_type.setOnClickListener(toSetType);
        // Hidden until inTypeDealUiListener has names to offer, so the picker cannot open on an
        // empty list.
        lv_shop_type.setVisibility(View.GONE);

        // Read once per view creation; its mUserId and mShopId go into every request sent from
        // this fragment, starting with the shop type request just below.
        mUser = BUUser.getUser();

        //请求店铺类型
        setter.GetShopTypeList("shoptype", getActivity(), mUser.mUserId, inTypeDealUiListener);
        return view;
    }
    
    private View.OnClickListener onEditShopAddr = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            showEditDialog(mactivity, new Ieditor(){
                @Override
                public void onEdited(String editText) {
                    //修改地址
                    if (editText != null) {
                        // Sends the typed address for the current shop; the outcome is reported by
                        // mOnNorequstResult.
                        setter.ModifyAddress("onEditShopAddr",getActivity(), mUser.mShopId, editText, mOnNorequstResult);
                    }
                }
            });
        }
    };

    private View.OnClickListener onEditShopPhone = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            showEditDialog(mactivity, new Ieditor(){
                @Override
                public void onEdited(String editText) {
                    //修改店铺电话
                    if (editText != null) {
                        setter.ModifyPhone("onEditShopPhone",getActivity(), mUser.mShopId, editText, mOnNorequstResult);
                    }
                }
            });
        }
    };



    private View.OnClickListener toSetType = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // `types` is null when the type request has not answered yet, failed or returned no
            // entries.
            if(types != null){
                showListViewDialog(mactivity, types);
            }else{
                Toast.makeText(getActivity(), "暂无类型列表...", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private View.OnClickListener onEditShopIntroduce = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            showEditDialog(mactivity, new Ieditor(){
                @Override
                public void onEdited(String editText) {
                    //修改店铺简介
                    if (editText != null) {
                        setter.ModifyDesc("onEditShopIntroduce",getActivity(), mUser.mShopId, editText, mOnNorequstResult);
                    }
                }
            });

        }
    };

    private View.OnClickListener toChangePwd = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mactivity, ChangePwdActivity.class);
            startActivity(intent);
            // Called right after startActivity so the new page opens with the push-up animation
            // instead of the default one.
            getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
        }
    };

    private View.OnClickListener toGalviRenIntroduce = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mactivity, AboutGalviRenActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
        }
    };

    private View.OnClickListener toLogOut = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            //退出当前账号
            mUser.Logout("loginout", getActivity(), mUser.mUserId, mOnloginoutBack);
        }
    };



    /**
     * Handles the logout reply. It stops the host's loading indicator first, and a message code of
     * 0 is treated as success.
     */
    public OnBackDealUiListener mOnloginoutBack = new OnBackDealUiListener() {

        @Override
        public void OnDealUi(CmdBack inCmdBack) {
            ((SettingActivity)mactivity).cancelLoading();
            if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
                // Saved login entries are overwritten with empty strings, and commit writes them
                // before the login screen opens.
                SharedPreferences pref = getActivity().getSharedPreferences(pubContans.PREF_NAME, getActivity().MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("user", "");
                editor.putString("LANDPWD", "");
                editor.putString("LANDUSERNAME", "");
                editor.commit();
                BMapUtil.clearRemember(getActivity());
                Intent result = new Intent();
                // The result is set before finish so whatever started the host receives RESULT_OK.
                getActivity().setResult(Activity.RESULT_OK, result);
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // CLEAR_TOP removes any activities above an existing LoginActivity in the task
                // instead of stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
                //通知其他页面结束
                Intent broadcast=new Intent("galviren.finish");
                // Screens registered for the "galviren.finish" action receive this and can close
                // themselves, so none stay open after logout.
                getActivity().sendBroadcast(broadcast);
            } else {
                Toast.makeText(mactivity, "退出登录配置失败", Toast.LENGTH_SHORT).show();
            }

        }
    };


    /**
     * Callback for showEditDialog; it receives the text field's content when the confirm button is
     * pressed.
     */
    public interface Ieditor{
        void onEdited(String editText);
    }

    /**
     * Shows `data` as a list in a full-width dialog pinned to the bottom of the screen; picking a
     * row sends a shop type change.
     */
    private void showListViewDialog(Context context, String[] data){
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        LayoutParams lp = dialogWindow.getAttributes();
        lp.width = lp.MATCH_PARENT;
        lp.height = lp.WRAP_CONTENT;
        // Gravity and size are set on the window before the content is added, so the list fills
        // the screen width and takes only the height it needs.
        dialogWindow.setAttributes(lp);
        // 设置无标题
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置点击外围不消失
        dialog.setCanceledOnTouchOutside(false);
        LayoutInflater inflater = LayoutInflater.from(context);

        // 自定义弹窗布局
        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.generallistview, null);
        ListView listTip = (ListView) v.findViewById(R.id.general_listview);
        listTip.setAdapter(new ArrayAdapter<String>(context
                , R.layout.generallistitem_tv, data));


        listTip.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            //修改店铺类型
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mShopTypes directly because `types` was filled from that
                // list in the same order; for example, tapping the third row sends
                // mShopTypes.get(2).shop_type_id.
                setter.ModifyShopType("onEditShopIntroduce",getActivity(), mUser.mShopId,setter.mShopTypes.get(position).shop_type_id, mOnNorequstResult);
                dialog.cancel();
            }
        });

        Button cancel_btn = (Button) v.findViewById(R.id.btn_single);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cancel button closes the dialog without sending any request.
                dialog.cancel();
            }
        });
        dialog.setContentView(v);

        dialog.show();
    }


    /**
     * Full-screen dialog with one text field, used by the address, phone and description rows.
     * Only the confirm button calls `editor`, and the close icon discards the input.
     */
    private void showEditDialog(final Context context, final Ieditor editor) {

        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        LayoutParams lp = dialogWindow.getAttributes();
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);// 设置点击外围不消失

        LayoutInflater inflater = LayoutInflater.from(context);

        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.edit_activity, null);
        dialog.setContentView(v);
        // 提取弹窗内控件
        final EditText tv_edittor = (EditText) v.findViewById(R.id.tv_edittor);

        //编辑取消
        ImageView im_cancel_btn = (ImageView) v.findViewById(R.id.im_cancel_btn);
        im_cancel_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        //编辑确定
        TextView confirm_btn = (TextView) v.findViewById(R.id.tv_confirm_btn);
        confirm_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // The field's current text is passed on, and an empty field gives an empty string;
                // the dialog has already been dismissed by the time the callback sends its
                // request.
                editor.onEdited(tv_edittor.getText().toString());

            }
        });

        dialog.show();
    }


    /**
     * Shared reply handler for the address, phone, description and type change requests, so all
     * four show the same toast texts.
     */
    public OnBackDealUiListener mOnNorequstResult = new OnBackDealUiListener() {

        @Override
        public void OnDealUi(CmdBack inCmdBack) {
            ((SettingActivity)mactivity).cancelLoading();
            if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
                Toast.makeText(mactivity, "设置成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mactivity, "设置失败", Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * Reply handler for the shop type request made in onCreateView; it has no loading indicator to
     * cancel.
     */
    private OnBackDealUiListener inTypeDealUiListener = new OnBackDealUiListener() {

        @Override
        public void OnDealUi(CmdBack inCmdBack) {
            if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
                // Builds a name array of the same length as mShopTypes; for example, 3 returned
                // types give a 3-element `types`, and the type row becomes visible.
                int num = setter.mShopTypes.size();
                if(num>0){
                    types = new String[num];
                    for (int i = 0; i < num; i++) {
                        types[i] = setter.mShopTypes.get(i).shop_type_name;
                        lv_shop_type.setVisibility(View.VISIBLE);
                    }
                }


            } else {
                // On failure the server's message text is shown in a dialog, and `types` and the
                // hidden type row stay unchanged.
                BaseFun.showPositiveDialog(getActivity(),inCmdBack.mCmdBackMesg.MessageName);
            }
        }
    };
}
