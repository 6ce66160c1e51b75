/*
 * Scans shipment carton barcodes with the camera, or takes a typed carton number, and looks the
 * carton up. Both paths go to queryPackage, which fetches the carton through AgentHub; when the
 * carton is valid it fades in a bottom sheet showing its count, number and products. From that
 * sheet the add-to-inventory button first checks for a duplicate, then adds the carton and offers
 * to scan again or finish. tutorialShowing also works as a scan lock: handleResult sets it before
 * a lookup, and the dialog handlers or the tutorial's OK path clear it. The camera starts only
 * when layout is done, the activity has resumed and camera permission is granted. Dialogs raised
 * after onSaveInstanceState are deferred through pending flags until onResume.
 */
package com.torderio.marykayandroid.packagescan.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import com.google.zxing.Result;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.camera.CameraFragment;
import app.scan.ui.PackageListAdapter;
import app.carton.model.Carton;
import app.carton.model.Carton.CartonStatus;
import app.scan.task.AddPackageTask;
import app.scan.task.FetchPackageTask;
import app.scan.task.IsPackageAddedTask;
import app.net.util.ConnectivityUtil;
import app.prefs.AppPreferences;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.UiUtils;
import com.torderio.marykayandroid.home.ui.LoadingIconController;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class PackageScanActivity extends BaseActivity implements CameraFragment.CameraListener,
    ZXingScannerView.ResultHandler {

  private static final String LOG_TAG = PackageScanActivity.class.getSimpleName();

  /**
   * Request code matched in onRequestPermissionsResult to recognise the camera permission answer.
   */
  private static final int REQUEST_CAMERA_PERMS = 2;
  /**
   * True once startCamera has been called since the last stopScanning. Start paths check it so
   * they call startCamera once and otherwise only resume the preview.
   */
  private boolean cameraStarted;

  private View tutorialContainer;
  private TextView titleView;
  private TextView typeInView;
  private TextView gotItButton;
  private ZXingScannerView scannerView;
  private LinearLayout bottomSheet;
  private TextView shipmentQuantityView;
  private TextView cartonIdView;
  private View addToInventoryButton;
  private ImageView resultsCloseButton;

  private RecyclerView recyclerView;

  private PackageListAdapter packageAdapter;
  private View progressView;
  private LoadingIconController loadingHeart;

  /**
   * isResumed and layoutReady must both be true before the scanner starts. Whichever of onResume
   * and the global layout listener runs second starts it.
   */
  private boolean isResumed = false;
  private boolean layoutReady = false;

  /**
   * True while the tutorial overlay is up and also while a scanned code is being handled.
   * handleResult drops results while it is set, and configureScanner will not start the camera.
   */
  private boolean tutorialShowing;

  /**
   * Set in onSaveInstanceState and cleared in onResume. While it is set, showing a fragment dialog
   * would be a state-loss transaction, so dialogs are deferred or skipped.
   */
  private boolean stateSaved;
  /**
   * Deferred-dialog flags, replayed by onResume once stateSaved is cleared.
   */
  private boolean pendingSectionTwoDialog;
  private boolean pendingBadBarcodeDialog;

  /**
   * True when the current lookup came from the type-in dialog. It picks the typed variants of the
   * error texts and decides whether a valid result restarts scanning.
   */
  private boolean isTypeIn;
  /**
   * True while the carton results sheet is visible. The close button then hides the sheet instead
   * of leaving the screen.
   */
  private boolean resultsShown;

  /**
   * Last valid carton from queryPackage; the add-to-inventory flow reads it.
   */
  private Carton currentPackage;

  /**
   * A typed number takes the same lookup path as a scanned one; cancelling the dialog restarts the
   * camera that the type-in click stopped.
   */
  TypeInDialog.TypeInListener typeInListener = new TypeInDialog.TypeInListener() {
    @Override
    public void onBarcodeEntered(String cartonNumber) {
      queryPackage(cartonNumber);
    }

    @Override
    public void cancel() {
      resumeScanning();
    }
  };

  /**
   * Result handler, autofocus and flash are applied on every call. The camera is started or
   * resumed only when no tutorial or scan lock is active. For example, after stopScanning,
   * cameraStarted is false, so this calls startCamera and then resumeCameraPreview; a second call
   * only resumes the preview.
   */
  private void configureScanner(boolean autoFocus, boolean lightOn) {
    if (scannerView == null) {
      // Don't bother configuring the scanner if we don't have a ZXing view.
      return;
    }
    scannerView.setResultHandler(this);
    scannerView.setAutoFocus(autoFocus);
    scannerView.setFlash(lightOn);
    if (!tutorialShowing) {
      if (!cameraStarted) {
        cameraStarted = true;
        scannerView.startCamera();
      }
      scannerView.resumeCameraPreview(this);
    }
  }

  /**
   * Runs FetchPackageTask tagged with this activity. The success callback hides the loading
   * indicator and then branches on the result. AUTH_OK with a VALID carton shows the results.
   * INVALID and NOT_FOUND open the bad-barcode dialog with different texts. A null carton or any
   * other status opens the connection dialog. Any status other than AUTH_OK logs out.
   */
  private void queryPackage(String cartonNumber) {
    ExecutionBuilder builder = AgentHub
        .prepareWithTag(this, new FetchPackageTask(cartonNumber));
    builder.onSuccess(new SimpleCallback<AuthResult<Carton>, Void>() {
      @Override
      public void onResult(String tag, AuthResult<Carton> authResult) {
        progressView.setVisibility(View.GONE);
        loadingHeart.stop();

        if (authResult.getStatus() == AuthStatus.AUTH_OK) {
          if (authResult.getResult() != null
              && authResult.getResult().getStatus() == CartonStatus.VALID) {

            PackageScanActivity.this.currentPackage = authResult.getResult();
            shipmentQuantityView.setText(String.valueOf(authResult.getResult().getCount()));
            cartonIdView.setText(authResult.getResult().getCartonNumber());
            resultsShown = true;
            // Fades the sheet from alpha 0 to 1 over 250 ms. The pre-draw listener in onCreate set
            // the sheet to 0, so it starts out invisible.
            ObjectAnimator bottomSheetAnimation = ObjectAnimator
                .ofFloat(bottomSheet, "alpha", 0f, 1f);
            bottomSheetAnimation.setDuration(250);
            bottomSheetAnimation.setInterpolator(new DecelerateInterpolator());
            bottomSheetAnimation.start();

            typeInView.setVisibility(View.GONE);

            packageAdapter.setItems(authResult.getResult().getProducts());

            // A shipped carton also raises the section-two notice, which is deferred if state has
            // been saved.
            if (PackageScanActivity.this.currentPackage.isShipped()) {
              showSectionTwoDialog();
            }
            // The type-in click stopped the camera, so only a typed lookup restarts scanning here.
            // The flag is then reset so the next lookup defaults to a scan.
            if (isTypeIn) {
              resumeScanning();
            }
            isTypeIn = false;
          } else if (authResult.getResult() != null
              && authResult.getResult().getStatus() == CartonStatus.INVALID) {
            showBadBarcodeDialog(true);
          } else if (authResult.getResult() != null
              && authResult.getResult().getStatus() == CartonStatus.NOT_FOUND) {
            showBadBarcodeDialog(false);
          } else {
            showConnectionDialog();
          }
        } else {
          logout();
        }
      }
    });
    builder.setCacheable(true);
    builder.build();

  }

  private void startScanning() {
    configureScanner(true, false);
  }

  /**
   * Returns true only when the camera permission is already granted. Otherwise it returns false
   * and the caller waits. The request is issued when the first-time flag is still set, or when the
   * system wants a rationale shown; the flag is cleared and the request goes out on API 23 and
   * later. If neither holds, as after a permanent denial, the settings dialog appears instead.
   */
  private boolean ensureCameraPermission() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED) {

      return true;
    } else {
      if (hasRequestedPermission()
          || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

        setPermissionRequested(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          requestPermissions(
              new String[]{Manifest.permission.CAMERA},
              REQUEST_CAMERA_PERMS
          );
        }
      } else {
        onPermissionDenied();
      }
      return false;
    }
  }

  /**
   * When state is saved, only the pending flag is set. onResume replays it with invalidPackage
   * false, so a deferred dialog uses the not-found texts.
   */
  private void showBadBarcodeDialog(boolean invalidPackage) {
    if (stateSaved) {
      pendingBadBarcodeDialog = true;
      return;
    }
    pendingBadBarcodeDialog = false;
    stopScanning();
    final MessageDialogFragment dialog = new MessageDialogFragment();
    // Title and message follow two switches. For example, invalidPackage true with isTypeIn true
    // gives the type-in wrong-barcode title. With invalidPackage false the title is the not-found
    // one either way, but the message still depends on isTypeIn.
    int title = invalidPackage
        ? (isTypeIn ? R.string.package_scan_wrong_barcode_dialog_title_type_in
            : R.string.package_scan_wrong_barcode_dialog_title)
        : R.string.package_scan_not_found_barcode_dialog_title;

    int message = invalidPackage
        ? (isTypeIn ? R.string.package_scan_wrong_barcode_dialog_message_type_in
        : R.string.package_scan_wrong_barcode_dialog_message)
        : (isTypeIn ? R.string.package_scan_not_found_typed_barcode_dialog_message
          : R.string.package_scan_not_found_scanned_barcode_dialog_message);
    dialog.setTitle(getString(title));
    dialog.addBodyText(getString(message));

    dialog.setPositiveText(getString(R.string.ok));
    dialog.setResultListener(new MessageDialogFragment.ResultListener() {
      @Override
      public void onDialogResult(MessageDialogFragment.DialogResult result) {
        // stopScanning above cleared cameraStarted, so OK calls startCamera again and resumes the
        // preview. It then clears the scan lock so handleResult accepts codes again.
        if (result == MessageDialogFragment.DialogResult.POSITIVE) {
          dialog.dismiss();
          if (scannerView != null) {
            if (!cameraStarted) {
              cameraStarted = true;
              scannerView.startCamera();
            }
            scannerView.resumeCameraPreview(PackageScanActivity.this);
          }
          tutorialShowing = false;
        }
      }
    });
    dialog.show(getSupportFragmentManager(), "BAD_BARCODE_DIALOG");
  }

  /**
   * Unlike the other dialogs, this one is not deferred when state is saved. The camera is stopped
   * while it is up. The negative button clears the lock and resumes scanning. The positive button
   * opens system settings, and scanning restarts through onResume on return.
   */
  private void showConnectionDialog() {
    stopScanning();
    final MessageDialogFragment dialog = new MessageDialogFragment();
    dialog.setTitle(getString(R.string.login_offline_dialog_title));
    dialog.addBodyText(getString(R.string.offline_generic_dialog_body));
    dialog.setPositiveText(getString(R.string.action_settings));
    dialog.setNegativeText(getString(R.string.ok));
    dialog.setResultListener(new MessageDialogFragment.ResultListener() {
      @Override
      public void onDialogResult(MessageDialogFragment.DialogResult result) {
        dialog.dismiss();
        if (result == MessageDialogFragment.DialogResult.NEGATIVE) {
          tutorialShowing = false;
          PackageScanActivity.this.resumeScanning();
        } else if (result == MessageDialogFragment.DialogResult.POSITIVE) {
          PackageScanActivity.this.startActivity(new Intent(Settings.ACTION_SETTINGS));
          tutorialShowing = false;
        }
      }
    });
    dialog.show(getSupportFragmentManager(), "INTERNET_CONNECTION_DIALOG");
  }

  /**
   * Informational only; it neither stops nor resumes the camera.
   */
  private void showSectionTwoDialog() {
    if (stateSaved) {
      pendingSectionTwoDialog = true;
      return;
    }
    pendingSectionTwoDialog = false;
    final MessageDialogFragment dialog = new MessageDialogFragment();
    dialog.setTitle(getString(R.string.package_scan_section_two_dialog_title));
    dialog.addBodyText(getString(R.string.package_scan_section_two_dialog_message));

    dialog.setPositiveText(getString(R.string.ok));
    dialog.setResultListener(new MessageDialogFragment.ResultListener() {
      @Override
      public void onDialogResult(MessageDialogFragment.DialogResult result) {
        if (result == MessageDialogFragment.DialogResult.POSITIVE) {
          dialog.dismiss();
        }
      }
    });
    dialog.show(getSupportFragmentManager(), "SECTION_TWO_DIALOG");
  }

  private void resumeScanning() {
    if (isResumed) {
      // Returns here only after permission is granted. Otherwise ensureCameraPermission has
      // already started a request or shown the denied dialog.
      if (ensureCameraPermission()) {
        startScanning();
      }
    }
  }

  /**
   * Clearing cameraStarted lets the next start call startCamera() again.
   */
  private void stopScanning() {
    if (scannerView != null) {
      cameraStarted = false;
      scannerView.stopCamera();
    }
  }

  /**
   * Runs AddPackageTask for currentPackage. On success it offers "scan again", which goes through
   * onBackPressed and drops the current carton, or "done", which finishes the activity. The dialog
   * is not shown at all if state has been saved.
   */
  private void addToInventory() {
    ExecutionBuilder builder = AgentHub
        .prepareWithTag(this, new AddPackageTask(this, currentPackage));
    builder.onSuccess(new SimpleCallback<Boolean, Void>() {
      @Override
      public void onResult(String tag, Boolean isAdded) {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getString(R.string.package_scan_add_to_inventory_dialog_title));
        dialog.addBodyText(getString(R.string.package_scan_add_to_inventory_dialog_message));

        dialog.setNegativeText(getString(R.string.done).toUpperCase());
        dialog.setPositiveText(
            getString(R.string.package_scan_add_to_inventory_dialog_scan_again_button_text));

        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
          @Override
          public void onDialogResult(MessageDialogFragment.DialogResult result) {
            if (result == MessageDialogFragment.DialogResult.POSITIVE) {
              dialog.dismiss();
              // The scan lock is usually still set here, so onBackPressed calls hideTutorial,
              // which hides the results and restarts scanning.
              onBackPressed();
              currentPackage = null;
            } else if (result == MessageDialogFragment.DialogResult.NEGATIVE) {
              dialog.dismiss();
              finish();
            }
          }
        });
        if (!stateSaved) {
          dialog.show(getSupportFragmentManager(), "DUPLICATE_INVENTORY_DIALOG");
        }
      }
    });
    builder.setCacheable(true);
    builder.build();


  }

  /**
   * Hides the results sheet, shows the type-in entry again and then simulates a tap on the
   * tutorial's OK button. That button's animation end callback clears tutorialShowing, restarts
   * the camera and marks the tutorial as seen in preferences.
   */
  private void hideTutorial() {
    resultsShown = false;
    typeInView.setVisibility(View.VISIBLE);
    ObjectAnimator bottomSheetAnimation = ObjectAnimator.ofFloat(bottomSheet, "alpha", 1f, 0f);
    bottomSheetAnimation.setDuration(250);
    bottomSheetAnimation.setInterpolator(new DecelerateInterpolator());
    bottomSheetAnimation.start();
    gotItButton.performClick();
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.package_scan_activity;
  }

  @Override
  public boolean hasRequestedPermission() {
    // Backed by a first-time preference. It reads true until ensureCameraPermission clears it when
    // issuing the first request.
    return AppPreferences.isRequestCameraPermissionFirstTime(this);
  }

  @Override
  public void setPermissionRequested(boolean value) {
    AppPreferences.setRequestCameraPermissionFirstTime(this, value);
  }

  /**
   * The positive button opens this app's details page in system settings and leaves the dialog
   * open. Cancel finishes the activity. Nothing is shown if state has been saved.
   */
  @Override
  public void onPermissionDenied() {
    final MessageDialogFragment dialog = new MessageDialogFragment();
    dialog.addBodyText(getString(R.string.update_permissions_message));
    dialog.setNegativeText(getString(R.string.cancel));
    dialog.setPositiveText(getString(R.string.app_settings));
    dialog.setResultListener(new MessageDialogFragment.ResultListener() {
      @Override
      public void onDialogResult(MessageDialogFragment.DialogResult result) {
        if (result == MessageDialogFragment.DialogResult.POSITIVE) {
          final Intent intent = new Intent();
          intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          intent.setData(Uri.fromParts("package", getPackageName(), null));
          startActivity(intent);
        } else if (result == MessageDialogFragment.DialogResult.NEGATIVE) {
          dialog.dismiss();
          finish();
        }
      }
    });
    if (!stateSaved) {
      dialog.show(getSupportFragmentManager(), "TAG_ERROR_DIALOG");
    }
  }

  @Override
  public void onActivityResult(int i, int i1, Intent intent) {
    super.onActivityResult(i, i1, intent);
  }

  @Override
  public void onBackPressed() {
    // While the tutorial or a scan lock is active, back dismisses the overlay or results and
    // returns to scanning instead of leaving.
    if (tutorialShowing) {
      hideTutorial();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    progressView = findViewById(R.id.progress_view);

    titleView = findViewById(R.id.package_scan_title);
    typeInView = findViewById(R.id.package_type_in);
    tutorialContainer = findViewById(R.id.tutorial_container);
    // The tutorial appears only while its first-time preference is set. The type-in entry stays
    // hidden until the tutorial is dismissed.
    if (AppPreferences.isRequestPackageScanTutorialFirstTime(this)) {
      tutorialShowing = true;
      titleView.setText(getString(R.string.product_scan_product_results_tutorial_title));
      ImageView tutorialImage = findViewById(R.id.tutorial_image);
      if (tutorialImage != null) {
        tutorialImage.setImageResource(R.drawable.img_shippinglabel);
      }
      TextView tutorialMessage = findViewById(R.id.tutorial_message);
      if (tutorialMessage != null) {
        tutorialMessage.setText(getString(R.string.product_scan_tutorial_scan_products));
      }
      if (tutorialContainer != null) {
        tutorialContainer.animate().alpha(1f).setDuration(250).start();
        tutorialContainer.setVisibility(View.VISIBLE);
      }
    } else {
      typeInView.setVisibility(View.VISIBLE);
    }

    typeInView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Typing is offered only when online. isTypeIn is set before the dialog opens so the
        // lookup callbacks choose the typed texts. The camera is stopped while the user types.
        if (ConnectivityUtil
            .isConnected(TordeRioApplication.getAppContext().getApplicationContext())) {

          isTypeIn = true;
          TypeInDialog dialog = new TypeInDialog();
          dialog.setListener(typeInListener);
          dialog.show(getSupportFragmentManager(), "TAG_TYPE_IN_FRAG");

          stopScanning();

        } else {
          showConnectionDialog();
        }
      }
    });

    // Ok button on the tutorial.
    gotItButton = findViewById(R.id.tutorial_got_it);
    gotItButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clearing this preference keeps the tutorial from showing on the next launch. The actual
        // teardown happens in the animation end callback below.
        AppPreferences.setRequestPackageScanTutorialFirstTime(PackageScanActivity.this, false);

        tutorialContainer.animate().alpha(1f).setDuration(250).setListener(
            new Animator.AnimatorListener() {

              @Override
              public void onAnimationEnd(Animator animation) {
                // Restores the normal title, hides the overlay, clears the lock and starts or
                // resumes the camera. This is the same sequence used by the bad-barcode dialog.
                titleView.setText(getString(R.string.package_scan_title));
                tutorialContainer.setVisibility(View.GONE);
                tutorialShowing = false;
                if (scannerView != null) {
                  if (!cameraStarted) {
                    cameraStarted = true;
                    scannerView.startCamera();
                  }
                  scannerView.resumeCameraPreview(PackageScanActivity.this);
                }
                typeInView.setVisibility(View.VISIBLE);
              }

              @Override
              public void onAnimationCancel(Animator animation) {
              }

              @Override
              public void onAnimationRepeat(Animator animation) {
              }

              @Override
              public void onAnimationStart(Animator animation) {
              }
            }).start();
      }
    });

    bottomSheet = findViewById(R.id.bottom_sheet);
    scannerView = findViewById(R.id.zxing_scanner_view);

    // Close button on the results container.
    resultsCloseButton = findViewById(R.id.package_results_container_close);
    resultsCloseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With results showing, close returns to scanning; otherwise it behaves like back.
        if (resultsShown) {
          hideTutorial();
        } else {
          PackageScanActivity.this.onBackPressed();
        }
      }
    });

    shipmentQuantityView = findViewById(R.id.shipment_quantity);
    cartonIdView = findViewById(R.id.package_carton_id);
    addToInventoryButton = findViewById(R.id.package_add_to_inventory);
    addToInventoryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Does nothing without a valid carton. It first asks IsPackageAddedTask whether this
        // carton number is already in inventory. A duplicate needs confirmation before
        // addToInventory runs; otherwise the carton is added directly.
        if (currentPackage != null) {
          // Check for duplicates here.
          ExecutionBuilder builder = AgentHub
              .prepareWithTag(this,
                  new IsPackageAddedTask(currentPackage.getCartonNumber()));
          builder.onSuccess(new SimpleCallback<Boolean, Void>() {
            @Override
            public void onResult(String tag, Boolean isDuplicate) {
              if (isDuplicate) {
                final MessageDialogFragment dialog = new MessageDialogFragment();
                dialog.setTitle(
                    getString(R.string.package_scan_duplicate_inventory_dialog_title));
                dialog.addBodyText(
                    getString(R.string.package_scan_duplicate_inventory_dialog_message));

                dialog.setPositiveText(getString(R.string.package_scan_duplicate_inventory_dialog_add));
                dialog.setNegativeText(getString(R.string.cancel));
                dialog.setResultListener(new MessageDialogFragment.ResultListener() {
                  @Override
                  public void onDialogResult(MessageDialogFragment.DialogResult result) {
                    if (result == MessageDialogFragment.DialogResult.POSITIVE) {
                      addToInventory();
                    } else {
                      dialog.dismiss();
                    }
                  }
                });
                if (!stateSaved) {
                  dialog.show(getSupportFragmentManager(), "DUPLICATE_INVENTORY_DIALOG");
                }
              } else {
                addToInventory();
              }
            }
          });
          builder.setCacheable(true);
          builder.build();

        }
      }
    });

    // Product recyclerview.
    recyclerView = findViewById(R.id.package_recyclerview);
    if (recyclerView != null) {
      recyclerView.setHasFixedSize(true);
    }
    recyclerView.setLayoutManager(new LinearLayoutManager(this,
        RecyclerView.VERTICAL, false));
    packageAdapter = new PackageListAdapter();
    recyclerView.setAdapter(packageAdapter);
    View headerView = findViewById(R.id.package_product_details_header);

    // Collapsing and expanding header
    if (headerView != null) {
      // The shared expandable header is reduced to a plain title: its action container, expander
      // icon and action button are all hidden.
      View headerActionButtonContainer = headerView
          .findViewById(R.id.header_action_button_container);
      headerActionButtonContainer.setVisibility(View.GONE);

      View headerActionExpander = headerView
          .findViewById(R.id.expander_icon);
      headerActionExpander.setVisibility(View.GONE);

      View headerAction = headerView
          .findViewById(R.id.header_action_button);
      headerAction.setVisibility(View.GONE);

      TextView headerText = headerView.findViewById(R.id.header_text);
      headerText.setText(getResources()
          .getString(R.string.package_scan_product_details_header_title));

      UiUtils.updateExpandableHeader(headerView, true);
    }

    // Configure camera.
    if (scannerView.getViewTreeObserver().isAlive()) {
      scannerView.getViewTreeObserver().addOnGlobalLayoutListener(
          new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              // The listener removes itself, so it runs only on the first layout pass. It covers
              // the case where onResume ran before layout finished.
              scannerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
              layoutReady = true;
              if (isResumed) {
                if (ensureCameraPermission()) {
                  startScanning();
                }
              }
            }
          }
      );
    }

    // Sets the sheet's alpha to 0 just before its first draw. Returning false cancels that frame
    // so the sheet never flashes visible, and the listener removes itself so later frames draw
    // normally.
    bottomSheet.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        bottomSheet.getViewTreeObserver().removeOnPreDrawListener(this);
        bottomSheet.setAlpha(0f);
        return false;
      }
    });

    // Started in handleResult and stopped in the queryPackage callback.
    loadingHeart = LoadingIconController.forView(findViewById(R.id.heart_loading_icon));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the camera and drops the view reference; configureScanner and stopScanning both check
    // it for null.
    stopScanning();
    scannerView = null;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // stopScanning clears cameraStarted, so the next onResume calls startCamera again.
    stopScanning();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CAMERA_PERMS:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          finish();
        } else {
          startScanning();
          return;
        }
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onResume() {
    super.onResume();
    isResumed = true;
    if (layoutReady) {
      if (ensureCameraPermission()) {
        startScanning();
      }
    }
    // stateSaved is cleared before the pending dialogs are replayed, so the show methods display
    // them instead of deferring again.
    stateSaved = false;
    if (pendingSectionTwoDialog) {
      showSectionTwoDialog();
    }
    if (pendingBadBarcodeDialog) {
      showBadBarcodeDialog(false);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    stateSaved = true;
  }

  @Override
  public void onPictureSaved(String uri, Uri compressedFullImageUri) {

  }

  @Override
  public void handleResult(Result result) {
    // Codes are ignored while the lock is set. The lock is set before the lookup, so later frames
    // are dropped until a dialog or the results handling clears it.
    if (!tutorialShowing) {
      if (result != null) {
        String code = result.getText();
        if (code != null) {

          tutorialShowing = true;
          if (ConnectivityUtil.isConnected(getApplicationContext())) {
            isTypeIn = false;
            queryPackage(code);
            // runOnUiThread makes sure the progress views change on the UI thread, whichever
            // thread delivered the result.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                progressView.setVisibility(View.VISIBLE);
                loadingHeart.start();
              }
            });
          } else {
            // When offline, the lock stays set until one of the connection dialog's buttons clears
            // it.
            showConnectionDialog();
          }
        }
      }
    }
  }
}
