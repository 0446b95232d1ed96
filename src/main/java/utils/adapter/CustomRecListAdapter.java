/*
 * Binds a list of received contacts to row views, each showing a profile picture, the name, the
 * number, the formatted message time, an unread highlight and a mute icon. The adapter keeps two
 * lists. It displays the list handed to it and changes that list in place, and it holds a private
 * full copy that filter rebuilds the display from. updateRecentHistoryList replaces both lists
 * together and then tells the list view to redraw.
 */
package utils.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppConfig;

import com.bumptech.glide.Glide;

import common.GlobalClass;

import in.velsanor.buzzer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import utils.object.listobject.ReceivedContactInfo;

public class CustomRecListAdapter extends BaseAdapter{
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * This is the caller's list object, not a copy. filter and updateRecentHistoryList clear and
     * refill it in place, so the caller sees every change.
     */
    private List<ReceivedContactInfo> ReceivedHistoryitems;
    /**
     * The full, unfiltered set that filter draws its matches from. It must be refilled whenever
     * the data is replaced, or an empty query would bring back stale items.
     */
    private ArrayList<ReceivedContactInfo> arraylist;

    public CustomRecListAdapter(Activity activity, List<ReceivedContactInfo> items) {
        this.activity = activity;
        this.ReceivedHistoryitems = items;
        this.inflater = LayoutInflater.from(activity);
        arraylist = new ArrayList<ReceivedContactInfo>();
        arraylist.addAll(items);
    }
    public void updateRecentHistoryList(List<ReceivedContactInfo> newlist) {
        ReceivedHistoryitems.clear();
        ReceivedHistoryitems.addAll(newlist);
        arraylist.clear();
        arraylist.addAll(newlist);
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return ReceivedHistoryitems.size();
    }

    @Override
    public ReceivedContactInfo getItem(int location) {
        return ReceivedHistoryitems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes whenever filter removes rows above
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is normally set in the constructor, so this fallback to the system service
        // only runs if it is null.
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_rec_row, null);
            // The ViewHolder constructor stores itself as the view's tag.
            new ViewHolder(convertView);
        }
        // A recycled row still carries the holder it was given when it was first inflated, so the
        // findViewById lookups are done only once per row view.
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        ReceivedContactInfo m = getItem(position);
        // A ContactUserID of zero gets the plus-style default picture. Otherwise the remote photo
        // is loaded only when no image is set and ContactPhoto is neither empty nor the literal
        // text "null".
        if(m.ContactUserID!=0) {
            if (m.getImage() == null && !m.ContactPhoto.isEmpty() && !m.ContactPhoto.equals("null")) {
                String url = AppConfig.URL_PROFILEPICLOAD + m.ContactPhoto;
                // The URL is the profile-picture base URL with ContactPhoto appended, and the
                // default drawable shows while the image loads and if the load fails.
                Glide.with(activity.getApplicationContext()).load(url).centerCrop().placeholder(R.drawable.defaultprofile).crossFade().error(R.drawable.defaultprofile).into(holder.contact_icon);
            } else
                Glide.with(activity.getApplicationContext()).load(R.drawable.defaultprofile).into(holder.contact_icon);
        }
        else
            Glide.with(activity.getApplicationContext()).load(R.drawable.defaultprofileplus).into(holder.contact_icon);
        //set name
        if(m.getContactName().isEmpty())
            m.setContactName(GlobalClass.getContactName(activity.getApplicationContext(),m.ContactNumber));
        // An empty name was resolved from the number just above and written back into the item.
        // The lookup then happens once per item, and filter can match the resolved name, but only
        // for rows that have already been shown.
        holder.contact_name.setText(m.getContactName());
        //set number
        holder.contact_number.setText(m.getContactNumber());
        String messageTime=m.getMessageTime();
        messageTime= GlobalClass.ConvertDateTimeDisplayWithLocale(activity, messageTime);
        holder.lastMessageTime.setText(messageTime);
        // Both branches set all three colours because row views are reused. Without the else
        // branch, a highlighted colour would carry over to a read item.
        if(m.IsReadPending){
            holder.lastMessageTime.setTextColor(convertView.getResources().getColor(R.color.messageHighlight));
            holder.contact_name.setTextColor(convertView.getResources().getColor(R.color.messageHighlight));
            holder.contact_number.setTextColor(convertView.getResources().getColor(R.color.messageHighlight));
        }
        else{
            holder.lastMessageTime.setTextColor(convertView.getResources().getColor(R.color.black));
            holder.contact_name.setTextColor(convertView.getResources().getColor(R.color.black));
            holder.contact_number.setTextColor(convertView.getResources().getColor(R.color.black));
        }
        //Set mute icon
        SharedPreferences pref = activity.getSharedPreferences("userMutePreference",  activity.MODE_PRIVATE);
        // The mute flag is read from the private "userMutePreference" store, keyed by the contact
        // number; a missing key counts as not muted.
        boolean isMute = pref.getBoolean(m.ContactNumber, false);
        // Visibility is set in both cases so that a reused row never keeps the icon from another
        // contact.
        if(isMute)
            holder.imgMute.setVisibility(View.VISIBLE);
        else
            holder.imgMute.setVisibility(View.GONE);
        return convertView;
    }
    // Filter Class
    public void filter(String charText) {
        // Both the query and each name are lower-cased with the default locale, so matching
        // ignores case and looks anywhere in the name. For example, "ann" matches "Joanna".
        charText = charText.toLowerCase(Locale.getDefault());
        ReceivedHistoryitems.clear();
        // An empty query restores every item from the full copy, in its original order.
        if (charText.length() == 0) {
            ReceivedHistoryitems.addAll(arraylist);
        } else {
            for (ReceivedContactInfo wp : arraylist) {
                if (wp.getContactName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    ReceivedHistoryitems.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }
    /**
     * One holder is created for each inflated row. It caches the row's child views and registers
     * itself as the row's tag.
     */
    class ViewHolder{
        ImageView contact_icon;
        TextView contact_name,contact_number,lastMessageTime;
        ImageView imgMute;
        public ViewHolder(View view){
            contact_icon = (ImageView) view.findViewById(R.id.reccontact_icon);
            contact_name = (TextView) view.findViewById(R.id.reccontact_name);
            contact_number = (TextView) view.findViewById(R.id.reccontact_number);
            lastMessageTime= (TextView) view.findViewById(R.id.reclastMessageTime);
            imgMute= (ImageView) view.findViewById(R.id.imgMute);
            // getView reads the holder back with getTag, so this call is what makes the cached
            // views reachable.
            view.setTag(this);
        }
    }
}
