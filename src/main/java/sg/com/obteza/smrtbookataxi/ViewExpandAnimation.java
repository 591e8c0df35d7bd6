/*
 * Animates a view's layout height from currentHeight to targetHeight by rewriting its LayoutParams
 * height on every frame, according to the animation's interpolated time.
 */
package sg.com.obteza.smrtbookataxi;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewExpandAnimation extends Animation
{
	private View view;
	private int currentHeight;
	private int targetHeight;
    private boolean expand;
    
    public ViewExpandAnimation(View v, int currentHeight, int targetHeight, boolean expand)
    {
        view = v;
        this.currentHeight = currentHeight;
        this.targetHeight = targetHeight;
        this.expand = expand;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // For example, with current 100 and target 300, an interpolated time of 0.5 gives 100 +
        // 200 × 0.5 = 200. The int cast truncates fractional pixels.
        int newHeight = (int)(currentHeight + (targetHeight - currentHeight) * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        // Changing the height field alone does not resize the view; requestLayout makes the parent
        // lay it out with the new height.
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds()
    {
        // Returning true tells the framework that this animation changes the view's bounds.
        return true;
    }
}
