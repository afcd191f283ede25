/*
 * Abstract base class whose subclasses must implement a() to return an int; b gives a nullable
 * CharSequence for an index and returns null unless overridden.
 */
package androidx.viewpager.widget;

import android.database.DataSetObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class a {
    @Nullable
    public CharSequence b(int i) {
        return null;
    }

    public void c(@NonNull DataSetObserver observer) {
        throw null;
    }

    public void d(@NonNull DataSetObserver observer) {
        throw null;
    }

    public abstract int a();
}
