package com.torderio.marykayandroid.customers.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.AspectRatioFrameLayout;
import com.torderio.marykayandroid.core.ui.CircleTransform;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class CustomerPhotoPreviewFragment extends CustomerBaseFragment {

  private static final String TAG = CustomerPhotoPreviewFragment.class.getSimpleName();
  private ImageView previewImage;
  private Uri photoUri;
  private TextView actionButton;
  private View backgroundCircle;
  private AspectRatioFrameLayout previewContainer;
  /**
   * 1 means camera; any other value takes the gallery branch below.
   */
  private int imageSource; //the source of the image (camera)(gallery)

  public static CustomerPhotoPreviewFragment newInstance(Uri photoUri, int imageSource) {

    //pass the photo uri and image source as arguments
    Bundle args = new Bundle();
    args.putParcelable("customerPhotoUri", photoUri);
    args.putInt("imageSource", imageSource);

    CustomerPhotoPreviewFragment customerPhotoPreviewFragment = new CustomerPhotoPreviewFragment();
    customerPhotoPreviewFragment.setArguments(args);
    return customerPhotoPreviewFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // These keys must match the ones written in newInstance.
    photoUri = getArguments().getParcelable("customerPhotoUri");
    imageSource = getArguments().getInt("imageSource");
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.customer_photo_preview_menu, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView2 =
        inflater.inflate(R.layout.customer_photo_preview_fragment, container, false);

    previewContainer = (AspectRatioFrameLayout) rootView2
        .findViewById(R.id.customer_profile_photo_container);

    //camera photos will always be square
    previewContainer.setAspectRatio(1d);
    if (isTablet()) {
      previewContainer.setMode(2);
    }

    previewImage = (ImageView) rootView2.findViewById(R.id.customer_preview_image);
    backgroundCircle = rootView2.findViewById(R.id.customer_photo_preview_background_circle);
    actionButton = (TextView) rootView2.findViewById(R.id.customer_photo_preview_button);

    // Result codes sent to the parent are 1 for retake, 2 for choose again, RESULT_OK (-1) with
    // the URI, and RESULT_CANCELED (0). Codes 1 and 2 therefore never collide with the standard
    // ones.
    if (imageSource == 1) {
      //camera source so show the retake picture button
      actionButton.setText(R.string.customer_photo_preview_button_retake_photo);
      actionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          //Signal to parent activity that the retake picture button was invoked so the camera view can be destroyed and recreated
          getActivity().setResult(1, null);
          getActivity().finish();
        }
      });

    } else {
      //gallery source so show the pick another picture button
      actionButton.setText(R.string.customer_photo_preview_button_choose_again);
      actionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          //Signal to parent activity that the pick another picture button was invoked so the camera activity can be destroyed and the image gallery opened
          getActivity().setResult(2, null);
          getActivity().finish();
        }
      });
    }

    return rootView2;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.action_done:

        // The chosen photo goes back as the Intent's data URI, not as an extra.
        Intent data = new Intent();
        data.setData(photoUri);

        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();

        return true;

      case android.R.id.home:
        // app icon in action bar clicked; cancel the photo preview
        getActivity().setResult(Activity.RESULT_CANCELED, null);
        getActivity().finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * The photo is reloaded on every resume, including after returning from another screen.
   */
  @Override
  public void onResume() {
    super.onResume();

    String message = "onResume mCustomerPhotoUri:" + photoUri;

    //load the photo for preview
    RequestCreator creator = Picasso.get().load(photoUri);
    creator.transform(new CircleTransform());
    // The background circle is hidden only on a successful load; if loading fails, it stays
    // visible.
    creator.into(previewImage, new Callback() {
      @Override
      public void onSuccess() {

        //preview photo has been loaded into the view, so hide the background circle
        backgroundCircle.setVisibility(View.GONE);
      }

      @Override
      public void onError(Exception e) {

      }
    });
  }
}
