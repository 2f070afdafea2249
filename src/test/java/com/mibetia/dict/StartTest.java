/*
 * Opens the main screen on the installed sample dictionary and checks its first state: a search
 * field, a visible info button and ad container, exactly one of three banners shown, and apple as
 * the first row of the word list.
 */
package com.mibetia.dict;

import android.view.View;

import com.mibetia.dict.engrus.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestData.reset();
    }

    @Test
    public void mainScreenStartsWithSearchFieldFooterAndOwnBanner() throws Exception {
        // The dictionary is copied inside the test, after setUp's reset.
        TestData.installDictionary();
        ReferenceActivity activity = Robolectric.buildActivity(ReferenceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertNotNull(activity.findViewById(R.bar0.EditText));
        assertEquals(View.VISIBLE, activity.findViewById(R.tabFooter.infoButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adContainer).getVisibility());
        // Counts the visible banners among the three; exactly one must show.
        int banners = 0;
        for (int id : new int[] { R.id.mibetia_banner_layout, R.id.mnemo_banner_image, R.id.translator_banner_image }) {
            banners += activity.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(1, banners);
        // The list's items are Translation objects; the sample dictionary's list opens at apple.
        assertEquals("apple", ((com.mibetia.dict.model.Translation) ((android.widget.ListView)
                activity.findViewById(R.main.referenceList)).getItemAtPosition(0)).getWord());
    }
}
