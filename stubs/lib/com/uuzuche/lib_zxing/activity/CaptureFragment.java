/*
 * Stand-in for the unserved zxing-library (com.uuzuche.lib_zxing): written from this app's
 * callers only. A fragment showing the camera preview. While it is resumed it decodes every
 * preview frame (NV21) with zxing core's QRCodeReader; the first code read goes to the
 * AnalyzeCallback and scanning stops. If the camera cannot be opened, onAnalyzeFailed is called.
 */
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

public class CaptureFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback
{
    private CodeUtils.AnalyzeCallback analyzeCallback;

    private final QRCodeReader reader = new QRCodeReader();

    private SurfaceView surfaceView;

    private boolean hasSurface;

    private Camera camera;

    private int previewWidth;

    private int previewHeight;

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback)
    {
        this.analyzeCallback = analyzeCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // This is only a bare preview surface; the library's fragment also draws a viewfinder
        // frame over it.
        surfaceView = new SurfaceView(getActivity());
        surfaceView.getHolder().addCallback(this);
        return surfaceView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause()
    {
        closeCamera();
        super.onPause();
    }

    private void openCamera()
    {
        try
        {
            camera = Camera.open();
        }
        catch (RuntimeException e)
        {
            // Thrown when the camera is in use or not permitted.
            camera = null;
        }
        if (camera == null)
        {
            if (analyzeCallback != null)
            {
                analyzeCallback.onAnalyzeFailed();
            }
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = choosePreviewSize(parameters);
        parameters.setPreviewSize(size.width, size.height);
        camera.setParameters(parameters);
        previewWidth = size.width;
        previewHeight = size.height;
        // Camera frames are landscape; a portrait screen shows them turned upright.
        if (ZXingLibrary.screenHeight > ZXingLibrary.screenWidth)
        {
            camera.setDisplayOrientation(90);
        }
        camera.setPreviewCallback(this);
        // With no display set yet, the preview starts once surfaceCreated hands the surface over.
        if (hasSurface)
        {
            setPreviewDisplay(surfaceView.getHolder());
        }
        camera.startPreview();
    }

    /**
     * Of the camera's preview sizes, the one whose shape is closest to the screen's, the largest
     * among equally close ones. Without a recorded screen size the camera's current size stays.
     */
    private static Camera.Size choosePreviewSize(Camera.Parameters parameters)
    {
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || ZXingLibrary.screenWidth == 0 || ZXingLibrary.screenHeight == 0)
        {
            return best;
        }
        float screenRatio = ratio(ZXingLibrary.screenWidth, ZXingLibrary.screenHeight);
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes)
        {
            float diff = Math.abs(ratio(size.width, size.height) - screenRatio);
            if (diff < bestDiff - 0.01f || (diff <= bestDiff + 0.01f && size.width * size.height > best.width * best.height))
            {
                best = size;
                bestDiff = Math.min(diff, bestDiff);
            }
        }
        return best;
    }

    /**
     * Long side over short side.
     */
    private static float ratio(int width, int height)
    {
        return (float) Math.max(width, height) / Math.min(width, height);
    }

    private void closeCamera()
    {
        if (camera != null)
        {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void setPreviewDisplay(SurfaceHolder holder)
    {
        try
        {
            camera.setPreviewDisplay(holder);
        }
        catch (IOException e)
        {
            // The preview is not shown, but frames still arrive for decoding.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        hasSurface = true;
        if (camera != null)
        {
            setPreviewDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        hasSurface = false;
    }

    /**
     * Decodes one NV21 frame: its first previewWidth x previewHeight bytes are the luminance.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight, 0, 0,
                previewWidth, previewHeight, false);
        Result result;
        try
        {
            // Decoding runs here on the main thread, reads only QR codes and searches the whole
            // frame; the library decodes on its own thread, looks only inside the framing area and
            // also reads other formats.
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        }
        catch (ReaderException e)
        {
            // No code in this frame; the next frame is tried.
            return;
        }
        finally
        {
            reader.reset();
        }
        camera.setPreviewCallback(null);
        if (analyzeCallback != null)
        {
            analyzeCallback.onAnalyzeSuccess(frameBitmap(source), result.getText());
        }
    }

    private static Bitmap frameBitmap(PlanarYUVLuminanceSource source)
    {
        int width = source.getThumbnailWidth();
        int height = source.getThumbnailHeight();
        return Bitmap.createBitmap(source.renderThumbnail(), 0, width, width, height, Bitmap.Config.ARGB_8888);
    }
}
