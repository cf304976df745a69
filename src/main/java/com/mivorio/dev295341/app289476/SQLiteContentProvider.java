/*
 * Abstract ContentProvider base holding a ThreadLocal Boolean, so each thread reads its own value.
 */
package com.mivorio.dev295341.app289476;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();


}
