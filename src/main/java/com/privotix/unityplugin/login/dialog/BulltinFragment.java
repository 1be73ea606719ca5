/*
 * Shows an announcement popup in one of two forms, chosen by popup_type. The forced-announcement
 * type uses the small rect and its own layout, and renders the whole txtContent as BBCode into one
 * text view. Any other type uses the large rect, parses txtContent into title and content pairs,
 * and appends them as rows to a linear layout. Each hook repeats the same popup_type check, so the
 * rect size, layout resource and view filling stay matched, and every rendered text gets
 * LinkMovementMethod so its links are clickable.
 */
package com.privotix.unityplugin.login.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privotix.unityplugin.R;
import com.privotix.unityplugin.Utile;
import com.privotix.unityplugin.login.data.AnnouncementData;
import com.privotix.unityplugin.login.richtext.BBCodeParser;

import java.util.List;

/**
 *
 * 公告CC弹框页面
 *
 * */
public class BulltinFragment extends BasePopupFragment {

    public static final String TAG = "BulltinFragment";

    @Override
    public int onGetRectSizeType() {
        if (popup_type == PopupCreator.popup_type_def.ANNOUNCEMENT_FORCE.ordinal()) {
            return rectSizeType_small;
        } else {
            return rectSizeType_Large;
        }
    }

    @Override
    public void onFragmentCreate(@Nullable Bundle savedInstanceState) {
    }

    @Override
    public int onGetFragmentLayoutRes(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (popup_type == PopupCreator.popup_type_def.ANNOUNCEMENT_FORCE.ordinal()){
            return R.layout.moba_login_builltin_force;
        } else {
            return R.layout.moba_login_builltin;
        }
    }

    @Override
    public void onFragmentCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup root, @Nullable Bundle savedInstanceState) {
        // Stores the root's rect container in the inherited llRealRect field.
        llRealRect = (LinearLayout) root.findViewById(R.id.llRealRect);

        Activity activity = getActivity();
        // BBCode parsing and view creation need the activity, so a detached fragment leaves the
        // inflated layout unfilled.
        if(activity != null){
            if(popup_type == PopupCreator.popup_type_def.ANNOUNCEMENT_FORCE.ordinal()){
                SpannableStringBuilder spannableStringBuilder = BBCodeParser.parse(txtContent, activity);
                TextView tvContent = (TextView) root.findViewById(R.id.tvContent);
                if (tvContent != null) {
                    tvContent.setText(spannableStringBuilder);
                    tvContent.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else {
                // Any exception from parsing or filling the list is caught and logged only in
                // debug builds, so the popup still shows, possibly with some or all rows missing.
                try {
                    AnnouncementData data = AnnouncementData.parseFromString(txtContent);
                    LinearLayout linearLayout = (LinearLayout) root.findViewById(R.id.linear_layout);
                    addAnnouncementsToLayout(data, linearLayout);
                } catch (Exception e) {
                    if (Utile.isDebug())
                        Log.d(TAG, "onFragmentCreateView, AnnouncementData, Exception:" + e.toString());
                }
            }
        }
    }

    private void addAnnouncementsToLayout(AnnouncementData data, LinearLayout linearLayout) {
        Activity activity = getActivity();
        if(activity == null)
            return;

        List<String> titles = data.getTitles();
        List<String> contents = data.getContents();

        // Titles drive the loop count and contents are read at the same index, so contents must
        // hold at least as many entries as titles; otherwise get throws and the surrounding catch
        // ends the filling.
        for (int i = 0; i < titles.size(); i++) {
            // Inflated with attachToRoot false so the layout params come from the parent but the
            // row is added explicitly below.
            FrameLayout titleFrame = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.moba_login_bulltin_title, linearLayout, false);

            TextView titleView = (TextView) titleFrame.findViewById(R.id.bulltin_content_title_text);
            SpannableStringBuilder titleSpannableStringBuilder = BBCodeParser.parse(titles.get(i), activity);
            titleView.setText(titleSpannableStringBuilder);
            titleView.setMovementMethod(LinkMovementMethod.getInstance());

            TextView contentView = new TextView(activity);
            SpannableStringBuilder contentSpannableStringBuilder = BBCodeParser.parse(contents.get(i), activity);
            contentView.setText(contentSpannableStringBuilder);
            // getDimension returns pixels, so dividing by scaledDensity turns it back into sp; for
            // example 24px at scaledDensity 2 gives 12sp.
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.moba_common_bulltin_content_size) / getResources().getDisplayMetrics().scaledDensity);
            contentView.setTextColor(Color.WHITE);
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            contentView.setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(6));

            // No extra spacing, only a 1.1 multiplier on the line height.
            contentView.setLineSpacing(0, 1.1f);

            // Adding the title before its content keeps each pair together and in list order.
            linearLayout.addView(titleFrame);
            linearLayout.addView(contentView);
        }
    }

    /**
     * Rounds to the nearest pixel; for example 12dp at density 2.75 gives 33px.
     */
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
