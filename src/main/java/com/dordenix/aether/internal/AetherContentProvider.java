/*
 * Declares a content provider only so the SDK bootstraps when the app process starts, since
 * Android creates providers before Application.onCreate; every data operation is a stub returning
 * null or 0.
 */
package com.dordenix.aether.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.dordenix.aether.AetherSDK;

public final class AetherContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // bootstrap casts this context to Application.
        AetherSDK.bootstrap(this.getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
