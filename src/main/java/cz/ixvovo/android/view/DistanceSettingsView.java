/*
 * Draws a vertical distance slider from 500 to 10000 m and lets the user drag it. A background
 * image is right-aligned, a handle moves over it and a bubble on the left shows the value.
 * onTouchEvent maps the touch height to distance and redraws. onDraw maps distance back to a
 * height using the same touchMin/touchMax bounds. The listener is told the final value only when
 * the touch ends.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;

public class DistanceSettingsView extends View {
    
    private final Bitmap handle;
    private final Bitmap bubble;
    private final Bitmap bcg;
    private final TextPaint text;
    private final Rect textRect = new Rect();
    
    /**
     * Current value in metres; the default 5000 is drawn until setDistance or a touch changes it.
     */
    private int distance = 5000;
    /**
     * Area of the background image as last drawn; onTouchEvent uses its left and right edges to
     * decide whether a touch grabs the handle.
     */
    private RectF rect;
    private boolean hasHandle;
    private float mScaleBitmap;
    private float posX, posY;
    private String distanceTxt;
    /**
     * touchMax is the y for 10000 m, near the top; touchMin is the y for 500 m, near the bottom.
     */
    private float touchMax, touchMin;
    private OnDistanceChangeListener mListener;
    

    public interface OnDistanceChangeListener {
        public void onDistanceChange(int distance);
    }
    
    public DistanceSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.DistanceSettingsView, 0, 0);        
        // Reads the float at index 1 of the styleable array, defaulting to 1, and it scales only
        // the background's height.
        mScaleBitmap = a.getFloat(1, 1f);
        a.recycle();
        
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.distance_settings_bcg);
        bcg    = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), (int)(bitmap.getHeight()*mScaleBitmap), false);;
        handle = BitmapFactory.decodeResource(getResources(), R.drawable.distance_settings_handle);
        bubble = BitmapFactory.decodeResource(getResources(), R.drawable.distance_settings_bubble);
        
        rect = new RectF();
        
        touchMax = KJPda.convertToDp(20);
        touchMin = bcg.getHeight() - KJPda.convertToDp(10);
        
        text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(KJPda.convertToSp(12));
        text.setColor(Color.parseColor("#3F85A0"));
    }
 
    @Override
    protected void onDraw(Canvas canvas) {
        
        float offset = getWidth() - bcg.getWidth();
        
        canvas.drawBitmap(bcg, offset, 0, null);
        
        rect.left = offset;
        rect.right = (offset + bcg.getWidth());
        rect.top = 0;
        rect.bottom = bcg.getHeight(); 
        
        // Centres the handle horizontally over the background; the handle's bottom edge sits at
        // the mapped height.
        posX = offset + bcg.getWidth()/2f - handle.getWidth()/2f - 0.7f;
        posY = distanceToHeight(distance) - handle.getHeight();        
        canvas.drawBitmap(handle, posX, posY, null);
        
        // Aligns the bubble's vertical centre with the handle's centre and draws it at the view's
        // left edge, with the text centred inside using its measured bounds.
        posY = posY + handle.getHeight()/2 - bubble.getHeight()/2;
        canvas.drawBitmap(bubble, 0, posY, null);
        distanceTxt = distance + " m";
        text.getTextBounds(distanceTxt, 0, distanceTxt.length(), textRect);
        canvas.drawText(distanceTxt, bubble.getWidth()/2f - textRect.width()/2f, posY + bubble.getHeight()/2f + textRect.height()/2f, text);
    }
    
    /**
     * Only stores the value; it is shown at the next redraw and the listener is not called.
     */
    public void setDistance(int distance) {
        this.distance = distance;
    }    
    
    public void setOnDistanceChangeListener(OnDistanceChangeListener il) {
        mListener = il;
    }
    
    /**
     * Linear map in which 500 gives touchMin and 10000 gives touchMax. With touchMin 200 and
     * touchMax 20, 5000 gives 200 - 180*(4500/9500) ≈ 114.7.
     */
    private float distanceToHeight(int distance) {
        return  touchMin + (-(touchMin-touchMax)*((distance-500)/9500f));        
    }
    
    /**
     * Inverse of distanceToHeight, clamped to 500..10000. With the same bounds, height 114.7 gives
     * temp ≈ 0.474 and 500 + 0.474*9500 ≈ 5000.
     */
    private int heightToDistance(float height) {
        float temp = Math.abs((height-touchMin)/(touchMin-touchMax));
        if (height<=touchMax) return 10000;
        if (height>=touchMin) return 500;
        return (int)(500 + temp*9500);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs: the width leaves room for the bubble, a 15 dp gap and the
        // background, and the height is the scaled background's.
        setMeasuredDimension(
                bcg.getWidth() + KJPda.convertToDp(15) + bubble.getWidth(),
                bcg.getHeight());
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            // Only x is tested. Before the first onDraw the rect is all zeros, so almost no touch
            // grabs the handle, and y beyond the track is clamped by heightToDistance.
            hasHandle = event.getX()>=rect.left && event.getX()<=rect.right;
            if (hasHandle) {
                distance = heightToDistance(event.getY());
                invalidate();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            // Reports the current distance on release or cancel even when the touch never grabbed
            // the handle.
            if (mListener!=null) mListener.onDistanceChange(distance);
            hasHandle = false;
            break;
        }        
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }
}
