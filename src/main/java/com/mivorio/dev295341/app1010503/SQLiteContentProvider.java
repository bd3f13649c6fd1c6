/*
 * Abstract ContentProvider base keeping a per-thread Boolean transaction flag.
 */
package com.mivorio.dev295341.app1010503;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal < Boolean > inTransaction = new ThreadLocal < Boolean > ();

}
