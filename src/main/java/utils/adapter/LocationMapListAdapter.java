/*
 * Lists location buzzes, showing an optional given place name, the place name, shortened contact
 * names and an icon that marks repeating buzzes. Each row's delete button opens a confirmation
 * dialog. Confirming posts a delete request to the server through the app's Volley queue, and a
 * shared progress dialog stays up until the reply or error arrives. When the server reports
 * success, the hosting MainActivity refreshes its map for that buzz's queue id.
 * updateLocationMapList replaces the data in place and redraws.
 */
package utils.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.AppConfig;
import app.AppController;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import common.GlobalClass;

import in.velsanor.buzzer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.MainActivity;

import utils.object.DeleteLocationBuzz;
import utils.object.LocationBuzz;

public class LocationMapListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * This is the caller's list object, not a copy; updateLocationMapList clears and refills it in
     * place.
     */
    private List<LocationBuzz> LocationBuzzes;
    private ArrayList<LocationBuzz> arraylist;
    /**
     * One progress dialog is created per adapter and shared by every delete request. It is not
     * cancelable, so the user cannot dismiss it while a request is pending.
     */
    private ProgressDialog pDialog;

    public LocationMapListAdapter(Activity activity, List<LocationBuzz> items) {
        this.activity = activity;
        this.LocationBuzzes = items;
        this.inflater = LayoutInflater.from(activity);
        arraylist = new ArrayList<LocationBuzz>();
        arraylist.addAll(items);
        pDialog = new ProgressDialog(activity);
        pDialog.setCancelable(false);
    }

    public void updateLocationMapList(List<LocationBuzz> newlist) {
        LocationBuzzes.clear();
        LocationBuzzes.addAll(newlist);
        arraylist.clear();
        arraylist.addAll(newlist);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return LocationBuzzes.size();
    }

    @Override
    public LocationBuzz getItem(int location) {
        return LocationBuzzes.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_locationmap_row, null);
            new ViewHolder(convertView);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        LocationBuzz m = getItem(position);
        // Visibility is set in both branches because row views are reused; an empty GivenPlaceName
        // hides the label.
        if (m.GivenPlaceName.isEmpty())
            holder.location_GivenPlaceName.setVisibility(View.GONE);
        else
            holder.location_GivenPlaceName.setVisibility(View.VISIBLE);
        holder.location_GivenPlaceName.setText(m.GivenPlaceName);
        // ContactName holds comma-separated names, and more than two are shortened. For example,
        // "Ann,Bob,Cid" becomes "Ann,Bob,...", while "Ann,Bob" is shown as it is.
        final String[] names = m.ContactName.split(",");
        String title = "";
        if (names.length > 2)
            title = names[0] + "," + names[1] + ",...";
        else
            title = m.ContactName;

        holder.location_PlaceName.setText(m.PlaceName);
        holder.location_ContactName.setText(title);
        if (m.isRepeat)
            holder.Location_icon.setImageResource(R.mipmap.ic_action_placerepeat);
        else
            holder.Location_icon.setImageResource(R.mipmap.ic_action_place_button);

        // A new listener is attached on every bind and does not capture position. It works out the
        // position from the view tree at click time, so a reused row deletes the item it is
        // showing now.
        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The casts assume the button's direct parent is the row root and that the row
                // sits directly in a ListView; a different layout nesting would throw
                // ClassCastException here.
                View parentRow = (View) v.getParent();
                ListView listView = (ListView) parentRow.getParent();
                final int position = listView.getPositionForView(parentRow);
                LocationBuzz locationBuzz = getItem(position);
                ShowDeleteDialog(locationBuzz);
            }
        });
        return convertView;
    }

    private void ShowDeleteDialog(final LocationBuzz locationBuzz) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String message = activity.getString(R.string.strLocationDelete);
        // OK starts the server delete and logs an analytics event, while Cancel only closes the
        // dialog.
        builder.setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        DeleteBuzz(locationBuzz);
                        AppController.getInstance().trackEvent("Map", "Delete existing marker", "User has deleted marker.");
                        d.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.cancel();
                    }
                });
// create alert dialog
        AlertDialog alertDialog = builder.create();
// show it
        alertDialog.show();
    }

    /**
     * Shows the progress dialog, then queues a POST that names the buzz by its BuzzerId. The
     * success and error callbacks below are the only places the dialog is hidden.
     */
    private void DeleteBuzz(final LocationBuzz locationBuzz) {
        pDialog.setMessage("Deleting ...");
        showDialog();
        String tag_string_req = "req_deleteLocations";
        Gson gson = new Gson();
        DeleteLocationBuzz deleteLocationBuzz = new DeleteLocationBuzz();

        deleteLocationBuzz.buzzerIds = locationBuzz.BuzzerId;
        String deleteLocation = gson.toJson(deleteLocationBuzz);

        // Volley sends the map from getParams as form fields in the POST body.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_REQUESTDELETELOCATION, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The server replies with a quoted integer, e.g. "\"1\"" becomes 1; only 1
                // refreshes the map, which needs the activity to be a MainActivity. A reply
                // that is not a number hides the dialog and shows the service error message.
                int ret;
                try {
                    ret = Integer.parseInt(response.replace("\"", ""));
                } catch (NumberFormatException e) {
                    hideDialog();
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.apidown), Toast.LENGTH_LONG).show();
                    return;
                }
                // Any other number hides the dialog without a refresh or a message.
                if (ret == 1)
                    ((MainActivity) activity).RefreshMap(locationBuzz.LocationBuzzQueueId);
                hideDialog();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures hide the dialog first and then pass the error to
                // GlobalClass.HandleError.
                hideDialog();
                GlobalClass.HandleError(activity, error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                // The server receives a fixed "deletehistory" tag and the buzz's id.
                params.put("tag", "deletehistory");
                params.put("buzzerId", locationBuzz.BuzzerId);
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * The isShowing guard lets callers call this freely without showing the dialog twice.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * The guard means a second reply or error path does no harm if the dialog is already closed.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Caches the row's icon, text fields and delete button, and stores itself as the row's tag for
     * reuse.
     */
    class ViewHolder {
        ImageView Location_icon;
        TextView location_GivenPlaceName, location_PlaceName, location_ContactName;
        ImageButton btn_delete;

        public ViewHolder(View view) {
            Location_icon = (ImageView) view.findViewById(R.id.Location_icon);
            location_GivenPlaceName = (TextView) view.findViewById(R.id.location_GivenPlaceName);
            location_PlaceName = (TextView) view.findViewById(R.id.location_PlaceName);
            location_ContactName = (TextView) view.findViewById(R.id.location_ContactName);
            btn_delete = (ImageButton) view.findViewById(R.id.btnDelete);
            view.setTag(this);
        }
    }
}
