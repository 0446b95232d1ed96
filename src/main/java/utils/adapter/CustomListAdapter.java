/*
 * Shows phone contacts with avatar, name, number, mute icon and an invite checkbox, and keeps each
 * checkbox state on its UserContactInfo. getView binds rows from the shown list, while filter and
 * updateContactList rebuild that list from the full copy. A checkbox change sets the contact's
 * selected flag and shows or hides the activity's floating button, scanning the full copy so that
 * hidden selections still count.
 */
package utils.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppConfig;

import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;

import custom.CircleImageView;

import in.velsanor.buzzer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import utils.object.listobject.UserContactInfo;

/**
 * Contact list with an invite checkbox per row. PhoneContactItems is the caller's list, shown and
 * changed in place. arraylist is a private full copy that filter rebuilds the shown list from.
 */
public class CustomListAdapter extends BaseAdapter {


    public Activity activity;
    private LayoutInflater inflater;
    private List<UserContactInfo> PhoneContactItems;
    private ArrayList<UserContactInfo> arraylist;
    ProgressDialog pDialog;

    /**
     * The shown list is the caller's own object, so changes made later by filter or
     * updateContactList are visible to the caller. The full copy starts with the same item
     * references.
     */
    public CustomListAdapter(Activity activity, List<UserContactInfo> PhoneContactItems) {
        this.activity = activity;
        this.PhoneContactItems = PhoneContactItems;
        this.inflater = LayoutInflater.from(activity);
        this.arraylist = new ArrayList<UserContactInfo>();
        this.arraylist.addAll(PhoneContactItems);
        pDialog = new ProgressDialog(activity);
        pDialog.setCancelable(false);
    }


    /**
     * Both lists are refilled from newlist before the redraw, so any filter in effect is dropped
     * and every contact shows.
     */
    public void updateContactList(List<UserContactInfo> newlist) {
        PhoneContactItems.clear();
        PhoneContactItems.addAll(newlist);
        arraylist.clear();
        arraylist.addAll(newlist);

        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return PhoneContactItems.size();
    }

    @Override
    public UserContactInfo getItem(int location) {
        return PhoneContactItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever filter changes the shown list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Falls back to the activity's inflater service if the one made in the constructor is
        // null.
        if (inflater == null) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        if (convertView == null) {
            // With a null parent, the layout params of the XML root are not applied to the row.
            convertView = inflater.inflate(R.layout.list_row, null);
            // the holder attaches itself to the view as its tag
            new ViewHolder(convertView);


        }
        // Works for new and recycled rows alike, since the holder sets the tag when the row is
        // made.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        UserContactInfo m = getItem(position);

        //logic for checking buzz users and non buzz users

        if (m.ContactUserId != 0) {

            // A contact with a ContactUserId other than 0 gets its profile picture only when
            // getImage() is null and ContactProfileImage is neither empty nor the text "null".
            // Otherwise it gets the default avatar.
            if (m.getImage() == null && !(m.ContactProfileImage.isEmpty()) && !m.ContactProfileImage.equals("null")) {
                // The picture URL is the configured base URL with the image name appended. Glide
                // shows the default avatar while loading and on error.
                String profileUrl = AppConfig.URL_PROFILEPICLOAD;
                profileUrl = profileUrl + (m.ContactProfileImage);

                Glide.with(activity.getApplicationContext()).load(profileUrl).centerCrop().placeholder(R.drawable.defaultprofile).crossFade().error(R.drawable.defaultprofile).into(holder.contact_icon);

            } else {

                Glide.with(activity.getApplicationContext()).load(R.drawable.defaultprofile).into(holder.contact_icon);
            }

        } else {

            // A ContactUserId of 0 gets the plus avatar. Every branch loads into the same view, so
            // a recycled row never keeps another contact's image.
            Glide.with(activity.getApplicationContext()).load(R.drawable.defaultprofileplus).into(holder.contact_icon);
        }


        if (m.HasInstalled) {
            holder.btnInvite.setVisibility(View.GONE);
        } else {
            holder.btnInvite.setVisibility(View.VISIBLE);
        }

        // The tag is set before setChecked because a recycled row still carries the previous
        // listener. If setChecked fires that listener, it reads this new position and writes back
        // the value m already holds.
        holder.btnInvite.setTag(position);

        holder.btnInvite.setChecked(m.isSelected());

        holder.btnInvite.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // The position indexes the shown, possibly filtered list. The flag lands
                        // on the contact object itself, which the full copy holds too.
                        int getPosition = (Integer) buttonView.getTag();

                        PhoneContactItems.get(getPosition).setSelected(buttonView.isChecked());
                        // The button is looked up in the activity on each change and may be
                        // absent, hence the null checks.
                        FloatingActionButton floatButton = (FloatingActionButton) activity.findViewById(R.id.fab);
                        // Checking any row shows the button at once. Unchecking scans every
                        // contact, filtered out or not, and hides it only when none stays selected.
                        if (floatButton != null && isChecked) {
                            floatButton.setVisibility(View.VISIBLE);
                        }


                        if (!isChecked) {
                            boolean fab_visible = false;
                            for (int i = 0; i < arraylist.size(); i++) {
                                if (arraylist.get(i).isSelected()) {
                                    fab_visible = true;
                                    break;
                                }
                            }
                            if (floatButton != null) {
                                if (fab_visible) {
                                    floatButton.setVisibility(View.VISIBLE);
                                } else {
                                    floatButton.setVisibility(View.GONE);
                                }
                            }
                        }


                    }
                });

        // Cleared on every bind so a recycled row never shows old status text.
        holder.contact_Status.setText("");
        holder.contact_name.setText(m.ContactName);
        holder.contact_number.setText(m.ContactNumber);
        // Mute state is read on each bind from the userMutePreference preferences, keyed by
        // contact number. A number with no entry counts as not muted.
        SharedPreferences pref = activity.getSharedPreferences("userMutePreference", Context.MODE_PRIVATE);

        boolean isMute = pref.getBoolean(m.ContactNumber, false);

        if (isMute) {
            holder.imgMute.setVisibility(View.VISIBLE);
        } else {
            holder.imgMute.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Looks up each child view once per inflated row and stores itself as the row's tag for reuse.
     */
    class ViewHolder {
        CircleImageView contact_icon;
        TextView contact_name, contact_number,contact_Status;
        CheckBox btnInvite;
        ImageView imgMute;


        public ViewHolder(View v) {
            contact_icon = (CircleImageView) v.findViewById(R.id.contact_icon);
            contact_name = (TextView) v.findViewById(R.id.contact_name);
            contact_number = (TextView) v.findViewById(R.id.contact_number);
            contact_Status = (TextView) v.findViewById(R.id.contact_Status);
            imgMute = (ImageView) v.findViewById(R.id.imgMute);
            btnInvite = (CheckBox) v.findViewById(R.id.btn_invite);
            v.setTag(this);
        }
    }

    /**
     * Lowercases the query in the default locale and keeps contacts whose lowercased name contains
     * it. For example, "AN" becomes "an" and keeps "Banana" and "Mango" but not "Lemon". An empty
     * query restores every contact.
     */
    public List<UserContactInfo> filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        // The shown list is rebuilt in place and returned as the same object. filter does not call
        // notifyDataSetChanged, so the list view redraws only when the caller does.
        PhoneContactItems.clear();
        if (charText.length() == 0) {
            PhoneContactItems.addAll(arraylist);
        } else {
            for (UserContactInfo wp : arraylist) {
                if (wp.ContactName.toLowerCase(Locale.getDefault()).contains(charText)) {
                    PhoneContactItems.add(wp);
                }
            }
        }
        return PhoneContactItems;
    }


}
