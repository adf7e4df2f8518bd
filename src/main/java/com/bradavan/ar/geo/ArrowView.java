package com.bradavan.ar.geo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * @class ArrowView
 * @brief An arrow in the middle of the camera view that points toward the selected geo element.
 * AugmentedView sets its direction and shows or hides it.
 *
 */
class ArrowView extends View {

    private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path _path = new Path();
    /**
     * Degrees clockwise from the top of the screen.
     */
    private float _direction = 0;

    ArrowView(Context context) {
        super(context);
        _paint.setColor(Color.rgb(0xFF, 0x6F, 0x00));
        _paint.setStyle(Paint.Style.FILL);
    }

    void setDirection(float degrees) {
        if (_direction != degrees) {
            _direction = degrees;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight()) / 12f;
        _path.rewind();
        _path.moveTo(0, -size);
        _path.lineTo(size / 2, size / 2);
        _path.lineTo(-size / 2, size / 2);
        _path.close();
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.rotate(_direction);
        canvas.drawPath(_path, _paint);
        canvas.restore();
    }
}
