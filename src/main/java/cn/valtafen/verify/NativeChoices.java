/*
 * Shows a material alert dialog with one full-width rounded button per label inside a scroll view.
 * Tapping a button marks a selection, dismisses the dialog and runs the matching action. Any other
 * dismissal, including the close button, runs cancelled if it is given. The scroll height is
 * clamped after show.
 */
package cn.valtafen.verify;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class NativeChoices {
    static AlertDialog show(Activity activity, String title, String[] labels, Runnable[] actions,
                            Runnable cancelled) {
        // Labels and actions are paired by index.
        if (labels.length != actions.length) {
            throw new IllegalArgumentException("Choice/action count differs");
        }
        ScrollView scroll = new ScrollView(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 8));
        scroll.addView(list);
        AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(title)
                .setView(scroll)
                .setNegativeButton("关闭", null)
                .create();
        // A one-element array lets the lambdas share a mutable flag between the click and dismiss
        // listeners.
        boolean[] selected = new boolean[]{false};
        for (int index = 0; index < labels.length; index++) {
            Button button = new Button(activity);
            button.setAllCaps(false);
            button.setText(labels[index]);
            button.setTextSize(16);
            button.setTextColor(Color.rgb(24, 62, 53));
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            button.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12));
            button.setMinHeight(dp(activity, 60));
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.rgb(237, 245, 240));
            background.setCornerRadius(dp(activity, 10));
            button.setBackground(background);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(activity, 10);
            list.addView(button, params);
            final int position = index;
            button.setOnClickListener(view -> {
                // The flag is set before dismiss so the dismiss listener skips cancelled for a
                // real choice.
                selected[0] = true;
                dialog.dismiss();
                actions[position].run();
            });
        }
        dialog.setOnDismissListener(ignored -> {
            if (!selected[0] && cancelled != null) cancelled.run();
        });
        dialog.show();
        // The scroll view receives layout params once show installs the dialog content, so sizing
        // happens afterwards.
        ViewGroup.LayoutParams layout = scroll.getLayoutParams();
        // The screen height minus 220dp is clamped to between 120dp and 360dp. At density 2 on a
        // 1600 px screen: 1600-440=1160, max(240,1160)=1160, then min(720,1160)=720.
        layout.height = Math.min(dp(activity, 360), Math.max(dp(activity, 120),
                activity.getResources().getDisplayMetrics().heightPixels - dp(activity, 220)));
        scroll.requestLayout();
        // The negative button exists only after show.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(25, 106, 94));
        return dialog;
    }

    private static int dp(Activity activity, int value) {
        // At density 2.75, 10dp gives 27.5, which rounds to 28 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
