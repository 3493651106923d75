/*
 * Shows a searchable list of countries and hands the one the user taps back to the activity that
 * started it. Each country is one tab-separated text line from Util.loadCountrylist(), holding a
 * name, a dialling code and accepted phone number lengths at the INDEX_* positions. Typing in the
 * search box rebuilds the adapter's list from the full list, and the clear button empties the box.
 * A tap splits the tapped line and returns its code, name and lengths as extras with RESULT_OK
 * before finishing.
 */
package com.solbemex.fleetpro.common.teamchat.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.util.Util;

import java.util.Vector;

public class CountryListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    ListView listView;
    CountryCodeAdapter mAdapter;
    EditText mSearchText;
    /**
     * Full country list, kept unchanged while the user searches; filtering always builds new
     * Vectors and never edits this one.
     */
    Vector<String> mCountries = new Vector<String>();
    Button mClearSearch;
    
    /**
     * A record is split on the tab and read by these positions, so onItemClick needs at least five
     * fields in every line to reach INDEX_PHONE_LENGTH.
     */
    final static public String    COUNTRY_INFO_SEPERATOR = "\t";
    final static public int       INDEX_COUNTRY_CHAR = 0;
    final static public int       INDEX_COUNTRY_NAME = 1;
    final static public int       INDEX_COUNTRY_CODE = 2;
    final static public int       INDEX_CARRIER_CODE = 3;
    final static public int       INDEX_PHONE_LENGTH = 4;
    /**
     * Extra keys under which onItemClick returns the picked entry; RegisterActivity reads them
     * back in its onActivityResult.
     */
    final static public String    COUNTRY_CODE_KEY = "COUNTRY_CODE_KEY";
    final static public String    COUNTRY_NAME_KEY = "COUNTRY_NAME_KEY";
    final static public String    COUNTRY_LENGTH_KEY = "COUNTRY_LENGTH_KEY";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.select_search_list);
        
        listView = (ListView)findViewById(R.id.country_list);
        mAdapter = new CountryCodeAdapter();
        listView.setAdapter(mAdapter);
        init();
        
        mCountries = Util.loadCountrylist();
        // The adapter starts on the full list by sharing this same Vector object.
        mAdapter.countries = mCountries;
        
        setTitle(R.string.choose_country);

    }
    
    private void init() {
        listView.setOnItemClickListener(this);

        mClearSearch = (Button)findViewById(R.id.cancelsearch);
		mSearchText = (EditText)findViewById(R.id.search);
		mSearchText.addTextChangedListener(new TextWatcher() {
    		public void afterTextChanged(Editable s) {
    		}
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    		}
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    			
    			// Each change filters the full list again, not the last result, so deleting
    			// characters widens the matches again.
    			mAdapter.countries = filterList(s.toString());
    			mAdapter.notifyDataSetChanged();
    		} 
    	});
		
		mClearSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting empty text fires onTextChanged with "", which restores the full list and
				// hides this button.
				mSearchText.setText("");
				Util.hideKeySoftInput(CountryListActivity.this);
			}
		});
    }
    
    /**
     * Tests each whole line, case-insensitively, for the search text as a substring, so codes
     * match too: "44" keeps any line containing 44 in any field, and "" keeps every line. The
     * clear button is shown only while there is search text.
     */
    private Vector<String> filterList(String searchCondition) {
		
    	if (searchCondition.length() > 0) {
    		mClearSearch.setVisibility(Button.VISIBLE);
    	} else {
    		mClearSearch.setVisibility(Button.INVISIBLE);
    	}
    	
    	Vector<String> filterList = new Vector<String>();
    	for (int idx = 0; idx < mCountries.size(); idx++) {
    		String country = mCountries.get(idx);
    		if (country.toLowerCase().contains(searchCondition.toLowerCase()))
    			filterList.add(country);
    	}

		return filterList;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is consumed, by closing the screen; false lets other items take
        // default handling.
        boolean retValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                 break;
             default:
                 retValue = false;
                 break;
        }
        return retValue;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
        Intent retVal = new Intent();
        // The position refers to the list on screen, which may be filtered, so the record is taken
        // from the adapter's list, not from mCountries.
        String[] countryInfo = mAdapter.countries.get(index).split(COUNTRY_INFO_SEPERATOR);
        retVal.putExtra(COUNTRY_CODE_KEY, countryInfo[INDEX_COUNTRY_CODE]);
        retVal.putExtra(COUNTRY_NAME_KEY, countryInfo[INDEX_COUNTRY_NAME]);
        retVal.putExtra(COUNTRY_LENGTH_KEY, countryInfo[INDEX_PHONE_LENGTH]);
        setResult(RESULT_OK, retVal);
        finish();
    }


    /**
     * Lists whatever Vector is in countries; getItem and getItemId return placeholders, so rows
     * are read straight from that Vector.
     */
    class CountryCodeAdapter extends BaseAdapter {
        Vector<String> countries = new Vector<String>();
        
        
        public int getCount() {
            return countries.size();
        }
        
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * New rows are inflated once and keep their two TextViews as the view tag; recycled rows
         * reuse that tag. A record with code 44 shows its name on the left and "+44" on the right.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Item itemObj = null;
            View retView = convertView;
            if (null == retView) {
                retView = View.inflate(CountryListActivity.this, R.layout.singleline_2item, null);
                itemObj = new Item();
                itemObj.leftText = (TextView)retView.findViewById(R.id.lefttext);
                itemObj.rightText = (TextView)retView.findViewById(R.id.righttext);
                retView.setTag(itemObj);
            }
            
            String[] countryInfo = countries.get(position).split(COUNTRY_INFO_SEPERATOR);

            itemObj = (Item)retView.getTag();
            itemObj.leftText.setText(countryInfo[INDEX_COUNTRY_NAME]);
            itemObj.rightText.setText("+"+countryInfo[INDEX_COUNTRY_CODE]);
            
            return retView;
        }

        
        class Item {
            TextView    leftText;
            TextView    rightText;
            
        }

    }
   
}
