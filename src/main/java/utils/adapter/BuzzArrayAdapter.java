/*
 * Binds chat messages to the rows of a list. add and clear record each message in a private list
 * that getCount and getItem read. getView fills a recycled or newly inflated row from the message
 * at that position. Two flags on the message choose the row's look: left picks the received bubble
 * and left alignment, otherwise the sent bubble and right alignment, and isLocationBuzz picks
 * between place name, time and address views and a plain layout. On sent rows the sent and
 * delivered flags drive two tick icons, and a ContactUserId of 0 swaps the ticks for the SMS text
 * line.
 */
package utils.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import custom.CircleImageView;

import in.velsanor.buzzer.R;

import java.util.ArrayList;
import java.util.List;

import ui.person.BuzzMessage;

public class BuzzArrayAdapter extends ArrayAdapter<BuzzMessage> {

    /**
     * The row views are held in fields, not in a holder, so each getView call looks them up again
     * in its own row and overwrites these fields; they only point at the last row bound.
     */
    private TextView chatText, txtReachTime, txtPlace, txtPlaceAddress, txtSMSText;
    /**
     * Only add and clear keep this list in step with the superclass's list. getCount and getItem
     * read this one, so items given to other ArrayAdapter methods are not counted or shown.
     */
    private List<BuzzMessage> chatMessageList = new ArrayList<BuzzMessage>();
    private LinearLayout singleMessageMain, singleMessageContainer;
    private RelativeLayout imgCheck;
    private ImageView imgCheck1, imgCheck2;
    private ImageView imageView;

    CircleImageView contactIcon;

    /**
     * The resource id goes to ArrayAdapter, but getView always inflates activity_buzzpersonsingle
     * itself.
     */
    public BuzzArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public void add(BuzzMessage object) {
        // Stored here and also passed to the superclass, so both lists grow together.
        chatMessageList.add(object);
        super.add(object);
    }

    @Override
    public void clear() {
        chatMessageList.clear();
        super.clear();
    }

    @Override
    public int getCount() {
        return this.chatMessageList.size();
    }

    @Override
    public BuzzMessage getItem(int index) {
        // An index outside 0 to getCount()-1 throws IndexOutOfBoundsException from the list.
        return this.chatMessageList.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Inflates only when the list view has no row to recycle. Passing parent with false gives
        // the row the parent's layout params without attaching it.
        if (row == null) {

            LayoutInflater inflater = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.activity_buzzpersonsingle, parent, false);
        }

        // Every child view is looked up on each call because a recycled row may come from any
        // earlier position.
        singleMessageContainer = (LinearLayout) row
                .findViewById(R.id.singleMessageContainer);
        singleMessageMain = (LinearLayout) row
                .findViewById(R.id.singleMessageMain);
        imgCheck = (RelativeLayout) row.findViewById(R.id.imgCheck);
        BuzzMessage chatMessageObj = getItem(position);

        contactIcon = (CircleImageView) row.findViewById(R.id.contact_icon);
        chatText = (TextView) row.findViewById(R.id.singleMessage);
        imageView = (ImageView) row.findViewById(R.id.imgsingleMessageLocation);

        txtPlace = (TextView) row.findViewById(R.id.txtPlace);
        txtReachTime = (TextView) row.findViewById(R.id.txtReachTime);
        txtPlaceAddress = (TextView) row.findViewById(R.id.txtPlaceAddress);
        imgCheck1 = (ImageView) row.findViewById(R.id.imgCheck1);
        imgCheck2 = (ImageView) row.findViewById(R.id.imgCheck2);

        txtSMSText = (TextView) row.findViewById(R.id.txtSMSText);
        // Bubble background, applied once the layout params are set
        int resId;


        // On a sent message both ticks are hidden first, so a recycled row drops stale ticks, and
        // each tick is shown again only when its flag holds.
        if (!chatMessageObj.left) {
            imgCheck1.setVisibility(View.GONE);
            imgCheck2.setVisibility(View.GONE);

            // A location buzz on the sent side uses the b_al bubble and makes the place views
            // visible, since a plain row reused here would have hidden them.
            if (chatMessageObj.isLocationBuzz) {
                resId = R.drawable.b_al;

                imageView.setImageResource(R.mipmap.ic_action_place_button);
                txtPlace.setVisibility(View.VISIBLE);
                txtReachTime.setVisibility(View.VISIBLE);
                txtPlaceAddress.setVisibility(View.VISIBLE);
                // Once the message is sent or delivered, the title is GivenPlaceName and the time
                // line reads "At " plus SendTime. Before that the row collapses to one line built
                // from PlaceName and SendTime, e.g. PlaceName "Home" and SendTime "10:30" give
                // "Set Home at 10:30".
                if (chatMessageObj.isBuzzSent || chatMessageObj.isBuzzDelivered) {
                    String Places = chatMessageObj.GivenPlaceName;
                    // A placeAddress of "0" hides the address line. Any other value shows
                    // PlaceName there, not placeAddress itself.
                    if (chatMessageObj.placeAddress.equals("0")) {
                        txtPlaceAddress.setVisibility(View.GONE);
                    } else {
                        txtPlaceAddress.setText(chatMessageObj.PlaceName);
                    }

                    txtPlace.setText(Places);
                    txtReachTime.setText("At " + chatMessageObj.SendTime);
                } else {
                    txtReachTime.setVisibility(View.GONE);
                    txtPlaceAddress.setVisibility(View.GONE);
                    txtPlace.setText("Set " + chatMessageObj.PlaceName + " at " + chatMessageObj.SendTime);
                }

                // Sent and delivered ticks
                imgCheck1.setImageResource(R.mipmap.ic_check_black_12dp);
                imgCheck2.setImageResource(R.mipmap.ic_check_black_12dp);
                // Example: sent but not delivered shows only imgCheck1, a single tick, and sent
                // and delivered shows both.
                if (chatMessageObj.isBuzzSent) {
                    imgCheck1.setVisibility(View.VISIBLE);
                }
                if (chatMessageObj.isBuzzDelivered) {
                    imgCheck2.setVisibility(View.VISIBLE);
                }

                txtSMSText.setVisibility(View.GONE);
                // A ContactUserId of 0 overrides the flags: both ticks hide and the SMS line shows
                // in black. It is white on the plain sent bubble below.
                if (chatMessageObj.ContactUserId == 0) {
                    imgCheck1.setVisibility(View.GONE);
                    imgCheck2.setVisibility(View.GONE);
                    txtSMSText.setVisibility(View.VISIBLE);
                    txtSMSText.setTextColor(row.getResources().getColor(R.color.black));

                }

            } else {
                // A plain sent buzz uses the b_a bubble, hides the place views and clears their
                // text, so nothing stale shows if the row is reused for a location buzz.
                resId = R.drawable.b_a;

                imageView.setImageResource(R.mipmap.ic_action_buzz_button);
                txtPlace.setVisibility(View.GONE);
                txtReachTime.setVisibility(View.GONE);
                txtPlaceAddress.setVisibility(View.GONE);
                txtPlace.setText("");
                txtReachTime.setText("");
                txtPlaceAddress.setText("");

                // These use white tick icons where location rows use black. Their visibility
                // follows the same sent and delivered rules.
                imgCheck1.setImageResource(R.mipmap.ic_check_white_12dp);
                imgCheck2.setImageResource(R.mipmap.ic_check_white_12dp);
                if (chatMessageObj.isBuzzSent) {
                    imgCheck1.setVisibility(View.VISIBLE);
                }
                if (chatMessageObj.isBuzzDelivered) {
                    imgCheck2.setVisibility(View.VISIBLE);
                }

                txtSMSText.setVisibility(View.GONE);
                if (chatMessageObj.ContactUserId == 0) {
                    imgCheck1.setVisibility(View.GONE);
                    imgCheck2.setVisibility(View.GONE);
                    txtSMSText.setVisibility(View.VISIBLE);
                    txtSMSText.setTextColor(row.getResources().getColor(R.color.white));

                }
            }

        } else {

            // Received messages never show ticks and always use the c_a bubble, whatever their
            // sent or delivered flags say.
            imgCheck1.setVisibility(View.GONE);
            imgCheck2.setVisibility(View.GONE);
            resId = R.drawable.c_a;
            if (chatMessageObj.isLocationBuzz) {
                imageView.setImageResource(R.mipmap.ic_action_place_button);
                txtPlace.setVisibility(View.VISIBLE);
                txtReachTime.setVisibility(View.VISIBLE);
                txtPlaceAddress.setVisibility(View.VISIBLE);
                // Same place-text rules as on the sent side: the GivenPlaceName title after
                // sending, the one-line "Set … at …" text before.
                if (chatMessageObj.isBuzzSent || chatMessageObj.isBuzzDelivered) {
                    String Places = chatMessageObj.GivenPlaceName;
                    if (chatMessageObj.placeAddress.equals("0")) {
                        txtPlaceAddress.setVisibility(View.GONE);
                    } else {
                        txtPlaceAddress.setText(chatMessageObj.PlaceName);
                    }

                    txtPlace.setText(Places);
                    txtReachTime.setText("At " + chatMessageObj.SendTime);
                } else {
                    txtReachTime.setVisibility(View.GONE);
                    txtPlaceAddress.setVisibility(View.GONE);
                    txtPlace.setText("Set " + chatMessageObj.PlaceName + " at " + chatMessageObj.SendTime);
                }


            } else {
                imageView.setImageResource(R.mipmap.ic_action_buzz_button);
                txtPlace.setVisibility(View.GONE);
                txtReachTime.setVisibility(View.GONE);
                txtPlaceAddress.setVisibility(View.GONE);
                txtPlace.setText("");
                txtReachTime.setText("");
                txtPlaceAddress.setText("");
            }
            // The SMS line is hidden unless ContactUserId is 0, and on received rows it is always
            // black.
            txtSMSText.setVisibility(View.GONE);
            if (chatMessageObj.ContactUserId == 0) {
                imgCheck1.setVisibility(View.GONE);
                imgCheck2.setVisibility(View.GONE);

                txtSMSText.setVisibility(View.VISIBLE);
                txtSMSText.setTextColor(row.getResources().getColor(R.color.black));
            }
        }


        // Wraps the bubble to its content and pins it left for received and right for sent. Fresh
        // params on each bind replace any gravity left from a recycled row.
        LinearLayout.LayoutParams layparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layparams.gravity = chatMessageObj.left ? Gravity.LEFT : Gravity.RIGHT;
        singleMessageContainer.setLayoutParams(layparams);
        singleMessageContainer.setBackgroundResource(resId);

        // Received messages align left, sent messages align right
        singleMessageMain.setGravity(chatMessageObj.left ? Gravity.LEFT : Gravity.RIGHT);

        chatText.setText(chatMessageObj.message);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 10-pixel margin goes on the same side as the alignment, and the opposite margin stays
        // 0, so a reused row never keeps both.
        if (chatMessageObj.left) {
            params.leftMargin = 10;
        } else {
            params.rightMargin = 10;
        }
        params.gravity = chatMessageObj.left ? Gravity.LEFT : Gravity.RIGHT;
        chatText.setLayoutParams(params);

        return row;
    }

    /**
     * Decodes the whole array as one image. BitmapFactory returns null when the bytes cannot be
     * decoded, and a null array throws on reading its length.
     */
    public Bitmap decodeToBitmap(byte[] decodedByte) {
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

}
