/*
 * Modal prompt with one button, built by chaining setters: a top band coloured by the dialog
 * type with the type's icon, a content text and a positive button whose skin also follows the
 * type. Types: 0 info, 1 help, 2 wrong, 3 success, 4 warning; any other value shows as info. The
 * views are filled from the stored values when the dialog is first created, so the setters are
 * meant to be called before show. With the animation enabled, the dialog scales and fades in.
 */
package com.privotix.unityplugin.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotix.unityplugin.unitylauncher.R;

public class PromptDialog extends Dialog {

    private static final int DIALOG_TYPE_INFO = 0;
    private static final int DIALOG_TYPE_HELP = 1;
    private static final int DIALOG_TYPE_WRONG = 2;
    private static final int DIALOG_TYPE_SUCCESS = 3;
    private static final int DIALOG_TYPE_WARNING = 4;

    private static final long SHOW_ANIMATION_DURATION = 300;

    private int mDialogType = DIALOG_TYPE_INFO;
    private boolean mIsShowAnim = false;
    private CharSequence mContent = "";
    private CharSequence mBtnText = "";
    private OnPositiveListener mOnPositiveListener = null;

    public interface OnPositiveListener {
        void onClick(PromptDialog dialog);
    }

    public PromptDialog(Context context) {
        super(context, R.style.color_dialog);
        // Only the button closes the dialog: MobaGameUnityActivity.onResume waits for that click
        // before it retries the extraction or the logic copy.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_promptdialog);

        findViewById(R.id.llTop).setBackgroundColor(getContext().getResources().getColor(getTypeColor()));
        ((ImageView) findViewById(R.id.logoIv)).setImageResource(getTypeIcon());
        ((TextView) findViewById(R.id.tvContent)).setText(mContent);

        TextView positiveBtn = (TextView) findViewById(R.id.btnPositive);
        positiveBtn.setText(mBtnText);
        positiveBtn.setBackgroundResource(getTypeButton());
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnPositiveListener != null) {
                    mOnPositiveListener.onClick(PromptDialog.this);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mIsShowAnim) {
            AnimationSet animIn = new AnimationSet(true);
            animIn.addAnimation(new ScaleAnimation(0.6f, 1.0f, 0.6f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
            animIn.addAnimation(new AlphaAnimation(0.0f, 1.0f));
            animIn.setDuration(SHOW_ANIMATION_DURATION);
            getWindow().getDecorView().findViewById(android.R.id.content).startAnimation(animIn);
        }
    }

    public PromptDialog setDialogType(int type) {
        mDialogType = type;
        return this;
    }

    public PromptDialog setAnimationEnable(boolean enable) {
        mIsShowAnim = enable;
        return this;
    }

    public PromptDialog setContentText(CharSequence content) {
        mContent = content;
        return this;
    }

    public PromptDialog setPositiveListener(int stringResId, OnPositiveListener listener) {
        mBtnText = getContext().getString(stringResId);
        mOnPositiveListener = listener;
        return this;
    }

    private int getTypeColor() {
        switch (mDialogType) {
            case DIALOG_TYPE_HELP:
                return R.color.color_type_help;
            case DIALOG_TYPE_WRONG:
                return R.color.color_type_wrong;
            case DIALOG_TYPE_SUCCESS:
                return R.color.color_type_success;
            case DIALOG_TYPE_WARNING:
                return R.color.color_type_warning;
            default:
                return R.color.color_type_info;
        }
    }

    private int getTypeIcon() {
        switch (mDialogType) {
            case DIALOG_TYPE_HELP:
                return R.mipmap.ic_help;
            case DIALOG_TYPE_WRONG:
                return R.mipmap.ic_wrong;
            case DIALOG_TYPE_SUCCESS:
                return R.mipmap.ic_success;
            case DIALOG_TYPE_WARNING:
                return R.mipmap.icon_warning;
            default:
                return R.mipmap.ic_info;
        }
    }

    private int getTypeButton() {
        switch (mDialogType) {
            case DIALOG_TYPE_HELP:
                return R.drawable.promptdialog_sel_btn_help;
            case DIALOG_TYPE_WRONG:
                return R.drawable.promptdialog_sel_btn_wrong;
            case DIALOG_TYPE_SUCCESS:
                return R.drawable.promptdialog_sel_btn_success;
            case DIALOG_TYPE_WARNING:
                return R.drawable.promptdialog_sel_btn_warning;
            default:
                return R.drawable.promptdialog_sel_btn_info;
        }
    }
}
