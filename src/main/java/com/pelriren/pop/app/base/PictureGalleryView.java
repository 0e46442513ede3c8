/*
 * Draws a single bitmap inside a view, clipped to a chosen shape and placed according to a fill
 * mode. The setters only store state (shape, fill, corner radius, bitmap). onDraw reads that state
 * on every pass, builds a clip path, computes source and destination rectangles, and draws. The
 * path and rectangles are reusable fields, so drawing allocates nothing. imageId and
 * defaultResource are stored, but onDraw never reads them.
 */
package com.pelriren.pop.app.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PictureGalleryView extends View {
    
	int defaultResource = 0;
	/**
	 * Corner radius in pixels, used only by the round and top_round shapes.
	 */
	float roundRadius = 10.0f;
    String imageId;    
    Bitmap bitmap = null;
    ShapeType shapeType = ShapeType.rectangle;
    FillType fillType = FillType.cover;
    Path path = new Path();
    Rect rectSrc = new Rect();
    Rect rectDst = new Rect();
    RectF rectClip = new RectF();
    Paint paint = new Paint();
    
    public enum ShapeType {
		rectangle,
		oval,
		round,
		top_round
	};
	
	public enum FillType {
		stretch,
		cover,
		contain,
		contain_orientation
	};

    public PictureGalleryView(Context context) {
        super(context);
        // Both constructors switch this view to a software layer, which then renders the path
        // clipping done in onDraw.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public PictureGalleryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    
    /**
     * postInvalidate can be called from any thread. The shape, fill and radius setters below do
     * not invalidate at all, so their changes appear only on the next redraw.
     */
    public void setImageId(String imageId) {
    	this.imageId = imageId;
        this.postInvalidate();
    }
    
    public void setDefaultResource(int resource) {
    	this.defaultResource = resource;
    }
    
    public void setShapeType(ShapeType type) {
    	this.shapeType = type;
    }
    
    public void setFillType(FillType type) {
    	this.fillType = type;
    }
    
    public void setRoundRadius(float radius) {
    	this.roundRadius = radius;
    }
    

    /**
     * The view owns its bitmap. The previous one is recycled, unless it is set again, so callers
     * must not keep using it after replacing it.
     */
    public void setImageBitmap(Bitmap bmp) {
        if (bitmap!=null && bitmap!=bmp)
        	bitmap.recycle();

    	bitmap = bmp;
        // invalidate, unlike postInvalidate, must run on the UI thread.
        invalidate();
    }    
    
    public Bitmap getImageBitmap () {
    	return this.bitmap;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
    	int width = this.getWidth();
    	int height = this.getHeight();
    	// Nothing is drawn while the view has no size or no bitmap is set.
    	if (width<=0 || height<=0)
    		return;

		if (bitmap==null)
    		return;

        Bitmap b = bitmap;
        
        if (shapeType==ShapeType.oval) {
        	rectClip.left = 0.0f;
        	rectClip.top = 0.0f;
        	rectClip.right = width;
        	rectClip.bottom = height;
        	
        	path.reset();
        	path.addOval(rectClip, Path.Direction.CW);
        	canvas.clipPath(path);
        } else if (shapeType==ShapeType.round) {
        	rectClip.left = 0.0f;
        	rectClip.top = 0.0f;
        	rectClip.right = width;
        	rectClip.bottom = height;
        	
        	path.reset();
        	path.addRoundRect(rectClip, roundRadius, roundRadius, Path.Direction.CW);
        	canvas.clipPath(path);
        } else if (shapeType==ShapeType.top_round) {
        	rectClip.left = 0.0f;
        	rectClip.top = 0.0f;
        	rectClip.right = width;
        	rectClip.bottom = height;
        	
        	path.reset();
        	path.addRoundRect(rectClip, roundRadius, roundRadius, Path.Direction.CW);
        	
        	// Adding a plain rectangle over the lower half squares off the bottom corners, so only
        	// the top corners stay rounded. height/2 is integer division.
        	rectClip.left = 0.0f;
        	rectClip.top = height/2;
        	path.addRect(rectClip, Path.Direction.CW);
        	canvas.clipPath(path);
        }
        
        int bmwidth = 0;
        int bmheight = 0;
        if (b!=null) {
        	bmwidth = b.getWidth();
        	bmheight = b.getHeight();
        }
        
        // A bitmap with no pixels is replaced by a solid black rectangle over the whole view.
        if (bmwidth>0 && bmheight>0) {
        	// Cover crops the centre of the bitmap to the view's aspect ratio and scales it to
        	// fill. For a 400x200 bitmap in a 100x100 view, ratioWidth is 4 and ratioHeight is 2.
        	// Width wins, so resultWidth = 100*2 = 200 and the source is x 100..300, y 0..200,
        	// scaled to 100x100.
        	if (fillType==FillType.cover) {

        		float ratioWidth = (float) bmwidth / (float)width;
        		float ratioHeight = (float) bmheight / (float)height;
        		
        		int resultWidth = bmwidth;
        		int resultHeight = bmheight;
        		if (ratioWidth>ratioHeight)
        		{
        			resultWidth = (int) (width * ratioHeight);
        		}
        		else
        		{
        			resultHeight = (int) (height * ratioWidth);
        		}
        		
        		rectSrc.left = (bmwidth - resultWidth) / 2;
        		rectSrc.top = (bmheight - resultHeight) / 2;
        		rectSrc.right = rectSrc.left + resultWidth;
        		rectSrc.bottom = rectSrc.top + resultHeight;

        		rectDst.left = 0;
        		rectDst.top = 0;
        		rectDst.right = width;
        		rectDst.bottom = height;        		
        	} else if (fillType==FillType.contain) {
        		float ratioWidth = (float) width /  (float)bmwidth;
        		float ratioHeight = (float) height / (float)bmheight;
        		
        		int resultWidth = width;
        		int resultHeight = height;
        		if (ratioWidth>ratioHeight)
        		{
        			resultWidth = (int) (bmwidth * ratioHeight);
        		}
        		else
        		{
        			resultHeight = (int) (bmheight * ratioWidth);
        		}
        		
        		rectSrc.left = 0;
        		rectSrc.top = 0;
        		rectSrc.right = bmwidth;
        		rectSrc.bottom = bmheight;

        		rectDst.left = (width-resultWidth)/2;
        		rectDst.top = (height-resultHeight)/2;
        		rectDst.right = rectDst.left + resultWidth;
        		rectDst.bottom = rectDst.top + resultHeight;
        		
        	} else if (fillType==FillType.contain_orientation) {
        		// Landscape bitmaps are fitted into a height-by-width box, as in contain, and then
        		// drawn turned 90 degrees clockwise. Portrait and square bitmaps use plain
        		// contain. For a 100x200 view and a 400x200 bitmap, both ratios are 0.5, so
        		// resultHeight = 100 and the destination 200x100 fills the view once rotated.
        		if (bmwidth > bmheight)
        		{
        			// Landscape bitmap: fit into the rotated view area and draw it turned by 90 degrees
        			float ratioWidth = (float) height /  (float)bmwidth;
            		float ratioHeight = (float) width / (float)bmheight;
            		
            		int resultWidth = height;
            		int resultHeight = width;
            		if (ratioWidth>ratioHeight)
            		{
            			resultWidth = (int) (bmwidth * ratioHeight);
            		}
            		else
            		{
            			resultHeight = (int) (bmheight * ratioWidth);
            		}
            		
            		rectSrc.left = 0;
            		rectSrc.top = 0;
            		rectSrc.right = bmwidth;
            		rectSrc.bottom = bmheight;
            		
            		rectDst.left = (height-resultWidth)/2;
            		rectDst.top = (width-resultHeight)/2;
            		rectDst.right = rectDst.left + resultWidth;
            		rectDst.bottom = rectDst.top + resultHeight;
            		// Moving to the view centre, rotating, and then moving back by half of the
            		// swapped size aligns the rotated box's origin with the view. Without the
            		// final translate, the drawing would be offset off-screen.
            		canvas.translate(width/2, height/2);
            		canvas.rotate(90);
            		canvas.translate(- height/2, - width/2);
        		} else {
        			float ratioWidth = (float) width /  (float)bmwidth;
            		float ratioHeight = (float) height / (float)bmheight;
            		
            		int resultWidth = width;
            		int resultHeight = height;
            		if (ratioWidth>ratioHeight)
            		{
            			resultWidth = (int) (bmwidth * ratioHeight);
            		}
            		else
            		{
            			resultHeight = (int) (bmheight * ratioWidth);
            		}
            		
            		rectSrc.left = 0;
            		rectSrc.top = 0;
            		rectSrc.right = bmwidth;
            		rectSrc.bottom = bmheight;
            		
            		rectDst.left = (width-resultWidth)/2;
            		rectDst.top =  (height-resultHeight)/2;
            		rectDst.right = rectDst.left + resultWidth;
            		rectDst.bottom = rectDst.top + resultHeight;
        		}
        		
        	} else {
        		// Stretch, the remaining mode, maps the whole bitmap onto the whole view and
        		// ignores the aspect ratio.
        		rectSrc.left = 0;
        		rectSrc.top = 0;
        		rectSrc.right = bmwidth;
        		rectSrc.bottom = bmheight;

        		rectDst.left = 0;
        		rectDst.top = 0;
        		rectDst.right = width;
        		rectDst.bottom = height;        		
        	}

            canvas.drawBitmap(b, rectSrc, rectDst, paint);        
        } else {

    		paint.setColor(Color.BLACK);
    		paint.setStyle(Style.FILL);
    		
    		rectDst.left = 0;
    		rectDst.top = 0;
    		rectDst.right = width;
    		rectDst.bottom = height;
    		canvas.drawRect(rectDst, paint);

        }
    }
}
