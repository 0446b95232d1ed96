package utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import in.velsanor.buzzer.R;

import utils.object.UserContactLight;

/**
 * The recipients field of the save-place screen: each contact picked from the drop-down becomes a
 * chip showing its name.
 */
public class ContactsCompletionView extends TokenCompleteTextView<UserContactLight> {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(UserContactLight contact) {
        TextView token = (TextView) LayoutInflater.from(getContext())
                .inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
        token.setText(contact.ContactName);
        return token;
    }

    /**
     * Only phone-book contacts can be recipients, so typed text that matches none makes no chip.
     */
    @Override
    protected UserContactLight defaultObject(String completionText) {
        return null;
    }
}
