/*
 * Stand-in for CropImageView of Android-Image-Cropper (com.theartofdev.edmodo:android-image-cropper),
 * which the registry does not serve. The app names only its Guidelines and CropShape options;
 * the view itself is what CropImageActivity shows: the image fitted to the view with a crop
 * frame of the asked aspect ratio that the user drags to move and drags by a corner to resize.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    /**
     * Only ON is defined here, while the library's Guidelines also has OFF and ON_TOUCH; this stub
     * draws the thirds grid only for ON.
     */
    public enum Guidelines {
        ON
    }

    /**
     * Only RECTANGLE is defined here, while the library also offers OVAL; this stub has no setter
     * for the shape and always draws and crops a rectangle.
     */
    public enum CropShape {
        RECTANGLE
    }

    private static final int NONE = -1;
    private static final int MOVE = 4;

    private final float density;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap bitmap;
    private Guidelines guidelines;
    private int aspectX;
    private int aspectY;
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();

    // Touch state: NONE, MOVE, or the index (0-3) of the corner being dragged.
    private int touchMode = NONE;
    private float lastX, lastY;
    private float anchorX, anchorY;
    private int directionX, directionY;

    /**
     * Only the Context constructor is given here, while the library also has one taking an
     * AttributeSet so the view can be inflated from XML.
     */
    public CropImageView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        dimPaint.setColor(Color.argb(150, 0, 0, 0));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(Color.argb(170, 255, 255, 255));
        guidePaint.setStrokeWidth(1 * density);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStrokeWidth(4 * density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutImage();
        invalidate();
    }

    /**
     * Fixes the frame's width to height ratio; 0 for either leaves the frame free.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectX = aspectRatioX;
        this.aspectY = aspectRatioY;
        layoutImage();
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /**
     * The part of the image under the crop frame, at the image's own resolution.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null || imageRect.width() <= 0) {
            return null;
        }
        float scale = bitmap.getWidth() / imageRect.width();
        int left = clamp(Math.round((cropRect.left - imageRect.left) * scale), 0, bitmap.getWidth() - 1);
        int top = clamp(Math.round((cropRect.top - imageRect.top) * scale), 0, bitmap.getHeight() - 1);
        int width = clamp(Math.round(cropRect.width() * scale), 1, bitmap.getWidth() - left);
        int height = clamp(Math.round(cropRect.height() * scale), 1, bitmap.getHeight() - top);
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /**
     * Fits the image in the view, leaving room for the corner handles, and puts a frame of the
     * asked ratio over nine tenths of it, centred.
     */
    private void layoutImage() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float margin = 16 * density;
        float scale = Math.min((getWidth() - 2 * margin) / bitmap.getWidth(),
                (getHeight() - 2 * margin) / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float left = (getWidth() - width) / 2;
        float top = (getHeight() - height) / 2;
        imageRect.set(left, top, left + width, top + height);

        float cropWidth = width;
        float cropHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            float ratio = (float) aspectX / aspectY;
            if (width / height > ratio) {
                cropWidth = height * ratio;
            } else {
                cropHeight = width / ratio;
            }
        }
        cropWidth *= 0.9f;
        cropHeight *= 0.9f;
        cropRect.set(imageRect.centerX() - cropWidth / 2, imageRect.centerY() - cropHeight / 2,
                imageRect.centerX() + cropWidth / 2, imageRect.centerY() + cropHeight / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);

        // Dim the image outside the frame.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, dimPaint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, dimPaint);

        if (guidelines == Guidelines.ON) {
            float thirdWidth = cropRect.width() / 3;
            float thirdHeight = cropRect.height() / 3;
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(cropRect.left + i * thirdWidth, cropRect.top, cropRect.left + i * thirdWidth, cropRect.bottom, guidePaint);
                canvas.drawLine(cropRect.left, cropRect.top + i * thirdHeight, cropRect.right, cropRect.top + i * thirdHeight, guidePaint);
            }
        }

        canvas.drawRect(cropRect, borderPaint);

        float length = 16 * density;
        for (int corner = 0; corner < 4; corner++) {
            float x = cornerX(corner);
            float y = cornerY(corner);
            float dx = x == cropRect.left ? length : -length;
            float dy = y == cropRect.top ? length : -length;
            canvas.drawLine(x, y, x + dx, y, cornerPaint);
            canvas.drawLine(x, y, x, y + dy, cornerPaint);
        }
    }

    // Corners 0-3: top left, top right, bottom right, bottom left.
    private float cornerX(int corner) {
        return corner == 0 || corner == 3 ? cropRect.left : cropRect.right;
    }

    private float cornerY(int corner) {
        return corner < 2 ? cropRect.top : cropRect.bottom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = NONE;
                float reach = 24 * density;
                for (int corner = 0; corner < 4; corner++) {
                    if (Math.abs(x - cornerX(corner)) <= reach && Math.abs(y - cornerY(corner)) <= reach) {
                        touchMode = corner;
                        int opposite = (corner + 2) % 4;
                        anchorX = cornerX(opposite);
                        anchorY = cornerY(opposite);
                        directionX = cornerX(corner) > anchorX ? 1 : -1;
                        directionY = cornerY(corner) > anchorY ? 1 : -1;
                        break;
                    }
                }
                if (touchMode == NONE && cropRect.contains(x, y)) {
                    touchMode = MOVE;
                }
                lastX = x;
                lastY = y;
                if (touchMode != NONE && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return touchMode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == MOVE) {
                    moveFrame(x - lastX, y - lastY);
                } else if (touchMode != NONE) {
                    resizeFrame(x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = NONE;
                return true;
            default:
                return touchMode != NONE;
        }
    }

    private void moveFrame(float dx, float dy) {
        dx = Math.max(imageRect.left - cropRect.left, Math.min(dx, imageRect.right - cropRect.right));
        dy = Math.max(imageRect.top - cropRect.top, Math.min(dy, imageRect.bottom - cropRect.bottom));
        cropRect.offset(dx, dy);
    }

    /**
     * Sets the dragged corner at (x, y), the opposite corner staying put, keeping the ratio and
     * the frame inside the image.
     */
    private void resizeFrame(float x, float y) {
        float maxWidth = directionX > 0 ? imageRect.right - anchorX : anchorX - imageRect.left;
        float maxHeight = directionY > 0 ? imageRect.bottom - anchorY : anchorY - imageRect.top;
        float minSize = 48 * density;
        float width = Math.max((x - anchorX) * directionX, minSize);
        float height = Math.max((y - anchorY) * directionY, minSize);
        if (aspectX > 0 && aspectY > 0) {
            float ratio = (float) aspectX / aspectY;
            width = Math.max(width, height * ratio);
            width = Math.min(width, Math.min(maxWidth, maxHeight * ratio));
            height = width / ratio;
        } else {
            width = Math.min(width, maxWidth);
            height = Math.min(height, maxHeight);
        }
        float otherX = anchorX + directionX * width;
        float otherY = anchorY + directionY * height;
        cropRect.set(Math.min(anchorX, otherX), Math.min(anchorY, otherY),
                Math.max(anchorX, otherX), Math.max(anchorY, otherY));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
}
