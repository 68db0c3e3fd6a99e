/*
 * Lists the phone's contacts that have numbers and sends invitations to the ones the user selects.
 * onCreate reads a JSON list cached in the default SharedPreferences under CONTACTS. When that is
 * empty, ContactsGetter queries the contacts provider on a background thread, and
 * saveContactsToStorage shows the rows and writes them back to the cache. sendInvite posts the
 * adapter's selected contacts through MiscManager and swaps the action bar's submit icon for a
 * progress bar until the success or error listener restores it.
 */
package com.teltaria.spotlight;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import co.vuid.spotlight.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltaria.adapters.ContactAdapter;
import com.teltaria.models.Contact;
import com.teltaria.networking.MiscManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends BaseActivity {

	private static final String LOG_TAG = "ContactsActivity";
	private ListView lv;
	private LinearLayout loadingView;
	private ContactAdapter cAdapter;
	public static final String CONTACTS = "CONTACTS";	
	private List<Contact> allContacts = new ArrayList<Contact>();
	private ImageView submit;
	private ProgressBar progressBar;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        
        setActionBar();
        
        lv = (ListView)findViewById(R.id.contact_lv);
        loadingView = (LinearLayout)findViewById(R.id.contact_loading);
        cAdapter = new ContactAdapter(this, R.layout.lv_contacts, allContacts);
        lv.setAdapter(cAdapter);
        
        String contacts = checkPrefsForContacts(this);

        // The empty string is checkPrefsForContacts' default and means no cache. A cached list
        // skips the provider query entirely, so new phone contacts show up only after
        // retrieveContacts runs again.
        if(contacts.isEmpty()) {
        	retrieveContacts(null);    
        } else {
        	loadingView.setVisibility(View.GONE);
           	Gson gson = new Gson();
        	// The TypeToken carries the generic List<Contact> type so Gson builds Contact elements
        	// rather than generic maps.
        	Type type = new TypeToken<List<Contact>>() {}.getType();
           	allContacts = gson.fromJson(contacts, type);

           	cAdapter.addAll(allContacts);
        }        
    }


    public static String checkPrefsForContacts(Context context) {
       	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);  
       	// check if contacts exist locally
       	return prefs.getString(CONTACTS, "");
    }
    
    /**
     * Takes a View so it can be bound as a layout click handler. It hides the list and shows the
     * loading view; saveContactsToStorage reverses both when the task finishes.
     */
    public void retrieveContacts(View v) {
    	lv.setVisibility(View.GONE);
    	loadingView.setVisibility(View.VISIBLE);
    	new ContactsGetter().execute();
    }
    
	private void setActionBar() {
		ActionBar ab = getActionBar();
		ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowCustomEnabled(true);  
        ab.setDisplayShowHomeEnabled(false);
		// Passing only DISPLAY_SHOW_CUSTOM replaces every display flag, so just the custom view
		// inflated below is shown.
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        View abView = getLayoutInflater().inflate(R.layout.ab_contacts, null);

		submit = (ImageView)abView.findViewById(R.id.ab_invite_submit);
		progressBar = (ProgressBar)abView.findViewById(R.id.ab_invite_progress);
        ab.setCustomView(abView);
        
	}
    
    private void saveContactsToStorage(List<Contact> contacts) {
    	loadingView.setVisibility(View.GONE);
    	lv.setVisibility(View.VISIBLE);
    	allContacts = contacts;
    	// Clearing first makes a refresh replace the rows rather than append to them.
    	cAdapter.clear();
    	cAdapter.notifyDataSetChanged();
    	cAdapter.addAll(allContacts);
    	    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	Gson gson = new Gson();
    	String jsonContacts = gson.toJson(allContacts);
    	// apply writes in the background; this JSON is what onCreate reads back on the next
    	// launch.
    	prefs.edit().putString(CONTACTS, jsonContacts).apply();
    }
    
	
    public void sendInvite(View v) {
    	List<Contact> selectedContacts = cAdapter.getSelectedContacts();
    	if(selectedContacts.size() == 0) {
    		Toast.makeText(this, "You haven't selected any contacts", Toast.LENGTH_SHORT).show();
    	} else {
	    	Gson gson = new Gson();
	    	String jsonContacts = gson.toJson(selectedContacts);
	    	// Gson's array output is spliced into an object literal and reparsed, so MiscManager
	    	// receives a JSONObject whose contacts key holds the selected entries. A JSONException
	    	// is only printed, and the buttons stay unchanged.
	    	String jsonData = "{ \"contacts\": " + jsonContacts + " }";
	    	try {
		    	JSONObject data = new JSONObject(jsonData);
		    	MiscManager.sendInvites(data, createSendInvitesCallback(), createErrorListener());
		    	// The submit icon is hidden only after the request is handed off; both listeners
		    	// below restore it.
		    	submit.setVisibility(View.GONE);
		    	progressBar.setVisibility(View.VISIBLE);
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}
    	}
    	
    }
	
	private Response.Listener<JSONObject> createSendInvitesCallback() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				submit.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(ContactsActivity.this, "Invitations sent", Toast.LENGTH_SHORT).show();
				// Selections are cleared only on success; after a network error they stay, so the
				// same invite can be sent again.
				cAdapter.clearSelectedContacts();
			}
		};
	}
	
	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				submit.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(ContactsActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
			}
		};
	}
    
    private class ContactsGetter extends AsyncTask<Void, Void, List<Contact>> {

    	
		@Override
		protected List<Contact> doInBackground(Void... params) {
	        ContentResolver cr = getContentResolver();
	        // Contacts come sorted by display name. Each phone number becomes its own Contact, so
	        // a contact with two numbers appears twice under the same name.
	        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, 
	                ContactsContract.Contacts.DISPLAY_NAME + " ASC");
	        List<Contact> contacts = new ArrayList<Contact>();
	        if (cursor.getCount() > 0) {
	            while (cursor.moveToNext()) {
	                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
	                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	                // HAS_PHONE_NUMBER is read as text and parsed. Contacts without a number never
	                // get the inner phone query and are left out.
	                if (Integer.parseInt(cursor.getString(
	                        cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
	                    Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
	                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ", 
	                            new String[]{id}, null);
	                    while (phoneCursor.moveToNext()) {
	                        String phoneNo = phoneCursor.getString(phoneCursor.getColumnIndex(
	                                ContactsContract.CommonDataKinds.Phone.NUMBER));
	                        contacts.add(new Contact(name, phoneNo));
	                    }
	                    phoneCursor.close();
	                }
	            }
	        }
	        cursor.close();
	        return contacts;
		}

		@Override
		protected void onPostExecute(List<Contact> contacts) {
			// onPostExecute runs on the UI thread, which is what allows saveContactsToStorage to
			// touch views and the adapter.
			saveContactsToStorage(contacts);
		}
		
	
		
    }

}
