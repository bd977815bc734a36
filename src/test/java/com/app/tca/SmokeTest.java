package com.app.tca;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.ContextThemeWrapper;
import androidx.cardview.widget.CardView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void cardView() {
        Context c = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        CardView v = new CardView(c);
        assertNotNull(v.getCardBackgroundColor());
        assertEquals("TCA", c.getString(R.string.app_name));
        assertEquals(0x7f03007b, androidx.cardview.R.attr.cardBackgroundColor);
        android.content.res.TypedArray a = c.obtainStyledAttributes(androidx.cardview.R.style.CardView, androidx.cardview.R.styleable.CardView);
        System.out.println("radius=" + a.getDimension(androidx.cardview.R.styleable.CardView_cardCornerRadius, -1));
        assertTrue(a.getDimension(androidx.cardview.R.styleable.CardView_cardCornerRadius, -1) > 0);
        a.recycle();
    }
}
