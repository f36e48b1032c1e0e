/*
 * Abstract ContentProvider base carrying a per-thread flag recording whether a transaction is
 * active.
 */
package com.dorvano.the.nature.healing;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}
