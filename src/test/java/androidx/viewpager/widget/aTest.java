package androidx.viewpager.widget;

import static org.junit.Assert.*;

import android.database.DataSetObserver;
import org.junit.Test;

public class aTest {
    @Test
    public void subclassGivesCountAndTitlesAndRegistersObservers() {
        a adapter = new a() {
            public int a() { return 3; }
        };
        assertEquals(3, adapter.a());
        assertNull(adapter.b(0));
        DataSetObserver observer = new DataSetObserver() {};
        adapter.c(observer);
        assertThrows(IllegalStateException.class, () -> adapter.c(observer));
        adapter.d(observer);
        adapter.c(observer);
    }
}
