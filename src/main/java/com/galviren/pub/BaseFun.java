/*
 * Static helpers for user feedback: toasts and three kinds of full-window custom dialogs. Each
 * dialog method follows the same steps. It creates a Dialog with the MyDialog style, stretches the
 * window to match the parent and drops the title bar. It then blocks closing by outside touch,
 * inflates a layout and hides an empty title or message. Last, it wires buttons that close the
 * dialog and then call back, and shows it. The showPositiveDialog overloads all route to
 * showCustomSingleDialog, and callers pick behaviour through a CustomDialogInterface or
 * InputableDialogInterface, or pass null for none.
 */
package com.galviren.pub;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galviren.galviren.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 公共函数类
 */

public class BaseFun {

    /**
     * Long toast centred on screen, moved down by a y offset of 150 pixels.
     */
    public static void makeToast(Context cx,String message){
        Toast vTost= Toast.makeText(cx, message,Toast.LENGTH_LONG);
        vTost.setGravity(Gravity.CENTER, 0, 150);//调整位置
        vTost.show();
    }

    /**
     * Takes a string resource id instead of text and shows it short with default placement.
     */
    public static void makeToast(Context cx,int message){
        Toast.makeText(cx, message,Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * 单按钮提示框
	 */
    public static void showPositiveDialog(Context context,String message,String title){
        // Takes the message before the title but passes them in title-first order, as
        // showCustomSingleDialog expects.
        showCustomSingleDialog(context, title, message, null);
    }

    /**
     * Shown with an empty title, so the title view is hidden. The button runs dialogListener, if any.
     */
    public static void showPositiveDialog(Context context,String message, final DialogInterface.OnClickListener dialogListener){
        showCustomSingleDialog(context, "", message, new CustomDialogInterface() {
            // The listener gets a null DialogInterface, so it must not use its first argument.
            // onRightProcess is empty because the single dialog has no right button.
            public void onLeftProcess() { if(dialogListener!=null)dialogListener.onClick(null, DialogInterface.BUTTON_POSITIVE); }
            public void onRightProcess() { }
        });
    }

    public static void showPositiveDialog(Context context,String message){
        // No title and no callback: the button only closes the dialog.
        showCustomSingleDialog(context, "", message, null);
    }

    /**
     * 自定义单次按钮对话框
     * @param context
     * @param title
     * @param msg
     * @param process 操作函数接口
     */
    public static void showCustomSingleDialog(Context context,String title, String msg, final CustomDialogInterface process){
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER); //修改显示位置
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        // Both dimensions match the parent, so the dialog window fills the screen; the visible box
        // comes from the inflated layout.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; //设置宽度
        lp.height = WindowManager.LayoutParams.MATCH_PARENT; //设置高度
        dialogWindow.setAttributes(lp);
        // requestWindowFeature is called before setContentView, which Android requires for window
        // features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only outside touches are blocked. The back key can still cancel the dialog, and then no
        // callback runs because no cancel listener is set.
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.errordialog, null);
        dialog.setContentView(layout);

        TextView titletv=(TextView)layout.findViewById(R.id.title);
        TextView msgtv=(TextView)layout.findViewById(R.id.msg);
        // Null and empty are treated alike: the view is set to GONE so it takes no space, instead
        // of showing blank.
        if(title==null||"".equals(title)){
            titletv.setVisibility(View.GONE);
        }else{
            titletv.setVisibility(View.VISIBLE);
            titletv.setText(title);
        }

        if(msg==null||"".equals(msg)){
            msgtv.setVisibility(View.GONE);
        }else{
            msgtv.setVisibility(View.VISIBLE);
            msgtv.setText(msg);
        }

        //确定按钮
        Button btnOK = (Button) layout.findViewById(R.id.btn_single);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the callback can open a new
                // dialog without this one still on screen.
                dialog.dismiss();
                // This dialog reports its one button as onLeftProcess and never calls
                // onRightProcess.
                if(process!=null){
                    process.onLeftProcess();
                }
            }
        });

        dialog.show();//显示对话框
    }

    /**
     * 自定义提示框
     * @param context
     * @param title
     * @param msg
     * @param process 操作函数接口
     */
    public static void showCustomDoubleDialog(Context context,String title, String msg,CharSequence leftbtn,CharSequence rightbtn, final CustomDialogInterface process){
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER); //修改显示位置
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT; //设置宽度
        lp.height = WindowManager.LayoutParams.MATCH_PARENT; //设置高度
        dialogWindow.setAttributes(lp);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        // Same setup as the single dialog but with the two-button layout, whose labels come from
        // the caller.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.warningdialog, null);
        dialog.setContentView(layout);

        TextView titletv=(TextView)layout.findViewById(R.id.title);
        TextView msgtv=(TextView)layout.findViewById(R.id.msg);
        if(title==null||"".equals(title)){
            titletv.setVisibility(View.GONE);
        }else{
            titletv.setVisibility(View.VISIBLE);
            titletv.setText(title);
        }

        if(msg==null||"".equals(msg)){
            msgtv.setVisibility(View.GONE);
        }else{
            msgtv.setVisibility(View.VISIBLE);
            msgtv.setText(msg);
        }

        Button right_btn= (Button) layout.findViewById(R.id.btn_right);
        right_btn.setText(rightbtn);
        right_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses cancel() instead of dismiss(), then calls the matching callback: right
                // button to onRightProcess, left button to onLeftProcess.
                dialog.cancel();
                if(process!=null)process.onRightProcess();
            }
        });

        Button left_btn= (Button) layout.findViewById(R.id.btn_left);
        left_btn.setText(leftbtn);
        left_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                if(process!=null)process.onLeftProcess();

            }
        });
        dialog.show();//显示对话框
    }

    /**
     * 可输入数据的对话框
     * @param context
     * @param title
     * @param msg
     * @param unit
     * @param process 操作函数接口
     */
    public static void showInputableDoubleDialog(Context context, String title, String msg, String unit, CharSequence leftbtn, CharSequence rightbtn, final InputableDialogInterface process){
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER); //修改显示位置
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT; //设置宽度
        lp.height = WindowManager.LayoutParams.MATCH_PARENT; //设置高度
        dialogWindow.setAttributes(lp);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        // Uses the input layout, in which the msg view is an EditText instead of a TextView.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.inputabledialog, null);
        dialog.setContentView(layout);

        TextView titletv=(TextView)layout.findViewById(R.id.title);
        TextView unittv=(TextView)layout.findViewById(R.id.unit);

        // Only space characters are stripped for the emptiness test, so a unit made only of spaces
        // hides the view while a tab does not.
        if(unit==null||"".equals(unit.replace(" ", ""))){
            unittv.setVisibility(View.GONE);
        }

        final EditText msgtv=(EditText)layout.findViewById(R.id.msg);
        final InputMethodManager im = (InputMethodManager) msgtv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(title==null||"".equals(title)){
            titletv.setVisibility(View.GONE);
        }else{
            titletv.setVisibility(View.VISIBLE);
            titletv.setText(title);
        }

        // A null msg leaves the field empty. The input field itself is never hidden here, unlike
        // the message view in the other dialogs.
        if(msg!=null){
            msgtv.setText(msg);
        }

        msgtv.setFocusable(true);//焦点
        msgtv.setFocusableInTouchMode(true);
        msgtv.requestFocus();

        // Placed after setText so the cursor lands after the prefilled text; for example, msg "15"
        // puts it at index 2.
        msgtv.setSelection(msgtv.getText().length());//设置光标位置移到文本框末尾

        //确定按钮
        Button right_btn = (Button) layout.findViewById(R.id.btn_right);
        right_btn.setText(rightbtn);
        right_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                // The keyboard is hidden on both buttons so it does not stay up after the dialog
                // closes.
                im.hideSoftInputFromWindow(msgtv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);//隐藏输入键盘

                if(process!=null){
                    // The text is read at click time, so the callback gets what the user typed,
                    // not the initial msg.
                    process.onRightProcess(msgtv.getText().toString());
                }
            }
        });

        //取消按钮
        Button left_btn= (Button) layout.findViewById(R.id.btn_left);
        left_btn.setText(leftbtn);
        left_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                im.hideSoftInputFromWindow(msgtv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);//隐藏输入键盘

                if(process!=null){
                    // Cancel also reports the current text, and the caller can use or ignore it.
                    process.onLeftProcess(msgtv.getText().toString());
                }
            }
        });

        dialog.show();//显示对话框

        // The keyboard is requested 300 ms after show(), so the dialog window is up and the field
        // already holds focus. The task runs on the Timer's own thread, which it then ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                im.showSoftInput(msgtv, InputMethodManager.SHOW_IMPLICIT);
                timer.cancel();
            }
        }, 300);
    }

    /**
     * 可输入数据的对话框
     * @param context
     * @param title
     * @param msg
     * @param unit
     * @param process 操作函数接口
     */
    public static void showInputableDoubleDialog(Context context, String title, String msg, String unit,String hint,int Inputmethod, CharSequence leftbtn, CharSequence rightbtn, final InputableDialogInterface process){
        // Differs from the shorter overload only by setting a hint and the EditText input type;
        // the rest of the flow is the same.
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER); //修改显示位置
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT; //设置宽度
        lp.height = WindowManager.LayoutParams.MATCH_PARENT; //设置高度
        dialogWindow.setAttributes(lp);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.inputabledialog, null);
        dialog.setContentView(layout);

        TextView titletv=(TextView)layout.findViewById(R.id.title);
        TextView unittv=(TextView)layout.findViewById(R.id.unit);

        if(unit==null||"".equals(unit.replace(" ", ""))){
            unittv.setVisibility(View.GONE);
        }

        final EditText msgtv=(EditText)layout.findViewById(R.id.msg);
        final InputMethodManager im = (InputMethodManager) msgtv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        msgtv.setHint(hint);
        if(title==null||"".equals(title)){
            titletv.setVisibility(View.GONE);
        }else{
            titletv.setVisibility(View.VISIBLE);
            titletv.setText(title);
        }

        if(msg!=null){
            msgtv.setText(msg);
        }

        msgtv.setFocusable(true);//焦点
        msgtv.setFocusableInTouchMode(true);
        msgtv.requestFocus();

        // Inputmethod goes straight to setInputType, so it must be an InputType flag combination,
        // for example a number type.
        msgtv.setInputType(Inputmethod);

        msgtv.setSelection(msgtv.getText().length());//设置光标位置移到文本框末尾

        //确定按钮
        Button right_btn = (Button) layout.findViewById(R.id.btn_right);
        right_btn.setText(rightbtn);
        right_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                im.hideSoftInputFromWindow(msgtv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);//隐藏输入键盘

                if(process!=null){
                    process.onRightProcess(msgtv.getText().toString());
                }
            }
        });

        //取消按钮
        Button left_btn= (Button) layout.findViewById(R.id.btn_left);
        left_btn.setText(leftbtn);
        left_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                im.hideSoftInputFromWindow(msgtv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);//隐藏输入键盘

                if(process!=null){
                    process.onLeftProcess(msgtv.getText().toString());
                }
            }
        });

        dialog.show();//显示对话框

        // Same 300 ms delayed keyboard request as the other overload.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                im.showSoftInput(msgtv, InputMethodManager.SHOW_IMPLICIT);
                timer.cancel();
            }
        }, 300);
    }

    //自定义操作流程接口类，用户各自实现
    public interface CustomDialogInterface {
        /**
         * onLeftProcess serves the only button of the single dialog and the left button of the
         * two-button dialog.
         */
        public void onLeftProcess();
        public void onRightProcess();
    }

    //自定义操作流程接口类，用户各自实现
    public interface InputableDialogInterface{
        /**
         * Both callbacks receive the EditText's text at the moment the button is pressed, which
         * can be empty.
         */
        public void onLeftProcess(String data);
        public void onRightProcess(String data);
    }
}
