package utils.widget;

import android.content.Context;

import in.velsanor.buzzer.R;

/**
 * Help pop-up under the time-window help icon of the save-place screen.
 */
public class TooltipWindowTime extends TooltipWindow {

    public TooltipWindowTime(Context context) {
        super(context, R.string.tooltip_placebuzz_time);
    }
}
