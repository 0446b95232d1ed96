package utils.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TimePicker;

import in.velsanor.buzzer.R;

/**
 * Dialog to pick a daily time window: a start and an end time, each shown in its own picker. OK
 * reports both to the listener; Cancel reports nothing.
 */
public class TimeRangePickerDialog extends DialogFragment {

    public interface OnTimeRangeSelectedListener {
        void onTimeRangeSelected(int startHour, int startMin, int endHour, int endMin);
    }

    private OnTimeRangeSelectedListener mListener;

    /**
     * range is "startHour,startMin,endHour,endMin" to start from. Empty, null or "null" (the
     * save-place screen's values for no window) start both pickers at the current time.
     */
    public static TimeRangePickerDialog newInstance(OnTimeRangeSelectedListener listener, boolean is24Hour, String range) {
        TimeRangePickerDialog dialog = new TimeRangePickerDialog();
        dialog.mListener = listener;
        Bundle args = new Bundle();
        args.putBoolean("is24Hour", is24Hour);
        args.putString("range", range);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.time_range_picker, null);
        final TimePicker start = (TimePicker) view.findViewById(R.id.timePickerStart);
        final TimePicker end = (TimePicker) view.findViewById(R.id.timePickerEnd);
        boolean is24Hour = getArguments().getBoolean("is24Hour");
        start.setIs24HourView(is24Hour);
        end.setIs24HourView(is24Hour);
        String range = getArguments().getString("range");
        if (!TextUtils.isEmpty(range) && !range.equalsIgnoreCase("null")) {
            String[] parts = range.split(",");
            start.setCurrentHour(Integer.parseInt(parts[0].trim()));
            start.setCurrentMinute(Integer.parseInt(parts[1].trim()));
            end.setCurrentHour(Integer.parseInt(parts[2].trim()));
            end.setCurrentMinute(Integer.parseInt(parts[3].trim()));
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.timerange_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing focus commits a value typed into a picker's field.
                        start.clearFocus();
                        end.clearFocus();
                        mListener.onTimeRangeSelected(start.getCurrentHour(), start.getCurrentMinute(),
                                end.getCurrentHour(), end.getCurrentMinute());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
