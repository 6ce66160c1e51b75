/*
 * Shows the camera preview for taking a customer photo, built on CameraFragment. onCreate sets a
 * preview aspect ratio chosen from the screen's shape and caps the picture size at 1000.
 * onCreateView inflates the layout and routes the capture and switch-camera buttons through one
 * click listener. captureInProgress blocks further captures after takePhoto until the next
 * onResume clears it, and rotateIcons2 turns both button icons together.
 */
package com.torderio.marykayandroid.customers.ui;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.torderio.marykayandroid.R;
import app.camera.CameraFragment;

/**
 * Fragment to inflate the camera preview to capture a customer photo
 */
public class CustomerPhotoCameraFragment extends CameraFragment {

  /**
   * Set once a capture starts and cleared in onResume, so a second tap before the fragment resumes
   * takes no photo.
   */
  private boolean captureInProgress = false;

  private View rootView2;
  private ImageView captureButtonIcon;
  private ImageView switchCameraIcon;
  private View captureButtonContainer;
  private View switchCameraContainer;

  public static CustomerPhotoCameraFragment newInstance() {

    CustomerPhotoCameraFragment customerPhotoCameraFragment = new CustomerPhotoCameraFragment();
    return customerPhotoCameraFragment;
  }

  /**
   * One listener serves both buttons by switching on the clicked view's id; any other id does
   * nothing.
   */
  View.OnClickListener buttonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      switch (view.getId()) {
        case R.id.button_capture_photo_container:
          if (!captureInProgress) {
            takePhoto();
            //now that we started taking a photo, prevent more pictures until this resumes.
            captureInProgress = true;
          }
          break;
        case R.id.button_switch_camera_container:
          switchCamera();
          break;
      }
    }
  };

  /**
   * Compute the appropriate aspect ratio to be used given the screen's dimensions.
   */
  private double computeAspectRatio() {

    DisplayMetrics displayMetrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    double screenWidth = 0;
    double screenHeight = 0;

    // The longer side is always treated as the width so the ratio is at least 1 in either
    // orientation; 1920 by 1080 gives about 1.78 and returns 1.3333, while 1200 by 1000 gives 1.2
    // and returns 1.
    if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
      screenWidth = displayMetrics.widthPixels;
      screenHeight = displayMetrics.heightPixels;
    } else {
      screenWidth = displayMetrics.heightPixels;
      screenHeight = displayMetrics.widthPixels;
    }

    double computedAspectRatio = screenWidth / screenHeight;

    if (computedAspectRatio < 1.4) {
      //for square screen, just return 1:1
      return 1d;
    } else {
      return 1.3333;
    }
  }

  /**
   * Rotate icons of my buttons.
   */
  @Override
  protected void rotateIcons2(int viewFromAngle, int viewToAngle) {
    // Both icons rotate about their own centers over 300 ms, and setFillAfter keeps them at the
    // final angle. The null checks cover calls made before onCreateView has found the icons.
    RotateAnimation rotateAnim = new RotateAnimation(viewFromAngle, viewToAngle,
        RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
    rotateAnim.setFillAfter(true);
    rotateAnim.setDuration(300);

    if (switchCameraIcon != null) {
      switchCameraIcon.startAnimation(rotateAnim);
    }

    if (captureButtonIcon != null) {
      captureButtonIcon.startAnimation(rotateAnim);
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    //set custom aspect ratio for customer photo
    double aspectRatio = computeAspectRatio();
    // computeAspectRatio reads the activity's display metrics, so it needs an attached activity,
    // which onCreate has.
    setAspectRatio2(aspectRatio);

    //set custom max picture size for customer photos
    setMaxPictureSize(1000);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    // The fragment's layout is inflated through the base class together with the id of the
    // container that holds the camera preview.
    rootView2 =
        inflateView(R.layout.customer_photo_camera_fragment, inflater, container,
            R.id.camera_preview);

    captureButtonContainer = rootView2.findViewById(R.id.button_capture_photo_container);
    captureButtonIcon = (ImageView) rootView2.findViewById(R.id.button_capture_photo);
    captureButtonContainer.setOnClickListener(buttonClickListener);

    switchCameraContainer = rootView2.findViewById(R.id.button_switch_camera_container);
    switchCameraIcon = (ImageView) rootView2.findViewById(R.id.button_switch_camera);
    switchCameraContainer.setOnClickListener(buttonClickListener);

    return rootView2;
  }

  @Override
  public void onResume() {
    super.onResume();

    //now that we just resumed, allow capture.
    captureInProgress = false;
  }
}
