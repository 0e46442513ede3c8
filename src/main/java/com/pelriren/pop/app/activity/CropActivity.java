/*
 * Lets the user move a square box over a loaded image and saves the boxed region as a new image
 * file. onCreate loads the bitmap named by the CROP_INPUT_FILENAME extra. A layout listener then
 * fits the bitmap into the content area, shows it as the CropView background and places the first
 * box. onTouch drags the box with one finger, keeping crop_rect in CropView pixels, and
 * CropView.onDraw paints it. Tapping txtCrop turns the box into bitmap pixels through
 * m_scaleFactor, crops and saves that region, and leaves the saved name in Global.CropFileName
 * before finishing.
 */
package com.pelriren.pop.app.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelriren.pop.app.R;
import com.pelriren.pop.app.base.Global;
import com.pelriren.pop.app.base.ImageUtils;

public class CropActivity extends Activity implements View.OnTouchListener, View.OnClickListener {
    public final String LOGTAG = "CropScreen";

    class CropView extends View {
        public static final int CLIPCOLOR = 0x10000EEE;

        public CropView(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Sorts the corners and clips the box to the view, so a box dragged partly off the
            // view is drawn only where it is visible.
            Rect tmpRect = new Rect();
            tmpRect.left = Math.min(crop_rect.left, crop_rect.right);
            tmpRect.right = Math.max(crop_rect.left, crop_rect.right);
            tmpRect.top = Math.min(crop_rect.top, crop_rect.bottom);
            tmpRect.bottom = Math.max(crop_rect.top, crop_rect.bottom);
            tmpRect.intersect(0, 0, m_vCropView.getWidth(), m_vCropView.getHeight());

            Paint clipPaint = new Paint();
            clipPaint.setStyle(Paint.Style.STROKE);
            clipPaint.setStrokeWidth(4);
            clipPaint.setColor(Color.rgb(0xcc, 0x66, 0x33));

            canvas.drawRect(tmpRect, clipPaint);

            // The same rect is then filled gray at alpha 127 of 255, shading the area that will be
            // kept.
            clipPaint.setStyle(Paint.Style.FILL);
            clipPaint.setStrokeWidth(0);
            clipPaint.setColor(Color.GRAY);
            clipPaint.setAlpha(127);

            canvas.drawRect(tmpRect, clipPaint);
        }
    }

    enum TOUCHSTATE {
        NONE,
        DRAG,
        MULTISETTING;
    }

    public static final String CROPFILENAME = "cropped";
    public static final String CROP_INPUT_FILENAME = "CROP_INPUT_FILENAME";
    /**
     * View pixels per bitmap pixel, set by the layout listener; 0.8 means a 1000-pixel-wide image
     * is shown 800 pixels wide.
     */
    public float m_scaleFactor;
    public TextView m_txtCrop;
    public LinearLayout m_lCropContent;
    public CropView m_vCropView;
    public Bitmap m_bitmapOrg;
    public BitmapDrawable m_bitmapDrawable;
    public String m_bitmapOrgName;
    /**
     * Left/right and top/bottom padding that centres the fitted image in the content layout.
     */
    public int paddinglr, paddingtb;
    /**
     * The crop box in CropView coordinates, moved as a whole by dragging.
     */
    public Rect crop_rect = null;
    public int crop_lefttop_id = -1;
    public int crop_rightbottom_id = -1;
    /**
     * Copy of crop_rect taken when a drag starts; every move offsets this copy, not the current
     * box.
     */
    public Rect m_DragRect = null;
    public Point m_DragStart = null;
    /**
     * Pointer id of the finger that started the drag, so other fingers cannot move the box.
     */
    public int m_DragStartId = 0;
    public Point m_DragEnd = null;
    TOUCHSTATE m_touchState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropedit);

        m_txtCrop = (TextView) this.findViewById(R.id.txtCrop);
        m_lCropContent = (LinearLayout) this.findViewById(R.id.layoutCropContent);
        m_txtCrop.setOnClickListener(this);

        m_vCropView = new CropView(this);
        m_vCropView.setOnTouchListener(this);

        // Index -1 adds the view after the layout's existing children.
        m_lCropContent.addView(m_vCropView, -1);

        m_bitmapOrgName = getIntent().getStringExtra(CROP_INPUT_FILENAME);
        // A null bitmap ends the activity at once, leaving crop_rect null and registering no
        // layout listener.
        m_bitmapOrg = ImageUtils.loadImageFromFile(this, m_bitmapOrgName, true, Global.IsPhotoFromCamera);

        if (m_bitmapOrg == null) {
            finish();
            return;
        }
        else {
            // View sizes are still zero in onCreate, so fitting waits for layout. The listener is
            // never removed, so every layout pass fits the image again and re-centres the box.
            ViewTreeObserver vto = m_lCropContent.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                 @Override
                 public void onGlobalLayout() {
                     int imgW = m_bitmapOrg.getWidth();
                     int imgH = m_bitmapOrg.getHeight();
                     int layW = m_lCropContent.getWidth();
                     int layH = m_lCropContent.getHeight();
                     int newW = layW;
                     int newH = layH;

                     {
                         // Fits the image inside the layout and keeps its aspect. A 1000x500 image
                         // (aspect 2.0) in 800x800 fails the first test (800 > 1600) and passes
                         // the second (800 > 400), giving 800x400. If neither test holds, the full
                         // layout size is kept.
                         float orgAspect = (float)imgW / imgH;

                         if (layW > layH * orgAspect) {
                             newW = (int)(layH * orgAspect);
                             newH = layH;
                         }
                         else if (layH > layW / orgAspect) {
                             newW = layW;
                             newH = (int)(layW / orgAspect);
                         }
                     }

                     // The spare space is split evenly: 800x400 inside 800x800 gives padding 0 and
                     // 200, and a scale of 800/1000 = 0.8.
                     paddinglr = (layW - newW) / 2;
                     paddingtb = (layH - newH) / 2;
                     m_scaleFactor = (float)newW / imgW;

                     m_bitmapDrawable = new BitmapDrawable(getResources(), m_bitmapOrg);

                     m_lCropContent.setPadding(paddinglr, paddingtb, paddinglr, paddingtb);
                     m_vCropView.setBackgroundDrawable(m_bitmapDrawable);

                     // Initialize the crop rect
                     {
                         int width = m_vCropView.getWidth();
                         int height = m_vCropView.getHeight();
                         // The box is a centred square, 80% of the view's smaller side: an 800x400
                         // view gives 320 and the rect (240, 40, 560, 360).
                         int crop_size = width * 8 / 10; // 80% of width

                         if (width > height)
                             crop_size = height * 8 / 10;    // 80% of height

                         crop_rect = new Rect((width - crop_size) / 2, // left
                                              (height - crop_size) / 2, // top
                                              (width + crop_size) / 2, // right
                                              (height + crop_size) / 2); // bottom
                     }
                 }
            });

            // crop_rect starts empty, so no touch lands inside it and nothing is drawn until the
            // layout listener sets the real box.
            crop_rect = new Rect();
            m_DragStart = new Point();
            m_DragEnd = new Point();
            m_DragStartId = -1;
            m_touchState = TOUCHSTATE.NONE;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only from NONE, with one finger inside the current box; the box is
                // copied so that later moves are measured from this start.
                if (event.getPointerCount() == 1) {
                    if (m_touchState == TOUCHSTATE.NONE && crop_rect != null) {
                        if (crop_rect.contains((int)event.getX(0), (int)event.getY(0))) {
                            m_touchState = TOUCHSTATE.DRAG;
                            m_DragStart.x = (int)event.getX(0);
                            m_DragStart.y = (int)event.getY(0);
                            m_DragStartId = event.getPointerId(0);
                            m_DragRect = new Rect(crop_rect);
                        }
                    }
                }
                break;

            // Lifting the tracked pointer commits the final offset; lifting the last finger
            // returns to NONE.
            case MotionEvent.ACTION_UP:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    if (m_touchState == TOUCHSTATE.DRAG && event.getPointerId(i) == m_DragStartId) {
                        m_DragEnd.x = (int)event.getX(i);
                        m_DragEnd.y = (int)event.getY(i);
                        m_touchState = TOUCHSTATE.NONE;
                        crop_rect = new Rect(m_DragRect);
                        crop_rect.offset(m_DragEnd.x - m_DragStart.x, m_DragEnd.y - m_DragStart.y);
                        m_DragRect = null;
                    }
                }
                m_touchState = TOUCHSTATE.NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                // A second finger switches to MULTISETTING and records both pointer ids. The DRAG
                // branch below then no longer matches, so the box stays where the last move left
                // it.
                if (event.getPointerCount() > 1)
                {
                    m_touchState = TOUCHSTATE.MULTISETTING;
                    crop_lefttop_id = event.getPointerId(0);
                    crop_rightbottom_id = event.getPointerId(1);
                }

                for (int i = 0; i < event.getPointerCount(); i++) {
                    if (m_touchState == TOUCHSTATE.DRAG && event.getPointerId(i) == m_DragStartId) {
                        m_DragEnd.x = (int)event.getX(i);
                        m_DragEnd.y = (int)event.getY(i);
                        // Rebuilt from the start copy plus the total movement, so the result
                        // depends only on the start point and the current point: start (300,100)
                        // and now (350,80) move (240,40,560,360) to (290,20,610,340).
                        crop_rect = new Rect(m_DragRect);
                        crop_rect.offset(m_DragEnd.x - m_DragStart.x, m_DragEnd.y - m_DragStart.y);
                    }
                }
                break;

            default:
                break;
        }

        // Redraws after every event, even one that changes nothing.
        view.invalidate();
        // Returning true claims the gesture, so MOVE and UP events keep coming to this view.
        return true;
    }

    private void adjustCropRect() {
        if (crop_rect.left > crop_rect.right) {
            int tmp = crop_rect.left;
            crop_rect.left = crop_rect.right;
            crop_rect.right = tmp;
        }

        if (crop_rect.top > crop_rect.bottom) {
            int tmp = crop_rect.top;
            crop_rect.top = crop_rect.bottom;
            crop_rect.bottom = tmp;
        }

        int width = crop_rect.right - crop_rect.left;
        int height = crop_rect.bottom - crop_rect.top;

        if (width >= height)
            crop_rect.right = crop_rect.left + height;
        else
            crop_rect.bottom = crop_rect.top + width;
    }

    @Override
    public void onClick(View v) {
        if (v == m_txtCrop) {
            if (crop_rect == null)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CropActivity.this, getString(R.string.cropedit_toast_nopixel), Toast.LENGTH_SHORT).show();
                    }
                });
            else {
                Bitmap cropBitmap;
                String cropBitmapName;
                Rect tmpRect = new Rect(crop_rect);
                // A drag can push the box off the view, so it is clipped first; a box wholly off
                // the view leaves nothing.
                if (!tmpRect.intersect(0, 0, m_vCropView.getWidth(), m_vCropView.getHeight()))
                    tmpRect.setEmpty();
                Rect finalCrop = new Rect();

                // Dividing by m_scaleFactor maps view pixels to bitmap pixels: with 0.8,
                // (290,20,610,340) becomes (362,25,762,425).
                finalCrop.left = (int)(Math.min(tmpRect.left, tmpRect.right) / m_scaleFactor);
                finalCrop.right = (int)(Math.max(tmpRect.left, tmpRect.right) / m_scaleFactor);
                finalCrop.top = (int)(Math.min(tmpRect.top, tmpRect.bottom) / m_scaleFactor);
                finalCrop.bottom = (int)(Math.max(tmpRect.top, tmpRect.bottom) / m_scaleFactor);

                // A side shorter than 20 bitmap pixels is refused with a toast; this also catches
                // an empty box that lies wholly off the view.
                if (Math.abs(finalCrop.right - finalCrop.left) < 20 || Math.abs(finalCrop.bottom - finalCrop.top) < 20) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CropActivity.this, getString(R.string.cropedit_toast_imagetoosmall), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else {
                    // Clipped to the bitmap's bounds, since createBitmap needs the region to lie
                    // inside the source bitmap.
                    finalCrop.intersect(0, 0, m_bitmapOrg.getWidth(), m_bitmapOrg.getHeight());
                    cropBitmap = Bitmap.createBitmap(m_bitmapOrg,
                                                    finalCrop.left, finalCrop.top, finalCrop.right - finalCrop.left, finalCrop.bottom - finalCrop.top);
                    cropBitmapName = ImageUtils.saveImageToFile(CROPFILENAME, cropBitmap, true, true);

                    // The saved name is passed on only through Global.CropFileName; no result
                    // intent is set.
                    Global.CropFileName = cropBitmapName;

                    finish();
                }
            }
        }
    }
}
