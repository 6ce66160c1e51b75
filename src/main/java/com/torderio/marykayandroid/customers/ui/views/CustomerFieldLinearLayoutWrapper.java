package com.torderio.marykayandroid.customers.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
  * Linear layout that wraps customer field views and lets a field remove itself from it.
  */
 public class CustomerFieldLinearLayoutWrapper extends LinearLayout {
     public CustomerFieldLinearLayoutWrapper(Context context) {
         super(context);
     }

     public CustomerFieldLinearLayoutWrapper(Context context, AttributeSet attrs) {
         super(context, attrs);
     }

     public CustomerFieldLinearLayoutWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
         super(context, attrs, defStyleAttr);
     }

     /**
      * AddSimpleEditTextLayout calls this after its removal fade ends. It detaches only from a
      * parent of this type.
      */
     public void removeFieldView(View view) {
         removeView(view);
     }
 }
