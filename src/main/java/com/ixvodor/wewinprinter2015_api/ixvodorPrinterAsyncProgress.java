package com.ixvodor.wewinprinter2015_api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Handler;

/**
 * 类描述 显示等待框并在子线程中执行任务，任务结束后关闭等待框
 */
class ixvodorPrinterAsyncProgress {

    /**
     * 等待框显示的文字；任务执行中可修改，等待框随之更新
     */
    public static String showMessage = "";

    /**
     * 文字随showMessage更新的等待框；在它显示时打开的等待框（如取消打印）保持自己的文字
     */
    private static ProgressDialog follower = null;

    /**
     * 显示等待框并执行任务
     *
     * @param context          当前上下文
     * @param handler          关闭等待框所用的Handler
     * @param message          等待框文字
     * @param work             在子线程中执行的任务
     * @param dismissListener  等待框关闭回调
     * @param cancelable       是否可以取消
     */
    public static void indeterminate(Context context, Handler handler, String message, Runnable work,
                                     OnDismissListener dismissListener, boolean cancelable) {
        indeterminate(context, handler, message, work, dismissListener, null, cancelable);
    }

    /**
     * 显示等待框并执行任务
     *
     * @param context          当前上下文
     * @param handler          关闭等待框所用的Handler
     * @param message          等待框文字
     * @param work             在子线程中执行的任务
     * @param dismissListener  等待框关闭回调
     * @param cancelListener   等待框取消回调
     * @param cancelable       是否可以取消
     */
    public static void indeterminate(Context context, Handler handler, String message, final Runnable work,
                                     OnDismissListener dismissListener, OnCancelListener cancelListener,
                                     boolean cancelable) {
        showMessage = message;
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
        // A Handler of the dialog's own on the given Handler's thread: clearing the given
        // Handler's messages leaves this dialog's close in place.
        final Handler own = new Handler(handler.getLooper());

        // While the dialog shows, its text follows showMessage, unless it opened over the one that does.
        if (follower == null || !follower.isShowing()) {
            follower = dialog;
            own.post(new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) {
                        dialog.setMessage(showMessage);
                        own.postDelayed(this, 100);
                    }
                }
            });
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } finally {
                    own.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }
}
