package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.Result;

/**
 * Stand-in for dm7's barcode scanner view (a camera device): there is no camera, so nothing is
 * ever decoded; it keeps the handler and the camera settings it is given.
 */
public class ZXingScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean autoFocus = true;
    private boolean flash;
    private boolean cameraStarted;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public ZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public void setFlash(boolean flash) {
        this.flash = flash;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }
}
