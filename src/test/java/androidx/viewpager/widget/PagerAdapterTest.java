/*
 * Checks that an anonymous subclass needs only getCount, that page titles default to null, and
 * that observers go to the adapter's DataSetObservable.
 */
package androidx.viewpager.widget;

import static org.junit.Assert.*;

import android.database.DataSetObserver;
import org.junit.Test;

public class PagerAdapterTest {
    @Test
    public void subclassGivesCountAndTitlesAndRegistersObservers() {
        PagerAdapter adapter = new PagerAdapter() {
            public int getCount() { return 3; }
        };
        assertEquals(3, adapter.getCount());
        assertNull(adapter.getPageTitle(0));
        DataSetObserver observer = new DataSetObserver() {};
        adapter.registerDataSetObserver(observer);
        // DataSetObservable throws on a second registration of the same observer, but
        // unregistering frees it to register again.
        assertThrows(IllegalStateException.class, () -> adapter.registerDataSetObserver(observer));
        adapter.unregisterDataSetObserver(observer);
        adapter.registerDataSetObserver(observer);
    }
}
