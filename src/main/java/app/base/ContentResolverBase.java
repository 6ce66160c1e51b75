/*
 * Wraps the Context's ContentResolver so subclasses can query, insert, update, delete and bulk
 * insert rows, and build and apply batches of provider operations. The context is fixed at
 * construction and every call goes through its resolver. The session is looked up in the
 * ServiceLocator on each call rather than held.
 */
package app.base;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import app.session.AppSession;
import com.torderio.marykayandroid.db.ContentValuesProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the classes that read and write the app's database through the content provider.
 */
public class ContentResolverBase {

    private final Context context;

    public ContentResolverBase(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public AppSession getRepository() {
        return ServiceLocator.get(AppSession.class);
    }

    /**
     * Returns the same object as getRepository(); both look the session up in the ServiceLocator
     * on each call.
     */
    public AppSession getSession() {
        return getRepository();
    }

    protected Cursor queryOrNull(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // ContentResolver.query can return null, so callers must check the cursor before use and
        // close it when done.
        return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }

    protected Cursor queryRows(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return queryOrNull(uri, projection, selection, selectionArgs, sortOrder);
    }

    protected Uri insertValues(Uri uri, ContentValues values) {
        return context.getContentResolver().insert(uri, values);
    }

    protected int updateRows(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return context.getContentResolver().update(uri, values, selection, selectionArgs);
    }

    protected int deleteRows(Uri uri, String selection, String[] selectionArgs) {
        return context.getContentResolver().delete(uri, selection, selectionArgs);
    }

    protected int bulkInsert2(Uri uri, ContentValues[] values) {
        return context.getContentResolver().bulkInsert(uri, values);
    }

    /**
     * One insert operation is appended per item, in list order, to the caller's list. Nothing is
     * written until that list is passed to applyBatch.
     */
    protected void addInsertOperations(Uri uri, List<? extends ContentValuesProvider> items,
            ArrayList<ContentProviderOperation> operations) {
        for (ContentValuesProvider item : items) {
            operations.add(ContentProviderOperation.newInsert(uri).withValues(item.getValues()).build());
        }
    }

    protected void addDeleteOperation(Uri uri, String selection, String[] selectionArgs,
            ArrayList<ContentProviderOperation> operations) {
        operations.add(ContentProviderOperation.newDelete(uri).withSelection(selection, selectionArgs).build());
    }

    /**
     * The provider applies the operations in list order, so a delete added before the inserts
     * clears old rows before the new ones go in. A failing operation surfaces as
     * OperationApplicationException.
     */
    protected ContentProviderResult[] applyBatch(String authority, ArrayList<ContentProviderOperation> operations)
            throws RemoteException, OperationApplicationException {
        return context.getContentResolver().applyBatch(authority, operations);
    }
}
