/*
 * Operations a tag dialog presenter can call on its view: enabling items and buttons, loading and
 * refresh indicators, failures and messages, and showing selected and available tags with a
 * listener for the result.
 */
package com.torderio.marykayandroid.core.ui;

import app.sync.clock.Clock;
import data.type.DataType;
import app.search.model.SearchErrorInfo;

import java.util.List;

public interface TagDialogView {
    void setItemEnabled(boolean enabled,int position);
    void setRefreshing(boolean enabled);
    void showFailure(SearchErrorInfo error);
    void showSelection(DataType type);

    void setVisible(boolean enabled);
    void setAcceptEnabled(boolean enabled);
    void setCreateEnabled(boolean enabled);
    void setCancelEnabled(boolean enabled);

    void setLoading(boolean loading);
    void showLoading();
    void hideLoading();

    void showTags(DataType type, List<? extends Clock> selectedTags, List<? extends Clock> availableTags, MessageDialogFragment.ResultListener listener);
    void clearSearch();
    void showError(String errorMessage);
    void showMessage(String message);
    void dismissView();

}
