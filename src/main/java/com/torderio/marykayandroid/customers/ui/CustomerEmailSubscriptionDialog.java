/*
 * Shows a title-less dialog styled by CustomerCreationEmailSubscription with the
 * customer_creation_email_dialog_fragment layout; it keeps no state, and its close view dismisses
 * it.
 */
package com.torderio.marykayandroid.customers.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseDialogFragment;

public class CustomerEmailSubscriptionDialog extends BaseDialogFragment {

    public static CustomerEmailSubscriptionDialog newInstance() {
        CustomerEmailSubscriptionDialog fragment = new CustomerEmailSubscriptionDialog();
        // setStyle has to run before the dialog is created, so the factory applies it right after
        // construction and before anyone can show the fragment.
        fragment.setStyle(BaseDialogFragment.STYLE_NO_TITLE, R.style.CustomerCreationEmailSubscription);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.customer_creation_email_dialog_fragment, container, false);

        view.findViewById(R.id.email_sub_dialog_frag_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The outer-class reference is needed because inside the anonymous listener both
                // this and the view parameter refer to other objects.
                CustomerEmailSubscriptionDialog.this.dismiss();
            }
        });

        return view;
    }
}
