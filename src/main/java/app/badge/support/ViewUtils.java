/*
 * Maps a boolean or a string onto a view's state: enabled at full or half alpha, VISIBLE or GONE,
 * and text with a fallback resource.
 */
package app.badge.support;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvinor.virtualbadge.R;

public class ViewUtils {

    /**
     * A null Boolean is unboxed by setEnabled and throws NullPointerException, in this method and
     * in setVisible.
     */
    public static void setEnabledAndAlpha(View view, Boolean value){
        view.setEnabled(value);
        if (value)
            view.setAlpha(1f);
        else
            view.setAlpha(0.5f);
    }

    public static void setVisible(View view, Boolean value){
        if (value)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.GONE);
    }

    /**
     * A null or empty value shows the badge_text_n_a string resource instead.
     */
    public static void setTextOrDefault(TextView view, String value){
        if (!TextUtils.isEmpty(value))
            view.setText(value);
        else
            view.setText(R.string.badge_text_n_a);
    }

    public static void setNotAvailableText(TextView view, String notAvailableText){
        view.setText(notAvailableText);
    }
}
