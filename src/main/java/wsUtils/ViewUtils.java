/*
 * Shows text in black, or a gray string-resource placeholder when the text is null or empty.
 */
package wsUtils;

import android.graphics.Color;
import android.widget.TextView;

public class ViewUtils {

    public static void setText(TextView tv, String data, int stringId) {
        if(data == null || data.equals("")) {
            tv.setText(stringId);
            tv.setTextColor(Color.GRAY);
        } else {
            tv.setText(data);
            // Color is set on every call, so a reused view that showed the gray placeholder turns
            // black again.
            tv.setTextColor(Color.BLACK);
        }
    }
}
