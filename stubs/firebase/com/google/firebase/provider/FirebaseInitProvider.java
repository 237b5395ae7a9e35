/*
 * Stand-in for Firebase's start provider: makes the default FirebaseApp when the app's resources
 * hold a non-empty google_app_id.
 */
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.FirebaseApp;

public final class FirebaseInitProvider extends ContentProvider {
    @Override public boolean onCreate() {
        var context = getContext();
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        if (id != 0 && !context.getString(id).isEmpty()) {
            FirebaseApp.initializeApp(context);
        }
        return false;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
