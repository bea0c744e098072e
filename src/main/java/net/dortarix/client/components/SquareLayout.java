/*
 * Lays out its children in a square whose side is the smaller of the width and height the parent
 * offers, since the scale is fixed at 1.0. An optional listener set through setOnMeasuredListener
 * receives that side on every measure pass, before the children are measured.
 */
package net.dortarix.client.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {
    /**
     * Масштаб
     */
    private final double mScale = 1.0;

    /**
     * Конструктор
     *
     * @param context Контекст
     */
    public SquareLayout(Context context) {
        super(context);
    }

    /**
     * Конструктор
     *
     * @param context Контекст
     * @param attrs   Переданные аргументы
     */
    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Слушатель измерения
     */
    private OnMeasuredListener onMeasuredListener = null;

    /**
     * Заполнение слушателя
     *
     * @param onMesuredListener Слушатель
     */
    public void setOnMeasuredListener(OnMeasuredListener onMesuredListener) {
        this.onMeasuredListener = onMesuredListener;
    }

    /**
     * Метод измерения для отрисовки
     *
     * @param widthMeasureSpec  Ширина
     * @param heightMeasureSpec Высота
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int orginalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int orginalHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        int calculatedHeight = orginalHeight;
        int calculatedWidth = orginalWidth;

        // The larger side is cut to the smaller one: 600x400 gives 400x400 and 300x800 gives
        // 300x300; the +0.5 rounds the scaled value.
        if (calculatedWidth > (int) (orginalHeight * mScale + 0.5)) {
            calculatedWidth = (int) (orginalHeight * mScale + 0.5);
        } else {
            calculatedHeight = (int) (orginalWidth / mScale + 0.5);
        }


        // Measuring can run several times per layout, and the listener is called on each pass.
        if (onMeasuredListener != null) {
            try {
                onMeasuredListener.onMeasured(calculatedWidth);
            } catch (Exception ex) {
            }
        }

        // Both specs are EXACTLY, so RelativeLayout measures the children against the square
        // whatever mode the parent gave.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(calculatedWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(calculatedHeight, View.MeasureSpec.EXACTLY));
    }

    /**
     * Интерфейс слушателя
     */
    public interface OnMeasuredListener {
        void onMeasured(int size);
    }
}
