/*
 * Abstract base class whose subclasses must implement getCount() to return an int; getPageTitle
 * gives a nullable CharSequence for an index and returns null unless overridden.
 */
package androidx.viewpager.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class PagerAdapter {
    private final DataSetObservable observable = new DataSetObservable();

    @Nullable
    public CharSequence getPageTitle(int position) {
        return null;
    }

    public void registerDataSetObserver(@NonNull DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(@NonNull DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    public abstract int getCount();
}
