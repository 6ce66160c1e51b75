/*
 * Shows a live camera preview on a SurfaceView and saves still pictures as JPEG files in the cache
 * folder, passing each file's path and URI to the host. The camera opens in onResume once the
 * CAMERA permission is granted and is released in onPause. The preview starts only when both the
 * camera and the surface exist, so openCamera() and surfaceCreated() each try it. An orientation
 * listener turns the button icons in 90-degree steps, and the ratio and size settings steer
 * openCamera's choice of picture size.
 */
package app.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * A camera preview that takes still pictures with the device camera (front or back) and hands the
 * saved JPEG file to its {@link CameraListener} host.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {

    /** Implemented by the host activity. */
    public interface CameraListener {
        /**
         * Together with setPermissionRequested, this lets the fragment ask for the permission only
         * once; after that, a refusal goes straight to onPermissionDenied.
         */
        boolean hasRequestedPermission();

        void setPermissionRequested(boolean permissionRequested);

        default boolean isOrientationLocked() {
            return false;
        }

        /**
         * Called from the picture callback after the JPEG is written; not called if writing fails.
         */
        void onPictureSaved(String path, Uri uri);

        void onPermissionDenied();
    }

    private static final int REQUEST_CAMERA = 7001;

    private CameraListener listener;
    private Camera camera;
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * This is the long side over the short side of the wanted picture size. Because openCamera
     * compares it against max/min, values below 1 never match.
     */
    private double aspectRatio = 4d / 3d;
    /**
     * Upper bound on the longer side of the chosen picture size, in pixels; the default places no
     * limit.
     */
    private int maxPictureSize = Integer.MAX_VALUE;
    private SurfaceHolder surface;
    private OrientationEventListener orientationListener;
    private int iconAngle;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Hosts that don't implement CameraListener leave this field null, and every use checks
        // for that.
        if (context instanceof CameraListener) {
            listener = (CameraListener) context;
        }
    }

    /** Inflates layoutRes and puts the camera preview into its view previewViewId. */
    protected View inflateView(int layoutRes, LayoutInflater inflater, ViewGroup container, int previewViewId) {
        View root = inflater.inflate(layoutRes, container, false);
        SurfaceView preview = new SurfaceView(inflater.getContext());
        preview.getHolder().addCallback(this);
        ((ViewGroup) root.findViewById(previewViewId)).addView(preview);
        orientationListener = new OrientationEventListener(inflater.getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN || listener == null || listener.isOrientationLocked()) {
                    return;
                }
                // Rounds to the nearest quarter turn and negates it so the icons counter-rotate:
                // 100 degrees gives (145/90)%4=1, so -90; 350 gives 395/90=4, and 4%4 is 0, so 0.
                int angle = -(((orientation + 45) / 90) % 4) * 90;
                if (angle != iconAngle) {
                    rotateIcons2(iconAngle, angle);
                    iconAngle = angle;
                }
            }
        };
        return root;
    }

    /** Called when the device turns, to turn the button icons from one angle to another. */
    protected void rotateIcons2(int fromDegrees, int toDegrees) {
    }

    protected void setAspectRatio2(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    protected void setMaxPictureSize(int maxPictureSize) {
        this.maxPictureSize = maxPictureSize;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (orientationListener != null) {
            orientationListener.enable();
        }
        // A grant opens the camera. A first refusal asks once and records that it asked, and any
        // later visit reports denial instead of asking again.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if (listener != null && !listener.hasRequestedPermission()) {
            listener.setPermissionRequested(true);
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else if (listener != null) {
            listener.onPermissionDenied();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // An empty grant array, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if (listener != null) {
            listener.onPermissionDenied();
        }
    }

    @Override
    public void onPause() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        // The camera is freed whenever the fragment pauses, and onResume opens it again.
        releaseCamera();
        super.onPause();
    }

    /** Takes a picture, saves it as a JPEG in the cache folder and reports it to the listener. */
    public void takePhoto() {
        if (camera == null) {
            return;
        }
        camera.takePicture(null, null, (data, cam) -> {
            // The camera stops its preview after taking a picture, so the preview is restarted
            // first.
            startPreview();
            File file = new File(requireContext().getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
            // If writing fails, the method returns and the listener hears nothing.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                return;
            }
            if (listener != null) {
                listener.onPictureSaved(file.getAbsolutePath(), Uri.fromFile(file));
            }
        });
    }

    /** Swaps between the back and the front camera, if the device has both. */
    public void switchCamera() {
        if (Camera.getNumberOfCameras() < 2) {
            return;
        }
        // The open camera is released before the other is opened, since openCamera() returns early
        // while one is held.
        releaseCamera();
        cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        openCamera();
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        // Picks the largest-area size whose ratio is within 0.05 of aspectRatio and whose long
        // side is within maxPictureSize. With 4/3, 4000x3000 (1.333) qualifies while 1920x1080
        // (1.778) does not. If nothing qualifies, the camera keeps its default size.
        for (Camera.Size size : sizes == null ? java.util.Collections.<Camera.Size>emptyList() : sizes) {
            double ratio = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
            if (Math.abs(ratio - aspectRatio) < 0.05 && Math.max(size.width, size.height) <= maxPictureSize
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        if (best != null) {
            params.setPictureSize(best.width, best.height);
            camera.setParameters(params);
        }
        startPreview();
    }

    private void startPreview() {
        if (camera == null || surface == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surface);
            camera.startPreview();
        } catch (IOException e) {
            // A failing preview display also releases the camera, so takePhoto() then does nothing
            // until the camera is reopened.
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surface = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Only the holder is dropped; the camera stays open until onPause.
        surface = null;
    }
}
