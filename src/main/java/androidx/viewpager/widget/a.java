/*
 * Abstract base class whose subclasses must implement a() to return an int; b gives a nullable
 * CharSequence for an index and returns null unless overridden.
 */
package androidx.viewpager.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class a {
    private final DataSetObservable observable = new DataSetObservable();

    @Nullable
    public CharSequence b(int i) {
        return null;
    }

    public void c(@NonNull DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void d(@NonNull DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    public abstract int a();
}
