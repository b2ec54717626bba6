// Stand-in for the third-party slide-to-confirm button that the payment overlay binds (binding.confirmButton),
// which no registry here serves: a labelled bar that reports active once a finger drags across most of its width.
package swipebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

public class SwipeButton extends AppCompatTextView {

    public interface OnStateChangeListener {
        void onStateChange(boolean active);
    }

    private OnStateChangeListener listener;
    private float downX;

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getX() - downX > getWidth() * 0.7f && listener != null) {
            listener.onStateChange(true);
        }
        return true;
    }
}
