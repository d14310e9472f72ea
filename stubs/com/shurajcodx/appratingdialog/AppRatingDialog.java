// Stand-in for the AppRatingDialog library (not served here): a dialog with the given icon,
// title, message and colours whose rate button opens the app's store page. show() counts its
// calls; the dialog appears on the trigger count-th call and every repeat count-th call after.
package com.shurajcodx.appratingdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class AppRatingDialog {
    private final Builder builder;

    private AppRatingDialog(Builder builder) {
        this.builder = builder;
    }

    public static class Builder {
        private final Context context;
        private int triggerCount = 1;
        private int repeatCount = 1;
        private int backgroundColor;
        private Drawable icon;
        private int titleText;
        private int titleTextColor;
        private int messageText;
        private int messageTextColor;
        private int messageTextSize;
        private String rateButtonText = "Rate";
        private View.OnClickListener rateButtonListener;
        private int rateButtonBackground;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTriggerCount(int triggerCount) {
            this.triggerCount = triggerCount;
            return this;
        }

        public Builder setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
            return this;
        }

        public Builder setLayoutBackgroundColor(int colorRes) {
            this.backgroundColor = colorRes;
            return this;
        }

        public Builder setIconDrawable(boolean show, Drawable icon) {
            this.icon = show ? icon : null;
            return this;
        }

        public Builder setTitleText(int stringRes) {
            this.titleText = stringRes;
            return this;
        }

        public Builder setTitleTextColor(int colorRes) {
            this.titleTextColor = colorRes;
            return this;
        }

        public Builder setMessageText(int stringRes) {
            this.messageText = stringRes;
            return this;
        }

        public Builder setMessageTextColor(int colorRes) {
            this.messageTextColor = colorRes;
            return this;
        }

        public Builder setMessageTextSize(int dimenRes) {
            this.messageTextSize = dimenRes;
            return this;
        }

        /** The listener, when given, runs instead of opening the store page. */
        public Builder setRateButtonText(String text, View.OnClickListener listener) {
            this.rateButtonText = text;
            this.rateButtonListener = listener;
            return this;
        }

        public Builder setRateButtonBackground(int colorRes) {
            this.rateButtonBackground = colorRes;
            return this;
        }

        public AppRatingDialog build() {
            return new AppRatingDialog(this);
        }
    }

    public void show() {
        Context context = builder.context;
        SharedPreferences preferences = context.getSharedPreferences("AppRatingDialog", Context.MODE_PRIVATE);
        int count = preferences.getInt("show_count", 0) + 1;
        preferences.edit().putInt("show_count", count).apply();
        if (count < builder.triggerCount || (count - builder.triggerCount) % Math.max(1, builder.repeatCount) != 0) return;

        Dialog dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        if (builder.backgroundColor != 0) layout.setBackgroundColor(ContextCompat.getColor(context, builder.backgroundColor));
        if (builder.icon != null) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(builder.icon);
            layout.addView(icon);
        }
        TextView title = new TextView(context);
        title.setText(builder.titleText);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        if (builder.titleTextColor != 0) title.setTextColor(ContextCompat.getColor(context, builder.titleTextColor));
        layout.addView(title);
        TextView message = new TextView(context);
        message.setText(builder.messageText);
        if (builder.messageTextColor != 0) message.setTextColor(ContextCompat.getColor(context, builder.messageTextColor));
        if (builder.messageTextSize != 0) {
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(builder.messageTextSize));
        }
        layout.addView(message);
        Button rate = new Button(context);
        rate.setText(builder.rateButtonText);
        if (builder.rateButtonBackground != 0) rate.setBackgroundColor(ContextCompat.getColor(context, builder.rateButtonBackground));
        rate.setOnClickListener(v -> {
            dialog.dismiss();
            if (builder.rateButtonListener != null) {
                builder.rateButtonListener.onClick(v);
            } else {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
            }
        });
        layout.addView(rate);
        dialog.setContentView(layout);
        dialog.show();
    }
}
