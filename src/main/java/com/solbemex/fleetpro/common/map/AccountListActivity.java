/*
 * Shows one row per team member with photo and name. Members that MemberManager reports as logged
 * in also show their latest task event and GPS time; the rest show an offline label. The event and
 * GPS lists are taken from GMapFragment's static fields, and the member vector from MemberManager,
 * when the activity is created. Tapping a row ends the activity and hands the row position back to
 * the caller as a result. Managers also get a menu action that opens the invite screen.
 */
package com.solbemex.fleetpro.common.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.settings.InviteActivity;
import com.solbemex.fleetpro.common.tasks.model.Gps;
import com.solbemex.fleetpro.common.tasks.model.TaskEvent;
import com.solbemex.fleetpro.common.tasks.model.TaskUserEvent;
import com.solbemex.fleetpro.common.tasks.model.User;
import com.solbemex.fleetpro.common.tasks.model.UserGps;
import com.solbemex.fleetpro.common.teamchat.contact.Member;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.util.TimeUtil;
import com.solbemex.fleetpro.common.util.Util;

import java.util.List;
import java.util.Vector;

/**
 * Lists team members with their latest status
 */
public class AccountListActivity extends BaseActivity
{
    /**
     * Item ID of the invite action, matched in onOptionsItemSelected.
     */
    public static final int MENU_INVITE_ACCOUNT = 1;

    ListView taskListView;

    List<TaskUserEvent> eventsList;
    List<UserGps> gpsList;
    Vector<Member> membersList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Captured once here; if GMapFragment later assigns new lists to these fields, this screen
        // keeps the ones taken now.
        eventsList = GMapFragment.eventsList;
        gpsList = GMapFragment.gpsList;
        membersList = MemberManager.getInstance().getMembers();

        setContentView(R.layout.task_status_list);

        taskListView = (ListView)findViewById(R.id.task_list);
        taskListView.setAdapter(new TaskListAdapter());
        taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            /** @param parent The AdapterView where the
             click happened. 
             * @param view The view within the
             AdapterView that was clicked (this 
             * will be a view provided
             by the adapter) 
             * @param position The
             position of the view in the adapter. 
             * @param
             id The row id of the item that was clicked. 
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent();
                // The caller reads the tapped row index from the "ret" extra. Row indexes follow
                // MemberManager's member order.
                intent.putExtra("ret", position);
                setResult(RESULT_OK, intent);
                finish();
            }

        });

        setTitle(R.string.team_list);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        User user = UserDataManager.getInstance().getUser();
        // The invite action is added only for a manager; with no user or a non-manager, nothing is
        // added, but true is still returned.
        if( user != null && user.isManager() == true)
        {
            MenuItem actionItem = menu.add(Menu.NONE, MENU_INVITE_ACCOUNT, 1,  R.string.invites);
            actionItem.setIcon(R.drawable.navbar_add_task_icon);
            actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;
        int id = item.getItemId();
        // The home/up button closes the list without setting a result, so the caller receives
        // RESULT_CANCELED.
        if (id == android.R.id.home)
        {
            finish();
        }
        else
        {
            if (id == MENU_INVITE_ACCOUNT)
            {
                Intent intent = new Intent(this, InviteActivity.class);
                startActivity(intent);
            }
            // Any item other than home returns false, including the invite action after it starts
            // InviteActivity.
            ret = false;
        }

        return ret;
    }

    class TaskListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // The row count comes from the vector captured in onCreate, while getView fetches each
            // member from MemberManager by position, so both must describe the same member order.
            return membersList != null ? membersList.size() : 0;
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            ListItem item;
            // Recycled rows carry their ListItem in the view tag, so the findViewById lookups run
            // only when a row is first inflated.
            if (view == null)
            {
                item = new ListItem();
                view = Util.inflate(R.layout.task_status_item);
                item.userIcon = (ImageView)view.findViewById(R.id.photo);
                item.taskStatusIcon = (ImageView)view.findViewById(R.id.status_icon);
                item.userName = (TextView)view.findViewById(R.id.name);
                item.taskSatus = (TextView)view.findViewById(R.id.status);
                item.taskDate = (TextView)view.findViewById(R.id.date);
                item.offline = (TextView)view.findViewById(R.id.line_status);
                view.setTag(item);
            }
            else
            {
                item = (ListItem)view.getTag();
            }

            Member member = MemberManager.getInstance().getMember(i);

            TaskUserEvent event = null;
            // Picks this member's event from eventsList by long user ID. Null means no event,
            // which fillTask shows as the no-event-found text.
            event = MemberManager.getLocationEvent(eventsList, member.getUserLongID());
            fillTask(item, member, event);

            return view;
        }

        void fillTask(ListItem item, Member member, TaskUserEvent event)
        {
            Bitmap bitmap = null;

            if (member != null)
            {
                bitmap = member.getIcon();
            }

            // Without a member icon, the row falls back to the placeholder image on the contact
            // blue background.
            if (bitmap != null)
            {
                item.userIcon.setBackgroundColor(Color.TRANSPARENT);
                item.userIcon.setImageBitmap(bitmap);
            }
            else
            {
                item.userIcon.setBackgroundColor(getResources().getColor(R.color.contact_blue));
                item.userIcon.setImageResource(R.drawable.no_profile_image_filler);
            }
            item.userName.setText(member.getName());

            boolean isLogin = MemberManager.getInstance().isLogined(member.getUserLongID());

            // Logged-in rows show the status text and icon. The date starts hidden and is revealed
            // only when the GPS data below allows it.
            if (isLogin)
            {
                item.taskStatusIcon.setVisibility(View.VISIBLE);
                item.taskSatus.setVisibility(View.VISIBLE);
                item.taskDate.setVisibility(View.GONE);

                if (event != null)
                {
                    // For a member with an event there are three cases. A UserGps with a Gps shows
                    // that fix's time. A UserGps without a Gps keeps the date hidden. No UserGps
                    // at all shows the no-GPS text.
                    UserGps curLoc = MemberManager.getUserGps(gpsList, member.getUserLongID());

                    if (curLoc != null)
                    {
                        Gps gps = curLoc.getGps();
                        if( gps != null)
                        {
                            item.taskDate.setVisibility(View.VISIBLE);
                            item.taskDate.setText(TimeUtil.getDateFormat(gps.getGpsTime()));
                        }
                    }
                    else
                    {
                        item.taskDate.setVisibility(View.VISIBLE);
                        item.taskDate.setText(R.string.no_gps);
                    }

                    item.taskSatus.setText(TaskEvent.getString(event.getEvent()));
                    item.taskStatusIcon.setVisibility(View.VISIBLE);
                    item.taskStatusIcon.setImageResource(TaskEvent.getStatusResID(event.getEvent()));
                }
                else
                {
                    item.taskSatus.setText(R.string.no_event_found);
                    item.taskStatusIcon.setVisibility(View.GONE);
                }
                // Each branch sets the status views' visibility explicitly, because a recycled row
                // still holds whatever state the previous member left.
                item.offline.setVisibility(View.GONE);
            }
            else
            {
                item.taskDate.setVisibility(View.GONE);
                item.taskStatusIcon.setVisibility(View.GONE);
                item.taskSatus.setVisibility(View.GONE);
                item.offline.setVisibility(View.VISIBLE);
            }
        }

        class ListItem
        {
            ImageView userIcon;
            ImageView taskStatusIcon;
            TextView userName;
            TextView taskSatus;
            TextView taskDate;
            TextView offline;
        }

    }

}
