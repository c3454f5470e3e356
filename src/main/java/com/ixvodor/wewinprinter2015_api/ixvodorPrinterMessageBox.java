package com.ixvodor.wewinprinter2015_api;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 类描述 消息框帮助类
 */
class ixvodorPrinterMessageBox {

    /**
     * Shared by the timed ToastMessage and ExecToast. ExecToast takes the toast just shown, so each
     * timer ends its own toast even after a second timed call has replaced it.
     */
    private static Toast toast = null;

    /**
     * 显示AlertDialog(提示类)
     *
     * @param context     当前上下文
     * @param title       标题
     * @param message     提示消息
     * @param listener    回调事件
     * @param cancelListener 取消对话框回调事件
     * @param canCancel   是否允许取消
     */
    public static void showAlertBox(Context context, String title, String message,
                                    final Runnable listener,
                                    final Runnable cancelListener,
                                    final boolean canCancel) {
        try {
            // 创建弹出框
            Dialog dialog = createMessageDialog(context, title, message, listener, null, false);
            dialog.setCancelable(canCancel);
            dialog.setCanceledOnTouchOutside(canCancel);
            if (canCancel) {
                //关闭窗体
                dialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        cancelListener.run();
                        // Dismissed after the callback, so cancelListener still sees the dialog open.
                        dialogInterface.dismiss();
                    }
                });
            }
            // 弹出框
            dialog.show();
        } catch (Exception ex) {
            System.out.println("弹出提示框异常，原因：" + ex.getMessage());
        }
    }

    /**
     * 显示AlertDialog(确认类)
     *
     * @param context  当前上下文
     * @param title    标题
     * @param message  提示消息
     * @param listener 点击确认回调事件
     * @param cancelListener 关闭对话框回调事件
     */
    public static void showConfirmBox(Context context, String title, String message,
                                      final Runnable listener, final Runnable cancelListener) {
        try {
            // 创建弹出框
            Dialog dialog = createMessageDialog(context, title, message, listener, cancelListener, true);
            // Not cancellable, so only the dialog's own buttons can close it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // 弹出框
            dialog.show();
        } catch (Exception ex) {
            System.out.println("弹出确认框异常，原因：" + ex.getMessage());
        }
    }

    /**
     * 生成Dialog
     *
     * @param context          当前上下文
     * @param title            标题
     * @param message          内容
     * @param listener         点击确定回调方法
     * @param cancelListener   点击取消回调方法
     * @param showCancelButton 是否显示取消按钮
     * @return 生成的Dialog
     */
    private static Dialog createMessageDialog(Context context, String title,
                                              String message, Runnable listener,
                                              Runnable cancelListener, boolean showCancelButton) {
        // An empty title or message and a null confirm listener leave the dialog's own defaults.
        // The cancel runnable is always set, even when it is null.
        ixvodorPrinterDialogHelper dialog = new ixvodorPrinterDialogHelper(context);
        if (title != null && title.length() > 0) {
            dialog.setTitleString(title);
        }
        if (message != null && message.length() > 0) {
            dialog.setContentString(message);
        }
        if (listener != null) {
            dialog.setConfirmRunnable(listener);
        }
        dialog.setShowCancelButton(showCancelButton);
        dialog.setCancelRunnable(cancelListener);
        return dialog;
    }

    public enum timeType {
        /**
         * 显示的时间比较长
         */
        longTime,
        /**
         * 显示的时间比较短
         */
        shortTime
    }

    public enum positionType {
        /**
         * 中间
         */
        center,
        /**
         * 水平居中
         */
        center_horizontal,
        /**
         * 垂直居中
         */
        center_vertical,
        /**
         * 靠左
         */
        left,
        /**
         * 靠右
         */
        right,
        /**
         * 底部
         */
        bottom,
        /**
         * 填充
         */
        fill,
        /**
         * 水平填充
         */
        fill_horizontal,
        /**
         * 垂直填充
         */
        fill_vertical
    }

    /**
     * 调用Toast消息显示
     *
     * @param message  要显示的文字
     * @param context  当前上下文
     * @param tyTime   显示的时间长短
     * @param position 显示的位置
     */
    public static void ToastMessage(CharSequence message,
                                    Context context, timeType tyTime,
                                    positionType position) {
        try {
            int duration = 0;
            // A null tyTime or position throws inside the switch and is only printed, and then no
            // toast is shown.
            switch (tyTime) {
                case longTime:
                    duration = Toast.LENGTH_LONG;
                    break;
                case shortTime:
                    duration = Toast.LENGTH_SHORT;
                    break;
                default:
                    duration = Toast.LENGTH_LONG;
                    break;
            }
            int pos = 0;
            switch (position) {
                case center:
                    pos = Gravity.CENTER;
                    break;
                case center_horizontal:
                    pos = Gravity.CENTER_HORIZONTAL;
                    break;
                case center_vertical:
                    pos = Gravity.CENTER_VERTICAL;
                    break;
                case left:
                    pos = Gravity.LEFT;
                    break;
                case right:
                    pos = Gravity.RIGHT;
                    break;
                case bottom:
                    pos = Gravity.BOTTOM;
                    break;
                case fill:
                    pos = Gravity.FILL;
                    break;
                case fill_vertical:
                    pos = Gravity.FILL_VERTICAL;
                    break;
                case fill_horizontal:
                    pos = Gravity.FILL_HORIZONTAL;
                    break;
                default:
                    pos = Gravity.CENTER;
                    break;
            }
            Toast toast = Toast.makeText(context, message, duration);
            // No x or y offset beyond the gravity.
            toast.setGravity(pos, 0, 0);
            toast.show();
        } catch (Exception ex) {
            System.out.println("弹出Toast框异常，原因：" + ex.getMessage());
        }
    }

    /**
     * 调用Toast消息显示
     *
     * @param message 要显示的文字
     * @param context 当前上下文
     * @param tyTime  显示的时间长短
     */
    public static void ToastMessage(CharSequence message,
                                    Context context, timeType tyTime) {
        ToastMessage(message, context, tyTime, positionType.center);
    }

    /**
     * 调用Toast消息显示
     *
     * @param message  要显示的文字
     * @param context  当前上下文
     * @param position 显示的位置
     */
    public static void ToastMessage(CharSequence message,
                                    Context context, positionType position) {
        ToastMessage(message, context, timeType.longTime, position);
    }

    /**
     * 调用Toast消息显示
     *
     * @param message 要显示的文字
     * @param context 当前上下文
     */
    public static void ToastMessage(CharSequence message, Context context) {
        ToastMessage(message, context, timeType.longTime, positionType.center);
    }

    /**
     * 自定义Toast消息显示
     *
     * @param message  要显示的文字
     * @param context  当前上下文
     * @param showTime 要显示的时间 单位：毫秒
     * @param pos      显示的位置
     */
    public static void ToastMessage(CharSequence message,
                                    Context context, int showTime, positionType pos) {
        try {
            int position = 0;
            switch (pos) {
                case center:
                    position = Gravity.CENTER;
                    break;
                case center_horizontal:
                    position = Gravity.CENTER_HORIZONTAL;
                    break;
                case center_vertical:
                    position = Gravity.CENTER_VERTICAL;
                    break;
                case left:
                    position = Gravity.LEFT;
                    break;
                case right:
                    position = Gravity.RIGHT;
                    break;
                case bottom:
                    position = Gravity.BOTTOM;
                    break;
                case fill:
                    position = Gravity.FILL;
                    break;
                case fill_vertical:
                    position = Gravity.FILL_VERTICAL;
                    break;
                case fill_horizontal:
                    position = Gravity.FILL_HORIZONTAL;
                    break;
                default:
                    position = Gravity.CENTER;
                    break;
            }
            toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.setGravity(position, 0, 0);
            toast.show();
            ExecToast(showTime);
        } catch (Exception ex) {
            System.out.println("弹出自定义Toast框异常，原因：" + ex.getMessage());
        }
    }

    /**
     * 执行显示方法，显示上面自定义Toast方法的内容
     *
     * @param showTime 显示时间，单位：毫秒
     */
    private static void ExecToast(int showTime) {
        // Each call creates its own Timer. The task runs on that Timer's background thread, not on
        // the UI thread, and ends the toast and then the Timer.
        final Toast shownToast = toast;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                shownToast.cancel();
                timer.cancel();
            }
        }, showTime);
    }
}
