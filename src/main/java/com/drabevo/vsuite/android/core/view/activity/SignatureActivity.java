/*
 * Hosts a finger-drawn signature pad and saves it as an image for the caller. onCreate builds a
 * SignatureView in code and adds it to the layout's pad container. The save button renders that
 * view into a bitmap and streams it to the caller's uri. Since isSecureActivity returns true,
 * CoreActivity's onResume sends the user to login when no token is stored.
 */
package com.drabevo.vsuite.android.core.view.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.drabevo.vsuite.android.core.R;
import com.drabevo.vsuite.android.core.view.fragment.FormFragment;
import com.drabevo.vsuite.android.core.viewmodel.CoreViewModel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Lets the agent draw a signature. The title comes from extra <code>HEADER_TITLE</code>; save writes
 * the drawing as a JPEG to the uri in extra <code>output</code> and returns <code>RESULT_OK</code>,
 * back returns <code>RESULT_CANCELED</code>.
 */
public class SignatureActivity extends CoreActivity {

    private SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // CoreActivity.onCreate calls setContentView(), so R.id.signature_pad only exists after
        // this call.
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(FormFragment.HEADER_TITLE));

        signatureView = new SignatureView(this);
        ((FrameLayout) findViewById(R.id.signature_pad)).addView(signatureView);

        findViewById(R.id.button_signature_save).setOnClickListener(v -> save());
    }

    /**
     * Writes the drawing, on white, to the output uri and finishes with <code>RESULT_OK</code>.
     */
    private void save() {
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The bitmap takes the view's on-screen size in pixels, e.g. a 1080x600 pad gives a
        // 1080x600 image.
        Bitmap bitmap = Bitmap.createBitmap(signatureView.getWidth(), signatureView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // JPEG keeps no transparency, so the background is filled white before the strokes are
        // drawn over it.
        canvas.drawColor(Color.WHITE);
        signatureView.draw(canvas);

        // The stream is closed by try-with-resources. On an IOException the error dialog shows, no
        // result is set and the screen stays open.
        try (OutputStream stream = getContentResolver().openOutputStream(output)) {
            // Quality 90 on the 0 to 100 JPEG scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (IOException e) {
            handleException(e);
            return;
        }

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_signature);
    }

    @Override
    protected boolean isSecureActivity() {
        return true;
    }

    @Override
    public CoreViewModel getViewModel() {
        return getViewModel(CoreViewModel.class);
    }

    /**
     * Draws the strokes the finger makes.
     */
    private static class SignatureView extends View {

        /**
         * One path holds every stroke. Each ACTION_DOWN starts a new subpath, so earlier strokes
         * stay visible.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignatureView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // 6 dp converted to pixels, e.g. a density of 2.0 gives a 12 px line.
            paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning true for ACTION_DOWN is what makes the view receive the following MOVE
            // events. UP and all other actions fall to default and add no point.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(event.getX(), event.getY());
                    break;
                default:
                    return false;
            }
            // Asks for a redraw, so onDraw repaints the grown path.
            invalidate();
            return true;
        }
    }
}
