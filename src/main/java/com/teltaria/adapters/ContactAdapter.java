/*
 * Shows a checkable list of contacts, each with a name and phone number, and remembers which rows
 * are checked by list position. getSelectedContacts returns the chosen contacts, and
 * clearSelectedContacts resets the choice.
 */
package com.teltaria.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.teltaria.models.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends ArrayAdapter<Contact> {
    private static final String LOG_TAG = "ContactAdapter";
    private Context context;
    private List<Contact> contacts;
    /**
     * Checked state keyed by position; positions never touched have no entry and count as
     * unchecked.
     */
    private SparseArray<Boolean> checked = new SparseArray<Boolean>();
    private List<Integer> selectedPos;

    static class ContactHolder{
        TextView tvName;
        TextView tvPhone;
        CheckBox checkbox;

    }

    public ContactAdapter(Context context, int resource, List<Contact> objects) {
        super(context, resource, objects);
        this.context = context;
        this.contacts = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        ContactHolder h;
        if(v == null){
            LayoutInflater vi = ((Activity)context).getLayoutInflater();
            v = vi.inflate(R.layout.lv_contacts, null);
            h = new ContactHolder();

            h.tvName = (TextView) v.findViewById(R.id.contact_name);

            h.tvPhone = (TextView)v.findViewById(R.id.contact_phone);

            h.checkbox = (CheckBox) v.findViewById(R.id.contact_checkbox);

            v.setTag(h);
        }
        else{
            h = (ContactHolder)v.getTag();
        }

        Contact contact = contacts.get(position);
        h.tvName.setText(contact.name);
        h.tvPhone.setText(contact.phone);
        // The listener is replaced before setChecked, so the state restored here is recorded for
        // this position and not for the position the recycled row showed before.
        h.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checked.put(position, isChecked);
            }
        });
        Boolean isChecked = checked.get(position);
        if(isChecked != null && isChecked)
            h.checkbox.setChecked(true);
        else
            h.checkbox.setChecked(false);

        return v;
    }

    /**
     * Appends to the same list the adapter was built with, so existing positions and their checked
     * state stay in place.
     */
    public void addAll(List<Contact> contacts){
        this.contacts.addAll(contacts);
        this.notifyDataSetChanged();
    }

    public void clearSelectedContacts(){
        checked.clear();
        notifyDataSetChanged();
    }

    public List<Contact> getSelectedContacts(){
        List<Contact> selected = new ArrayList<Contact>();
        int size = checked.size();
        // SparseArray keys are sorted, so contacts come back in list order; because selections
        // follow positions, they must still match the contacts list when this runs.
        for(int i = 0; i < size; i++){
            int key = checked.keyAt(i);
            Boolean isChecked = checked.get(key);
            if(isChecked != null && isChecked){
                selected.add(contacts.get(key));
            }
        }

        return selected;
    }

    @Override
    public int getCount() {
        return this.contacts.size();
    }
}
