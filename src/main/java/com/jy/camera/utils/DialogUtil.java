/*
 * Builds plain AlertDialogs: an indeterminate spinner, a message with one confirm button, and a
 * message with confirm and cancel buttons. Each button callback receives the dialog itself, so the
 * caller can dismiss it or act on it.
 */
package com.jy.camera.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class DialogUtil {

    /**
     * 圆形进度框(人脸识别上传时显示)
     */
    public static AlertDialog ProgressBarCircleDialog(Context context) {
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // Not cancelable, and also not closed by an outside touch, so the spinner stays up until
        // the caller dismisses it.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(progressBar)
                .setCancelable(false)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * 只有"确定"按钮的提示框
     */
    public static void dialogSure(Context context, String text, DialogOnClickListener sureListener) {
        // With cancelable false, the back key does not close the dialog, so a button tap is the
        // only way the listener path ends.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(text)
                .setCancelable(false)
                .create();
        // sureListener is only called when the button is tapped, so a null listener fails at that
        // moment and not when the dialog is shown.
        dialog.setButton(Dialog.BUTTON_POSITIVE, "确定", (d, which) -> sureListener.onClickListener(dialog));
        dialog.show();
    }

    /**
     * 带"取消"按钮的提示框, okText 为确定按钮的文字
     */
    public static void dialog(Context context, String text, String okText, DialogOnClickListener okListener,
                              DialogOnClickListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(text)
                .setCancelable(false)
                .create();
        // okText labels the positive button, while the negative button's label is fixed. Both
        // listeners get the same dialog instance.
        dialog.setButton(Dialog.BUTTON_POSITIVE, okText, (d, which) -> okListener.onClickListener(dialog));
        dialog.setButton(Dialog.BUTTON_NEGATIVE, "取消", (d, which) -> cancelListener.onClickListener(dialog));
        dialog.show();
    }

    public interface DialogOnClickListener {
        void onClickListener(Dialog dialog);
    }
}
