/*
 * Lets the user pick an email contact and returns the choice to the calling activity.
 * Util.getEmailList supplies entries that each hold a name and an email separated by a newline.
 * The activity loads them on its own worker thread (run) while a progress dialog shows.
 * mContactInfo keeps the full list, and the adapter's emailNames holds the currently filtered view
 * that the list draws. Typing in the search box refilters case-insensitively, and tapping a row
 * returns the name and email with RESULT_OK.
 */
package com.solbemex.fleetpro.common.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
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

/**
 * Show Email contacts list for user pick up
 *
 */
public class EmailContactsActivity extends BaseActivity implements AdapterView.OnItemClickListener, Runnable
{

    /**
     * Extra key that carries the chosen name in the result intent; KEY_CONTACT_EMAIL carries the
     * email.
     */
    public final static String KEY_CONTACT_NAME      = "KEY_CONTACT_NAME";

    public final static String KEY_CONTACT_EMAIL    = "KEY_CONTACT_EMAIL";

    /**
     * Positions in the array produced by splitting an entry on "\n": the name comes first, then
     * the email.
     */
    public final static int INDEX_NAME           = 0;

    public final static int INDEX_EMAIL          = 1;

    ListView                 listView;

    EmailListAdapter         mAdapter;

    Button                   mClearSearch;

    EditText                 mSearchText;

    /**
     * The full, unfiltered list. It is empty until loading finishes and every filter starts from
     * it.
     */
    Vector<String>           mContactInfo           = new Vector<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_search_list);
        listView = (ListView)findViewById(R.id.country_list);
        // The adapter is assigned here, before init, because the text watcher set up in init
        // writes to it.
        listView.setAdapter(mAdapter = new EmailListAdapter());
        init();
        // Runs run() on a new thread. The progress dialog shown below is dismissed by the
        // UI-thread runnable that run posts.
        new Thread(this).start();
        setTitle(R.string.choose_email);
        showProgress(R.string.waiting, false);
    }
    
    private void init()
    {
        listView.setOnItemClickListener(this);
        mClearSearch = (Button)findViewById(R.id.cancelsearch);
        mSearchText = (EditText)findViewById(R.id.search);
        mSearchText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable arg0)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Each text change rebuilds the visible list from the full list, so deleting
                // characters widens the results again.
                mAdapter.emailNames = filterList(s.toString());
                mAdapter.notifyDataSetChanged();
            }
        });

        mClearSearch.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Setting empty text fires onTextChanged, which restores the full list and hides
                // this button.
                mSearchText.setText("");
                Util.hideKeySoftInput(EmailContactsActivity.this);
            }
        });
    }

    /**
     * Shows the clear button only while there is search text. It returns every entry whose
     * lower-cased text contains the lower-cased query; for example "AN" matches an entry starting
     * "Dana\n". An empty query matches every entry.
     */
    private Vector<String> filterList(String str)
    {
        if (str.length() > 0)
        {
            mClearSearch.setVisibility(View.VISIBLE);
        }
        else
        {
            mClearSearch.setVisibility(View.INVISIBLE);
        }

        Vector<String> matches = new Vector<String>();
        for (int i = 0; i < mContactInfo.size(); i++)
        {
            String entry = mContactInfo.get(i);
            if (entry.toLowerCase().contains(str.toLowerCase()))
            {
                matches.add(entry);
            }
        }

        return matches;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;
        switch (item.getItemId())
        {
        case android.R.id.home:
            finish();
            ret = true;
            break;
        }
        return ret;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

        Intent intent = new Intent();
        // position indexes the filtered emailNames, not mContactInfo. The entry must contain a
        // "\n" for text[INDEX_EMAIL] to exist.
        String[] text = mAdapter.emailNames.get(position).split("\n");

        intent.putExtra(KEY_CONTACT_NAME, text[INDEX_NAME]);
        intent.putExtra(KEY_CONTACT_EMAIL, text[INDEX_EMAIL]);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Draws each entry as two text views, with the name on the left and the email on the right.
     */
    class EmailListAdapter extends BaseAdapter
    {
        Vector<String> emailNames = new Vector<String>();

        @Override
        public int getCount()
        {
            return emailNames.size();
        }

        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses recycled rows; the Item holder stored in the tag avoids repeating
            // findViewById on every bind.
            View view = convertView;
            if (view == null)
            {
                view = View.inflate(EmailContactsActivity.this, R.layout.singleline_2item, null);

                Item itemObj = new Item();
                itemObj.leftText = (TextView)view.findViewById(R.id.lefttext);
                itemObj.rightText = (TextView)view.findViewById(R.id.righttext);
                view.setTag(itemObj);
            }

            String[] text = emailNames.get(position).split("\n");
            Item itemObj = (Item)view.getTag();

            itemObj.leftText.setText(text[INDEX_NAME]);
            itemObj.rightText.setText(text[INDEX_EMAIL]);

            return view;
        }

        class Item
        {
            TextView leftText;
            TextView rightText;
        }
    }

    /**
     * Alternative loader: it fetches in the background, then on the UI thread it replaces the full
     * list and shows it unfiltered.
     */
    private class EmailListLoadingTask extends AsyncTask<Void, Void, Vector<String>>
    {

        @Override
        protected Vector<String> doInBackground(Void... arg0)
        {
            return Util.getEmailList();
        }



        // can use UI thread here
        @Override
        protected void onPostExecute(final Vector<String> result1)
        {
            mContactInfo = result1;
            mAdapter.emailNames = mContactInfo;
            mAdapter.notifyDataSetChanged();
            dismiss();

        }

        
        @Override
        protected void onPreExecute()
        {
            showProgress(R.string.waiting, false);
        }

    }

    /**
     * Runs on the worker thread started in onCreate. The view updates are posted with
     * runOnUiThread because Android views may only be touched from the UI thread.
     */
    @Override
    public void run()
    {
        final Vector<String> loaded = Util.getEmailList();
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                mContactInfo = loaded;
                // Applies the current search text, so anything typed while loading still filters
                // the newly loaded list.
                mAdapter.emailNames = filterList(mSearchText.getText().toString());
                dismiss();
                mAdapter.notifyDataSetChanged();
            }
        });
    }
}
