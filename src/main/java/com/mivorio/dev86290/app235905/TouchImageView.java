package com.mivorio.dev86290.app235905;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that fits the bitmap to the view, then lets the user drag and pinch-zoom it through
 * the image matrix. A touch that moves less than 5 px on both axes counts as a click.
 */
public class TouchImageView extends ImageView {

	Matrix matrix = new Matrix();

	// Is set when a new bitmap is loaded.
	float bitmapWidth;
	float bitmapHeight;

	// zoom limits
	float minZoom = 1f;
	float maxZoom = 3f;
	
	// matrix working variables
	float currentZoom = 1f;
	/**
	 * Buffer for the 9 matrix coefficients, reused so that touch events do not allocate.
	 */
	float[] matrixValues;
	
	// touch 
	final static int NONE = 0;
	final static int DRAG = 1;
	final static int ZOOM = 2;
	int touchMode = NONE;

	// view dimensions
	float viewWidth;
	float viewHeight;

	// image dimensions after translation & scaling
	// used to constrain movement events
	float imageWidth;
	float imageHeight;
	float offsetX;
	float offsetY;

	// working variables for touch-event
	PointF lastPoint = new PointF();
	PointF startPoint = new PointF();

	float minOffsetX;
	float minOffsetY;
	
	ScaleGestureDetector scaleDetector;
	Context context;

	/**
	 * Ctor
	 * @param context
	 * 			Context for the view
	 * @param attrs
	 * 			AttributeSet for the view
	 */
	public TouchImageView(Context context, AttributeSet attrs) {

		super(context, attrs);
		super.setClickable(true);

		//set context
		this.context = context;

		//initialize listeners
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

		matrix.setTranslate(1f, 1f);
		matrixValues = new float[9];
		setImageMatrix(matrix);
		// setImageMatrix only takes effect with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);

		setOnTouchListener(new TouchListener());
	}

	/**
	 * Can the image scroll by delta in the x direction
	 * @param direction
	 * 			scroll delta in pixels
	 * @return
	 * 			true == can scroll
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {

		// first get the matrix coefficients
		matrix.getValues(matrixValues);
		// Panning left makes the translation negative, so its absolute value is how far the image
		// has scrolled.
		float currentImageX = Math.abs(matrixValues[Matrix.MTRANS_X]);
		float zoomedImageWidth = Math.round(this.imageWidth * currentZoom);

		//if image not wide enough to warrant scrolling
		if (zoomedImageWidth < viewWidth) {
			return false;
		}

		//check for left boundary
		else if(currentImageX - direction <= 0 ) {
			return false;
		}
		//check for right boundary
		else if((currentImageX + viewWidth - direction) >= zoomedImageWidth){
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * During measure, set the image to be centered in the view.
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
     */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Bitmap dimensions Scale to fit initial view, as per ScaleType.FIT_CENTER.
		float scale = Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight);
		// setScale replaces the whole matrix, so every measure pass drops the current zoom and
		// pan. For example, a 1080x1920 view and a 540x540 bitmap give scale min(2, 3.56) = 2,
		// offsetX 0 and offsetY (1920 - 1080) / 2 = 420.
		matrix.setScale(scale, scale);
		setImageMatrix(matrix);
		currentZoom = 1;

		// Center the image
		offsetY = viewHeight - (scale * bitmapHeight);
		offsetX = viewWidth - (scale * bitmapWidth);
		offsetY /= 2;
		offsetX /= 2;

		// set the translation to center the image.
		matrix.postTranslate(offsetX, offsetY);

		// calculate image and offset bounds
		// used to constrain events
		imageWidth = viewWidth - 2 * offsetX;
		// This is the fitted image size at zoom 1, the view minus both margins: 1080x1080 in the
		// example above.
		imageHeight = viewHeight - 2 * offsetY;

		// At zoom 1 this is -2 * offset, and the touch handler clamps it to 0.
		minOffsetX = (viewWidth*currentZoom) - viewWidth - 2 * offsetX * currentZoom;
		minOffsetY = (viewHeight*currentZoom) - viewHeight - 2 * offsetY * currentZoom;

		// show the results of this work
		setImageMatrix(matrix);
	}

		/**
		 * {@inheritDoc}
		 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);

		// get bitmap width & height
		if(bm != null) {
			bitmapWidth = bm.getWidth();
			bitmapHeight = bm.getHeight();
		}
	}

		/**
		 * {@inheritDoc}
		 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);

		// get image width
		if(drawable instanceof BitmapDrawable) {
			if(((BitmapDrawable)drawable).getBitmap() != null) {
				this.bitmapWidth = ((BitmapDrawable)drawable).getBitmap().getWidth();
				this.bitmapHeight = ((BitmapDrawable)drawable).getBitmap().getHeight();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setImageResource(int resId) {

		// set the maximum zoom
		setMaxZoom(3f);
		// The superclass call does not pass through the setImageDrawable override, so the drawable
		// is set again to capture the bitmap dimensions.
		super.setImageResource(resId);
		setImageDrawable(getDrawable());
	}

	/**
	 * Set the maximum allowed zoom
	 * @param maxZoom
     */
	public void setMaxZoom(float maxZoom) {

		this.maxZoom = maxZoom;
	}

	/**
	 * Handles touches: drags the image and performs a click
	 * when the finger barely moved between down and up.
     */

		private class TouchListener implements OnTouchListener {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// Masking drops the pointer index, so second-finger down and up events match their
				// cases.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:

						// handle starting point
						lastPoint.set(event.getX(), event.getY());
						startPoint.set(lastPoint);

						// set drag state
						touchMode = DRAG;

						break;

					case MotionEvent.ACTION_POINTER_DOWN:

						//set drag state
						touchMode = ZOOM;

						break;
					// The last point is reset when a finger lifts, so the next move does not jump
					// by the distance to the remaining finger.
					case MotionEvent.ACTION_POINTER_UP:

						// set drag state
						touchMode = DRAG;

						// clear working point
						lastPoint.set(event.getX(), event.getY());
						break;

					case MotionEvent.ACTION_MOVE:
						handleMove(event);
						break;

					case MotionEvent.ACTION_UP:

						// clear the event
						touchMode = NONE;

						// determines if this was a SINGLE CLICK
						int xDiff = (int) Math.abs(event.getX() - startPoint.x);
						int yDiff = (int) Math.abs(event.getY() - startPoint.y);
						// A movement under 5 px on each axis since ACTION_DOWN counts as a tap.
						if (xDiff < 5 && yDiff < 5) {
							performClick();
						}
						break;
				}
				// The bounds are recalculated after every event because offsets and zoom can
				// change while a gesture is in progress.
				imageWidth = viewWidth - 2 * offsetX;
				imageHeight = viewHeight - 2 * offsetY;

				minOffsetX = (viewWidth*currentZoom) - viewWidth - 2 * offsetX * currentZoom;
				minOffsetY = (viewHeight*currentZoom) - viewHeight - 2 * offsetY * currentZoom;

				if(minOffsetX < 0) {
					minOffsetX = 0;
				}

				if(minOffsetY < 0){
					minOffsetY = 0;
				}

				matrix.getValues(matrixValues);
				// The zoom is read back from the X scale alone, which holds because scaling always
				// uses the same factor on both axes.
				currentZoom = matrixValues[Matrix.MSCALE_X];

				// The detector sees every event after the drag logic, so a pinch can switch the
				// mode to ZOOM partway through a gesture.
				scaleDetector.onTouchEvent(event);

				//set the image
				setImageMatrix(matrix);

				// All events are consumed, which is needed to keep receiving the MOVE and UP
				// events of the gesture.
				return true;
			}

			/**
			 * Handles the touch move.
			 * @param event event method.
		     */
			private void handleMove(MotionEvent event) {

				// get the current touched point
				PointF currentPoint = new PointF(event.getX(), event.getY());

				// check for dragging
				if (touchMode == DRAG) {

					// The direction is the previous point minus the current one: a finger moving
					// left gives a positive value.
					boolean canScrollX = canScrollHorizontally((int)(lastPoint.x - currentPoint.x));
					boolean canScrollY = canScrollVertically((int) (lastPoint.y - currentPoint.y));

					//if cannot scroll horizontally, then cannot scroll parent list
					if(!canScrollX || !canScrollY){
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					else{
						getParent().requestDisallowInterceptTouchEvent(false);
					}

					//set horizontal translation
		            float xTranslate;
					// An axis that cannot scroll is frozen for this move while the other axis
					// still follows the finger.
					if(canScrollX){

						//get x axis scroll distance
						xTranslate = currentPoint.x - lastPoint.x;
					}
					else{
						xTranslate = 0;
					}

					//set the vertical translation
		            float yTranslate;
					if(canScrollY){

						yTranslate = currentPoint.y - lastPoint.y;
					}
					else{
						yTranslate = 0;
					}
					// move the image with the matrix
					matrix.postTranslate(xTranslate, yTranslate);

					// set the last touch location to the current
					lastPoint.set(currentPoint.x, currentPoint.y);
				}
			}

		}

	/**
	 * Reacts to user input.
     */
		private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {

				touchMode = ZOOM;

				return true;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {

				touchMode = NONE;

				if (currentZoom < minZoom) {
					currentZoom = minZoom;
				}
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean onScale(ScaleGestureDetector detector) {

				// If we are here, then we are scaling
				float scaleFactor = detector.getScaleFactor();
				
				//handle scaling with focus point
				if(detector.getCurrentSpan() > 1.0f && Float.isNaN(detector.getCurrentSpanX())) {
					// This averages the detector's factor with the ratio of the vertical spans.
					scaleFactor = (detector.getScaleFactor() + (detector.getCurrentSpanY()/detector.getPreviousSpanY()) );
                    scaleFactor /= 2.0f;
				}
					
				if (Float.isNaN(scaleFactor)) {

					// Returning false tells the detector the event was not handled, so it keeps
					// measuring from the earlier span.
					return false;
				}

				//get scale factor
				scaleFactor = scaleFactor / currentZoom;
				float origZoom = currentZoom;
				currentZoom *= scaleFactor;

				if (currentZoom > maxZoom) {
					
					//reset to max zoom
					currentZoom = maxZoom;
					// The clamped factor is chosen so that origZoom times it lands exactly on the
					// limit.
					scaleFactor = (maxZoom / origZoom);
				} 
				else if (currentZoom < minZoom) {

					// reset to min zoom
					currentZoom = minZoom;
					scaleFactor = (minZoom / origZoom);
				}

				// go back to original working scale
				scaleFactor = scaleFactor * currentZoom;

				// scale the current matrix
				matrix.postScale(scaleFactor, scaleFactor);
				
				return true;
			}
		}
	
	
}
