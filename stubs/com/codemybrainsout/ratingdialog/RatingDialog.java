// Stand-in for the codemybrainsout RatingDialog library, 1.0.8 API (not usable here): a star
// rating dialog that shows on the session count-th call of show(). A rating at or above the
// threshold opens the app's store page; a lower one shows a feedback form whose text reaches
// the form listener.
package com.codemybrainsout.ratingdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class RatingDialog extends Dialog {
    private final Builder builder;

    private RatingDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(context);
        title.setText("How was your experience with us?");
        layout.addView(title);
        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        EditText feedback = new EditText(context);
        feedback.setHint("Tell us what we can do better");
        Button submit = new Button(context);
        submit.setText("Submit");
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (rating >= builder.threshold) {
                dismiss();
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
            } else if (feedback.getParent() == null) {
                title.setText("Feedback");
                layout.addView(feedback);
                layout.addView(submit);
            }
        });
        // Here an empty feedback text is still passed on and the dialog closes. The library
        // instead shakes the empty field and keeps the dialog open.
        submit.setOnClickListener(v -> {
            if (builder.formListener != null) builder.formListener.onFormSubmitted(feedback.getText().toString());
            dismiss();
        });
        setContentView(layout);
    }

    @Override
    public void show() {
        SharedPreferences preferences = getContext().getSharedPreferences("RatingDialog", Context.MODE_PRIVATE);
        int session = preferences.getInt("session_count", 0) + 1;
        preferences.edit().putInt("session_count", session).apply();
        if (session == builder.session) super.show();
    }

    public static class Builder {
        public interface RatingDialogFormListener {
            void onFormSubmitted(String feedback);
        }

        private final Context context;
        private float threshold = 4;
        private int session = 1;
        private RatingDialogFormListener formListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder threshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder session(int session) {
            this.session = session;
            return this;
        }

        public Builder onRatingBarFormSumbit(RatingDialogFormListener formListener) {
            this.formListener = formListener;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(this);
        }
    }
}
