package in.pelbevik.test.voltas.ac.localidu.View.ViewPager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The home screen's pager of weather pages; the support library's ViewPager does the work.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    /**
     * Both constructors are kept so the pager can be made in code and inflated from layout XML.
     */
    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
