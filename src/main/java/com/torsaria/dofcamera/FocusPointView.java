/*
 * Draws three draggable red circles over the camera preview and reports which one was moved. Until
 * layoutRects runs, the rectangle array is null, so drawing does nothing and touches go to the
 * default handling. A drag that starts inside a circle's square moves that square with the finger.
 * On release or cancel, the listener receives the square's index, and callers use it to read the
 * moved rectangle through getFocusRects.
 */
package com.torsaria.dofcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

/** 
 * Overlay view showing the focus points, which can be
 * dragged to move the focus areas.
 * 
 */
public class FocusPointView extends SurfaceView 
{
	private Paint paint = null;
	final Handler handler = new Handler();
	private int activePoint = -1;
	private PointF touchPoint = null;
	private RectF[] focusRects = null;
	private ModeChangeListener listener = null;
	
	@Override
	public void onDraw(Canvas c)
	{
		super.onDraw(c);
		if(focusRects == null)
			return;
		for(int i = 0; i < focusRects.length; ++i)
		{
			// Each circle is inscribed in its square, so the radius is half the width.
			c.drawCircle(focusRects[i].centerX(), focusRects[i].centerY(), focusRects[i].width() / 2f, paint);
		}
	}
	@Override
	protected void onSizeChanged(int w, int h, int wp, int hp)
	{
		super.onSizeChanged(w, h, wp, hp);
	}
	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
		if(focusRects == null)
			return super.onTouchEvent(evt);
		switch(evt.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			for(int i = 0; i < focusRects.length; ++i)
			{
				// Where squares overlap, the lowest index wins, because the first hit returns.
				if(focusRects[i].contains(evt.getX(), evt.getY()))
				{
					activePoint = i;
					return true;
				}
			}
			touchPoint.set(evt.getX(), evt.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if(activePoint > -1)
			{
				float width = focusRects[activePoint].width() / 2f;
				// offsetTo keeps the size and centers the square on the finger; half the width
				// serves for both axes because the rectangles are square.
				focusRects[activePoint].offsetTo(evt.getX() - width, evt.getY() - width);
				invalidate();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if(activePoint > -1)
			{
				float width = focusRects[activePoint].width() / 2f;
				focusRects[activePoint].offsetTo(evt.getX() - width, evt.getY() - width);
				if(listener != null)
					listener.onModeChanged(activePoint);
				activePoint = -1;
				invalidate();
				return true;
			}
			break;
		}
		return super.onTouchEvent(evt);
	}
	
	private void initPaint()
	{
		// SurfaceView skips onDraw by default, and without this call the circles would never
		// appear.
		setWillNotDraw(false);
		touchPoint = new PointF(-1, -1);
		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2f);
		paint.setAntiAlias(true);
	}
	
	public void layoutRects()
	{
		if(focusRects == null)
		{
			// Built only once, and later calls just redraw, so a size change does not recenter the
			// squares. Example: 480 x 800 gives x 200 and y 265, so squares start at y 265, 355
			// and 445.
			focusRects = new RectF[3];
			int w = getWidth();
			int h = getHeight();
			int r = 80;
			int s = r + 10;
			int x = (w - r) / 2;
			int y = (h - s*3) / 2;
			for(int i = 0; i < focusRects.length; ++i)
			{
				focusRects[i] = new RectF(x, y, x + r, y + r);
				y += s;
			}
		}
		invalidate();
	}
	
	public void setFocusListener(ModeChangeListener listener)
	{
		this.listener = listener;
	}
	
	public RectF[] getFocusRects()
	{
		return focusRects;
	}

	public FocusPointView(Context context, AttributeSet attr, int defStyle)
	{
		super(context, attr, defStyle);
		initPaint();
	}
	
	public FocusPointView(Context context, AttributeSet attr)
	{
		super(context, attr);
		initPaint();	
	}
	
	public FocusPointView(Context context)
	{
		super(context);
		initPaint();
	}
}
