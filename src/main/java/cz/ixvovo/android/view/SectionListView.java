/*
 * Draws a translucent index strip of section labels along the right edge of a pull-to-refresh
 * list, and jumps the list to a section when the strip is touched. onDraw splits the strip into
 * equal slots and records its left edge and slot height. onTouchEvent uses those values to turn a
 * touch's y position into a section index, and gets the list position from the SectionIndexer
 * wrapped in the list's HeaderViewListAdapter.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.SectionIndexer;

import eu.erikw.PullToRefreshListView;

public class SectionListView extends PullToRefreshListView
{
    private Paint white = new Paint();
    private Paint dkgray = new Paint();
    private Object[] sections;
    /**
     * sx and indexSize are set in onDraw and read by onTouchEvent; both stay 0 until the first
     * draw that has sections.
     */
    private int indexSize;
    /**
     * Strip width in pixels, 20 dp times the density: 40 px at density 2.0, with 20 px labels.
     */
    private float scaledWidth;
    private static final int indWidth = 20;
    private float sx;

    public SectionListView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);        
        
        scaledWidth = getSizeInPixel(context) * indWidth;
        
        white.setColor(Color.WHITE);
        white.setAlpha(100);        
        dkgray.setColor(Color.DKGRAY);
        dkgray.setTextSize(scaledWidth/2);
    }
    
    /**
     * Returns the density factor rather than a size; the constructor multiplies it by indWidth.
     */
    private static float getSizeInPixel(Context context)
    {        
        Resources r = context.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        return dm.density;
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        if(sections == null || sections.length == 0) return;
        
        sx = getWidth()-getPaddingRight()-scaledWidth;
        
        canvas.drawRect(sx, getPaddingTop(), sx + scaledWidth, getHeight()-getPaddingBottom(), white);
        
        // Integer division: 500 px of usable height and 26 sections give 19 px slots, leaving 6 px
        // unused at the bottom.
        indexSize = (getHeight() - getPaddingTop() - getPaddingBottom())/sections.length; 
        
        for(int i = 0; i < sections.length; )
        {
            // Each section must be a String, or this cast throws ClassCastException.
            String s = (String) sections[i];
            
            // ++i advances the loop and also puts each label's baseline at the bottom of its slot.
            canvas.drawText(s, sx+dkgray.getTextSize()/2, getPaddingTop() + indexSize * ++i, dkgray);
        }
    }
    
    public void setSections(Object[] sections)
    {
        this.sections = sections;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent me)
    {
        float x = me.getX();        
         
        switch(me.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            // Touches left of the strip, or before any slot height exists, go straight to normal
            // list handling.
            if(x < sx || indexSize == 0) return super.onTouchEvent(me);
            
            // For example, y = 100 px below the top padding with 19 px slots gives section 5.
            int i = (int) Math.floor((me.getY()-getPaddingTop())/indexSize);
            
            // The adapter must be a HeaderViewListAdapter wrapping a SectionIndexer; otherwise
            // these casts throw ClassCastException.
            int p = ((SectionIndexer) ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter()).getPositionForSection(i);
            
            setSelection(p);
            break;
        case MotionEvent.ACTION_MOVE:
            if(x < sx || indexSize == 0) return super.onTouchEvent(me);
            
            i = (int) Math.floor((me.getY()-getPaddingTop())/indexSize);
            
            p = ((SectionIndexer) ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter()).getPositionForSection(i);
            
            setSelection(p);
            break;
        case MotionEvent.ACTION_UP:
            break;
        }
        
        // Strip touches are also passed on to the list.
        return super.onTouchEvent(me);
    }
    
}
