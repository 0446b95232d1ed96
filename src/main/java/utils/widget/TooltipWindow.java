/*
 * Wraps a PopupWindow that holds one inflated text view whose string the constructor picks: the
 * public constructor uses the place-buzz help text, and subclasses pass their own. showToolTip
 * places the window under the anchor, and a tap on the text or, with outside touch on, a tap
 * elsewhere closes it.
 */
package utils.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import in.velsanor.buzzer.R;

/**
 * Help pop-up under the help icon of the save-place screen, on choosing contacts and a message.
 * A tap on it or outside it closes it.
 */
public class TooltipWindow {
    private final PopupWindow mWindow;

    public TooltipWindow(Context context) {
        this(context, R.string.tooltip_placebuzz);
    }

    protected TooltipWindow(Context context, int textId) {
        TextView text = (TextView) LayoutInflater.from(context).inflate(R.layout.tooltip_layout, null);
        text.setText(textId);
        mWindow = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that outside taps can dismiss the window; being
        // transparent, it leaves the layout's own look.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setOutsideTouchable(true);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTooltip();
            }
        });
    }

    public void showToolTip(View anchor) {
        mWindow.showAsDropDown(anchor);
    }

    public boolean isTooltipShown() {
        return mWindow.isShowing();
    }

    public void dismissTooltip() {
        mWindow.dismiss();
    }
}
