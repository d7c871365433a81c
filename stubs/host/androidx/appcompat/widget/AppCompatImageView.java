/*
 * Stand-in for appcompat's AppCompatImageView (appcompat comes only as an AAR that Debian's aapt
 * cannot link): a plain ImageView with the constructor MarkView calls.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {

    public AppCompatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
