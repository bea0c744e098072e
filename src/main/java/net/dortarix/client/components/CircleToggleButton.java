/*
 * Draws a round toggle button: a filled circle in the current state's color, a translucent stroke
 * ring that grows while pressed, and the ImageView image on top. A click flips the checked state
 * through toggle, which swaps image and color between the normal and alternate pair read from XML
 * attributes in init. setWait switches to a third color, hides the image and loops three dots
 * whose brightness shifts from left to right. Two ObjectAnimators drive the ring and the dots
 * through the animationProgress and waitingProgress setters, and each setter redraws the view.
 */
package net.dortarix.client.components;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

import net.dortarix.client.R;

/**
 * Кнопка - переключатель
 */
public class CircleToggleButton extends ImageView implements Checkable {
    //осветление цвета в нажатом состоянии
    private static final int PRESSED_COLOR_LIGHTUP = 10;
    //прозрачность круга в нажатом состоянии
    private static final int PRESSED_RING_ALPHA = 75;
    //размер формы в нажатом состоянии
    private static final int DEFAULT_PRESSED_RING_WIDTH_DIP = 4;
    //индексы палитр точек анимации ожидания
    private static final int DOT_NORMAL = 0;
    private static final int DOT_MEDIUM = 1;
    private static final int DOT_DARK = 2;
    //время переключения
    private static final int ANIMATION_TIME_ID = android.R.integer.config_shortAnimTime;

    //флаг состояния
    private boolean checked;
    //флаг ожидания
    private boolean waiting;
    //палитра для отрисовки анимации
    private Paint[] progressBarPaint;
    //анимация
    private float animationProgress, waitingProgress;
    //радиусы кнопки
    private int pressedRingRadius;
    //координаты центра
    private int centerX;
    private int centerY;
    //радиус для анимации
    private int outerRadius;
    //размеры для анимационной формы
    private int pressedRingWidth;
    //Paint кнопки
    private Paint circlePaint;
    //основной цвет кнопки
    private int defaultColor = Color.BLACK;
    //цвет в нажатом состоянии
    private int pressedColor;
    //Paint для анимации
    private Paint focusPaint;
    //аниматоры
    private ObjectAnimator pressedAnimator = null;
    /**
     * Stays null below API 16; there the dots are drawn but not animated, so waitingProgress stays
     * at 0 and all three dots look alike.
     */
    private ObjectAnimator progressAnimator = null;
    //Изображения для выключенного и включенного состояния
    private Drawable mSource;
    /**
     * Image shown while checked, read from attribute index 3; mSource is the image the view was
     * created with.
     */
    private Drawable mAltSource;

    //цвета для выключенного и включенного состояния
    private int mColor;
    private int mAltColor;
    //цвет в состоянии ожидания
    private int mWaitColor;

    /**
     * Конструктор
     *
     * @param context Контекст
     */
    public CircleToggleButton(Context context) {
        super(context);
        // The array is made before init because init fills all three entries; every constructor
        // does the same.
        progressBarPaint = new Paint[3];

        init(context, null);
    }

    /**
     * Конструктор
     *
     * @param context Контекст
     * @param attrs   Массив атрибутов
     */
    public CircleToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBarPaint = new Paint[3];

        init(context, attrs);
    }


    /**
     * Конструктор
     *
     * @param context  Контекст
     * @param attrs    Массив атрибутов
     * @param defStyle стиль
     */
    public CircleToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        progressBarPaint = new Paint[3];
        init(context, attrs);
    }

    /**
     * Метод выставления флага активации
     *
     * @param checked Флаг состояния
     */
    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;

        // Leaving the wait state comes first because setWait(true) swapped the image for a
        // transparent one and set the wait color; the lines below then restore the image and color
        // of the new state.
        setWait(false);
        try {
            if (!checked)
                setImageDrawable(mSource);
            else
                setImageDrawable(mAltSource);
        } catch (Exception ex) {
        }

        if (!checked)
            setColor(mColor);
        else
            setColor(mAltColor);
    }

    /**
     * Метод получения состояния
     *
     * @return СОстояние
     */
    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * Установка анимации
     *
     * @param wait Флаг ожидания
     */
    public void setWait(boolean wait) {
        this.waiting = wait;

        // While waiting, the image is cleared and the wait color shown; the dots come from
        // DrawProgressBar, which checks the waiting flag on every draw.
        if (wait) {
            setImageResource(android.R.color.transparent);
            setColor(mWaitColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (progressAnimator != null) {
                    // The repeat count is set back to infinite because leaving the wait state sets
                    // it to 0.
                    progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    progressAnimator.start();
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (progressAnimator != null) {
                // The animator is not cancelled, only given a repeat count of 0; the dots vanish
                // at the next redraw anyway because waiting is now false.
                progressAnimator.setRepeatCount(0);
            }
        }
    }

    /**
     * Метод переключения ичображения и фона
     */
    @Override
    public void toggle() {
        // Same steps as setChecked, with the flag inverted; the click listener from init calls
        // this on every tap.
        checked = !checked;

        setWait(false);
        try {
            if (!checked)
                setImageDrawable(mSource);
            else
                setImageDrawable(mAltSource);
        } catch (Exception ex) {
        }

        if (!checked)
            setColor(mColor);
        else
            setColor(mAltColor);
    }

    /**
     * Метод изменения цвета при нажатии
     *
     * @param pressed Состояние нажатие
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // circlePaint is null until init has run, so a call made before that must not touch it.
        if (circlePaint != null) {
            circlePaint.setColor(pressed ? pressedColor : defaultColor);
        }

        if (pressed) {
            showPressedRing();
        } else {
            hidePressedRing();
        }
    }

    /**
     * Метод отрисовки кнопки
     *
     * @param canvas Холст для рисования
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn back to front: the translucent ring, the filled circle, the dots, then the image
        // from super.onDraw, so the icon stays above the circle.
        canvas.drawCircle(centerX, centerY, pressedRingRadius + animationProgress, focusPaint);
        canvas.drawCircle(centerX, centerY, outerRadius - pressedRingWidth, circlePaint);

        DrawProgressBar(canvas);

        super.onDraw(canvas);
    }

    /**
     * Метод отрисовки анимации
     *
     * @param canvas Холст для рисования
     */
    private void DrawProgressBar(Canvas canvas) {
        if (waiting) {
            // Dots sit at the centre and a third of the radius to each side, each a tenth of the
            // radius in size and a tenth below centre; with outerRadius 60 that gives x offsets
            // -20, 0 and +20, radius 6, and 6 px down.
            int p1 = centerX - outerRadius / 3;
            int p2 = centerX;
            int p3 = centerX + outerRadius / 3;

            int radius = outerRadius / 10;
            int posY = centerY + (outerRadius / 10);


            // waitingProgress runs from 0 to 1 each second, and the faintest dot (alpha 70) moves
            // left to right across the bands; at 0.6 the middle dot is faintest and both sides are
            // at alpha 150, while below 0.2 or from 0.95 on all three are full white.
            if (waitingProgress < 0.2 || waitingProgress >= 0.95) {
                canvas.drawCircle(p1, posY, radius, progressBarPaint[DOT_NORMAL]);
                canvas.drawCircle(p2, posY, radius, progressBarPaint[DOT_NORMAL]);
                canvas.drawCircle(p3, posY, radius, progressBarPaint[DOT_NORMAL]);
            } else if (waitingProgress < 0.35) {
                canvas.drawCircle(p1, posY, radius, progressBarPaint[DOT_MEDIUM]);
                canvas.drawCircle(p2, posY, radius, progressBarPaint[DOT_NORMAL]);
                canvas.drawCircle(p3, posY, radius, progressBarPaint[DOT_NORMAL]);
            } else if (waitingProgress < 0.50) {
                canvas.drawCircle(p1, posY, radius, progressBarPaint[DOT_DARK]);
                canvas.drawCircle(p2, posY, radius, progressBarPaint[DOT_MEDIUM]);
                canvas.drawCircle(p3, posY, radius, progressBarPaint[DOT_NORMAL]);
            } else if (waitingProgress < 0.65) {
                canvas.drawCircle(p1, posY, radius, progressBarPaint[DOT_MEDIUM]);
                canvas.drawCircle(p2, posY, radius, progressBarPaint[DOT_DARK]);
                canvas.drawCircle(p3, posY, radius, progressBarPaint[DOT_MEDIUM]);
            } else if (waitingProgress < 0.80) {
                canvas.drawCircle(p1, posY, radius, progressBarPaint[DOT_NORMAL]);
                canvas.drawCircle(p2, posY, radius, progressBarPaint[DOT_MEDIUM]);
                canvas.drawCircle(p3, posY, radius, progressBarPaint[DOT_DARK]);
            } else if (waitingProgress < 0.95) {
                canvas.drawCircle(p1, posY, radius, progressBarPaint[DOT_NORMAL]);
                canvas.drawCircle(p2, posY, radius, progressBarPaint[DOT_NORMAL]);
                canvas.drawCircle(p3, posY, radius, progressBarPaint[DOT_MEDIUM]);
            }
        }
    }

    /**
     * Метод обновления размеров компонента
     *
     * @param w    Ширина
     * @param h    Высота
     * @param oldw Предыдущая ширина
     * @param oldh Предыдущая высота
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // outerRadius fits the circle into the smaller side; a 100x120 view gets centre (50,60)
        // and outerRadius 50.
        centerX = w / 2;
        centerY = h / 2;
        outerRadius = (Math.min(w, h) / 2);

        // With outerRadius 50 and pressedRingWidth 4, pressedRingRadius is 50-4-2 = 44. The filled
        // circle has radius 46, so the resting ring's stroke spans 42 to 46 and is hidden under
        // it. At full press (animationProgress 4) the stroke spans 46 to 50, just inside the view.
        pressedRingRadius = outerRadius - pressedRingWidth - pressedRingWidth / 2;
    }

    /**
     * The infinite waiting animation stops with the view's window, so it holds no closed screen,
     * and goes on if the view comes back while still waiting.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (progressAnimator != null)
            progressAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (waiting)
            setWait(true);
    }

    /**
     * Свойство animationProgress, используется аниматором по имени
     **/
    public float getAnimationProgress() {
        return animationProgress;
    }

    /**
     * invalidate queues a redraw, so each frame's new ring size shows.
     */
    public void setAnimationProgress(float animationProgress) {
        this.animationProgress = animationProgress;
        invalidate();
    }

    /**
     * Свойство waitingProgress, используется аниматором по имени
     **/
    public float getWaitingProgress() {
        return waitingProgress;
    }

    public void setWaitingProgress(float waitingProgress) {
        this.waitingProgress = waitingProgress;
        invalidate();
    }

    /**
     * Метод установки цвета
     *
     * @param color цветовой код
     */
    public void setColor(int color) {
        this.defaultColor = color;
        // The pressed shade is recomputed on every color change; for example, 0xFF202020 becomes
        // 0xFF2A2A2A.
        this.pressedColor = getHighlightColor(defaultColor, PRESSED_COLOR_LIGHTUP);

        circlePaint.setColor(defaultColor);
        focusPaint.setColor(defaultColor);
        // Alpha is applied after setColor because Paint.setColor also replaces the alpha with the
        // color's own.
        focusPaint.setAlpha(PRESSED_RING_ALPHA);

        invalidate();
    }

    /**
     * Метод анимации отпускания кнопки
     */
    private void hidePressedRing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Shrinks from the full width rather than from the current value, so a release while
            // the ring is half-grown jumps it to full before it shrinks.
            pressedAnimator.setFloatValues(pressedRingWidth, 0f);
            pressedAnimator.start();
        } else {
            animationProgress = 0f;
            invalidate();
        }
    }

    /**
     * Метод анимаации нажатия
     */
    private void showPressedRing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Starts from the current value, so a press during the shrink grows the ring from its
            // present size.
            pressedAnimator.setFloatValues(animationProgress, pressedRingWidth);
            pressedAnimator.start();
        } else {
            animationProgress = pressedRingWidth;
            invalidate();
        }
    }

    /**
     * Метод инициализации ресурсов
     *
     * @param context Контекст
     * @param attrs   Массив атрибутов
     */

    private void init(Context context, AttributeSet attrs) {
        setFocusable(true);
        setScaleType(ScaleType.CENTER_INSIDE);
        setClickable(true);

        // Each click calls toggle, so the view flips its own state with no outside code.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);

        focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint.setStyle(Paint.Style.STROKE);

        // All three dot paints are white and differ only in alpha: 255, 150 and 70 for normal,
        // medium and dark.
        for (int i = 0; i < 3; i++) {
            progressBarPaint[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            progressBarPaint[i].setStyle(Paint.Style.FILL);
            progressBarPaint[i].setColor(Color.WHITE);
        }

        progressBarPaint[DOT_MEDIUM].setAlpha(150);
        progressBarPaint[DOT_DARK].setAlpha(70);


        // Converts 4 dp to pixels, for example 8 px at density 2.0; the cast drops any fraction.
        pressedRingWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PRESSED_RING_WIDTH_DIP,
                getResources().getDisplayMetrics());

        mColor = Color.BLACK;
        mAltColor = mColor;
        mWaitColor = mColor;

        // Attributes are read by index within R.styleable.CircleToggleButton: 0 color, 1 checked
        // color, 2 wait color, 3 checked image, 4 ring width; the checked and wait colors fall
        // back to the color just read.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleToggleButton);

            mColor = a.getColor(0, mColor);
            mAltColor = a.getColor(1, mColor);
            mWaitColor = a.getColor(2, mColor);

            mAltSource = a.getDrawable(3);

            pressedRingWidth = (int) a.getDimension(4, pressedRingWidth);

            a.recycle();
        }

        // Read after super's constructor has applied the image given in XML, so this becomes the
        // unchecked image.
        mSource = getDrawable();
        setColor(mColor);
        // The stroke width is set after the attributes are read, so a width from index 4 takes
        // effect.
        focusPaint.setStrokeWidth(pressedRingWidth);

        int pressedAnimationTime = getResources().getInteger(ANIMATION_TIME_ID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The 0 to 0 range is replaced by showPressedRing and hidePressedRing before each
            // start.
            pressedAnimator = ObjectAnimator.ofFloat(this, "animationProgress", 0f, 0f);
            pressedAnimator.setDuration(pressedAnimationTime);

            // Created here but started only by setWait(true); one pass over 0..1 takes 1000 ms.
            progressAnimator = ObjectAnimator.ofFloat(this, "waitingProgress", 0f, 1f);
            progressAnimator.setDuration(1000);
            progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
    }

    /**
     * Метод получения осветлённого цвета
     *
     * @param default_color Цвет
     * @param amount        Величина осветления
     * @return Код цвета
     */
    private int getHighlightColor(int default_color, int amount) {
        // Alpha is kept; each color channel gains amount and is capped at 255, so black with
        // amount 10 gives 0xFF0A0A0A and white stays white.
        int alpha = Math.min(0xFF, Color.alpha(default_color));
        int r = Math.min(0xFF, Color.red(default_color) + amount);
        int g = Math.min(0xFF, Color.green(default_color) + amount);
        int b = Math.min(0xFF, Color.blue(default_color) + amount);

        return Color.argb(alpha, r, g, b);
    }
}
