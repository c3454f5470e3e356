/*
 * Builds a small prompt dialog in code: a title line, a content line, an OK button and, when
 * asked, a Cancel button, each labelled in Chinese or English by the system language. Callers set
 * the fields through the setters and then show the dialog. onCreate reads the fields once to build
 * the views, so setter calls after the first show do not change what is displayed. Each button
 * runs its callback, if it has one, and then dismisses the dialog.
 */
package com.ixvodor.wewinprinter2015_api;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 类描述 提示框与确认框：标题、内容、确认按钮与可选的取消按钮，界面由代码生成
 */
class ixvodorPrinterDialogHelper extends Dialog {

    /**
     * Read once per dialog, at construction; a language change while the dialog exists is not
     * picked up.
     */
    private final boolean isChinese = new ixvodorPrinterLanguageHelper().isChineseLanguage();

    private String titleString = isChinese ? "提示" : "Prompt";
    private String contentString = "";
    private Runnable confirmRunnable = null;
    private Runnable cancelRunnable = null;
    private boolean showCancelButton = false;

    public ixvodorPrinterDialogHelper(Context context) {
        super(context);
    }

    /**
     * 设置标题
     *
     * @param titleString 标题
     */
    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    /**
     * 设置内容
     *
     * @param contentString 内容
     */
    public void setContentString(String contentString) {
        this.contentString = contentString;
    }

    /**
     * 设置点击确认的回调
     *
     * @param confirmRunnable 回调
     */
    public void setConfirmRunnable(Runnable confirmRunnable) {
        this.confirmRunnable = confirmRunnable;
    }

    /**
     * 设置点击取消的回调
     *
     * @param cancelRunnable 回调，可以为null
     */
    public void setCancelRunnable(Runnable cancelRunnable) {
        this.cancelRunnable = cancelRunnable;
    }

    /**
     * 设置是否显示取消按钮
     *
     * @param showCancelButton true:显示
     */
    public void setShowCancelButton(boolean showCancelButton) {
        this.showCancelButton = showCancelButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects a window feature requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        title.setText(titleString);
        layout.addView(title);
        TextView content = new TextView(getContext());
        content.setText(contentString);
        layout.addView(content);
        layout.addView(createButton(isChinese ? "确定" : "OK", confirmRunnable));
        // Without this flag only OK is shown, and cancelRunnable is never run even if it was set.
        if (showCancelButton) {
            layout.addView(createButton(isChinese ? "取消" : "Cancel", cancelRunnable));
        }
        setContentView(layout);
    }

    /**
     * A button that runs its callback, when there is one, and closes the dialog.
     */
    private Button createButton(String text, final Runnable runnable) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null callback is allowed; the button then only closes the dialog.
                if (runnable != null) {
                    runnable.run();
                }
                // Dismissed after the callback, so the callback runs while the dialog is still
                // showing.
                dismiss();
            }
        });
        return button;
    }
}
