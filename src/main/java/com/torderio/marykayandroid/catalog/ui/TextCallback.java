/*
 * Callback interface that hands one user-action string to its implementer.
 */
package com.torderio.marykayandroid.catalog.ui;

public interface TextCallback {

    void onUserAction(String userAction);

}
