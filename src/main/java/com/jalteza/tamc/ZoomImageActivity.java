/*
 * Decodes the picture at about screen size and shows it in an ImageView through one Matrix that
 * every gesture edits. Each change goes through apply, which corrects the translation and then
 * hands the matrix to the view. fitToView sets fitScale on every size change. fitScale is the
 * lower bound for zooming and the reference for the double-tap toggle. Each touch goes to the
 * scale detector first, then to the gesture detector, and is always consumed.
 */
package com.jalteza.tamc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.jalteza.tamc.utilities.ImageProcessingFunctions;

/**
 * Shows one picture file full screen. Double tap or pinch zooms, dragging moves it, back returns.
 */
public class ZoomImageActivity extends Activity {

	// Extras: the picture's file path; the other two are passed by every caller but not needed here
	public static final String IMAGE_INTENT_KEY = "image_path";
	public static final String IMAGE_INTENT_TRYOUT = "image_tryout";
	public static final String IMAGE_INTENT_ZOOMABLE = "image_zoomable";

	/**
	 * Both values are relative to fitScale, not to the bitmap's own pixels.
	 */
	private static final float MAX_ZOOM = 5f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	private ImageView iv;
	private Bitmap bmp;
	private final Matrix matrix = new Matrix();
	/**
	 * Scale at which the whole bitmap is visible; it stays 1 until the first layout with a
	 * non-zero size.
	 */
	private float fitScale = 1f;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		iv = new ImageView(this);
		iv.setBackgroundColor(Color.BLACK);
		iv.setScaleType(ScaleType.MATRIX);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// If decoding returns null, the view stays black and fitToView and apply return early.
		bmp = new ImageProcessingFunctions().decodeSampledBitmapFromFile(
				getIntent().getStringExtra(IMAGE_INTENT_KEY), dm.widthPixels, dm.heightPixels);
		if (bmp != null) {
			iv.setImageBitmap(bmp);
		}
		// The picture is fitted to the view whenever its size changes (first layout, rotation)
		iv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				// Only a change of size refits; a move at the same size keeps the user's zoom.
				if (r - l != or - ol || b - t != ob - ot) {
					fitToView();
				}
			}
		});

		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The 1% margin absorbs float rounding, so a picture back at fit size zooms in
				// instead of refitting.
				if (currentScale() > fitScale * 1.01f) {
					fitToView();
				} else {
					zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dx and dy are the finger's movement reversed, hence the negation; apply then
				// pulls the picture back if it would leave a gap.
				matrix.postTranslate(-dx, -dy);
				apply();
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		iv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both detectors see every event; returning true keeps the rest of the gesture
				// coming to this listener.
				scaleDetector.onTouchEvent(event);
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
		setContentView(iv);
	}

	private float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		// The X scale alone is the zoom, because every scaling here is uniform and no rotation is
		// ever applied.
		return values[Matrix.MSCALE_X];
	}

	// Scales about (x, y), kept between the fitted size and MAX_ZOOM times it
	private void zoomBy(float factor, float x, float y) {
		float scale = currentScale();
		// Example: fitScale 0.5, scale 2.0 and factor 2 give 4.0, clamped to 2.5, so the matrix is
		// post-scaled by 1.25 about the focus point.
		float target = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, scale * factor));
		matrix.postScale(target / scale, target / scale, x, y);
		apply();
	}

	// The whole picture, centred
	private void fitToView() {
		int vw = iv.getWidth(), vh = iv.getHeight();
		if (bmp == null || vw == 0 || vh == 0) {
			return;
		}
		// Example: a 4000x3000 bitmap in a 1080x1920 view gives min(0.27, 0.64) = 0.27, so the
		// width fills the view.
		fitScale = Math.min((float) vw / bmp.getWidth(), (float) vh / bmp.getHeight());
		// setScale discards earlier translation and zoom; apply then centres the picture.
		matrix.setScale(fitScale, fitScale);
		apply();
	}

	// Centres a side smaller than the view and keeps a larger one from uncovering the screen
	private void apply() {
		if (bmp == null) {
			return;
		}
		RectF r = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
		matrix.mapRect(r);
		// The shift is computed from the mapped bounds after the scale, so it corrects pans and
		// zooms alike.
		matrix.postTranslate(shift(r.left, r.right, iv.getWidth()), shift(r.top, r.bottom, iv.getHeight()));
		iv.setImageMatrix(matrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size) {
			// Example: a picture 800 wide starting at 0 in a 1000 view shifts by (1000 - 800) / 2
			// - 0 = 100 and then spans 100 to 900.
			return (size - (end - start)) / 2 - start;
		}
		// When larger than the view, a gap at the start pulls the picture back to 0, a gap at the
		// end pushes it to the edge, and otherwise nothing moves.
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}
}
