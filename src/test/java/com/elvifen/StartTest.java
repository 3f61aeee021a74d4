/*
 * Checks that launching the app lands on WineSecretaryActivity_ with three expandable groups and
 * the type, rating, smart filter and sort buttons. It uses a fresh AppDriver and reads views
 * straight from the returned activity without answering any dialog.
 */
package com.elvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.ExpandableListView;

import com.elvifen.dev.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {

    @Test
    public void launcherOpensMainScreenWithThreeGroupsAndFilters() throws Exception {
        Activity a = new AppDriver().start();
        assertEquals(WineSecretaryActivity_.class, a.getClass());
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.mExpandableList);
        // Other tests address these groups as list items 0, 1 and 2.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertNotNull(a.findViewById(R.id.mWineTypeButton));
        assertNotNull(a.findViewById(R.id.mWineRatingButton));
        assertNotNull(a.findViewById(R.id.mSmartFilterButton));
        assertNotNull(a.findViewById(R.id.mSortButton));
    }
}
