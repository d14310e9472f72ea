// Stand-in for the Toasty library (not served here): toasts that show the message on a coloured
// background, blue for info, green for success and red for error, with a sign before the text
// when an icon is asked for.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon ? "i  " : "", "#1976D2");
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon ? "\u2713  " : "", "#388E3C");
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return success(context, message, duration, true);
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon ? "!  " : "", "#D32F2F");
    }

    private static Toast make(Context context, CharSequence message, int duration, String icon, String background) {
        Toast toast = Toast.makeText(context, message, duration);
        TextView view = new TextView(context);
        view.setText(icon + message);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.parseColor(background));
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        toast.setView(view);
        return toast;
    }
}
