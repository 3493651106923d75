/*
 * Feeds a list view with task rows. Each row shows the task name, status text and icon, a type
 * icon that tells time tasks from plain tasks, a priority flag, the scheduled start time and the
 * assignee's picture. The list is held by reference and replaced through
 * notifyDataSetChanged(List). Rows are recycled through a JobViewHolder kept as the view's tag.
 * The assignee's picture comes from MemberManager, either as an icon the member already holds or
 * by a download through ImageDownloadManager.
 */
package com.solbemex.fleetpro.common.tasks.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.tasks.model.Task;
import com.solbemex.fleetpro.common.tasks.model.TaskStatus;
import com.solbemex.fleetpro.common.tasks.model.User;
import com.solbemex.fleetpro.common.teamchat.contact.Member;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.util.TimeUtil;
import com.solbemex.fleetpro.common.util.image.ImageDownloadManager;

import java.util.ArrayList;
import java.util.List;

public class TaskListAdapter extends BaseAdapter {

    /**
     * Caches the child views of one row, so a recycled row skips the findViewById lookups.
     */
    class JobViewHolder {
        private TextView nameView;
        private TextView statusView;
        private TextView updateTime;
        private ImageView priorityIcon;
        private ImageView typeIcon;
        private ImageView statusIcon;
        private ImageView memberIcon;
    }

    private List<Task> items;
    private Context context;
    private int textViewResourceId;

    /**
     * A null list becomes an empty one, so getCount and getView never see null. A given list is
     * used as it is, so later changes to it appear after notifyDataSetChanged.
     */
    public TaskListAdapter(Context context, int textViewResourceId, List<Task> items) {
        if (items == null) {
            this.items = new ArrayList<Task>();
        } else {
        this.items = items;
        }
        this.context = context;
        this.textViewResourceId = textViewResourceId;
    }

    /**
     * Swaps in the new list, treating null as empty, and then tells the view to redraw.
     */
    public void notifyDataSetChanged(List<Task> items) {
        if (items == null) {
            this.items = new ArrayList<Task>();
        } else {
            this.items = items;
        }

        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        JobViewHolder holder;
        // convertView is null when there is no row to reuse. The holder is created once here and
        // read back from the tag on later calls, which assumes every row comes from this adapter's
        // layout.
        if (v == null) {
            v = View.inflate(context, textViewResourceId, null);
            holder = new JobViewHolder();

            holder.nameView = (TextView) v.findViewById(R.id.jobname);
            holder.statusView = (TextView) v.findViewById(R.id.jobstatus);
            holder.updateTime = (TextView) v.findViewById(R.id.update_time);
            holder.priorityIcon = (ImageView)v.findViewById(R.id.flag_high_priority);
            holder.typeIcon = (ImageView)v.findViewById(R.id.task_type_icon);
            holder.statusIcon = (ImageView)v.findViewById(R.id.jobstatusIcon);
            holder.memberIcon = (ImageView)v.findViewById(R.id.membericon);
            v.setTag(holder);
        } else {
            holder = (JobViewHolder) v.getTag();
        }

        final Task task = items.get(position);
        if (task != null) {
            holder.nameView.setText(task.getName());
            holder.statusView.setText(TaskStatus.getString(task.getStatus()));
            if(task.isTimeTask()){
                holder.typeIcon.setImageResource(R.drawable.icon_jobs_list_type_punch_in);
            } else {
                holder.typeIcon.setImageResource(R.drawable.icon_jobs_list_type_task);
            }

            holder.statusIcon.setImageResource(TaskStatus.getStatusResID(task.getStatus()));
            holder.priorityIcon.setVisibility(task.isHighPrority() ? View.VISIBLE : View.GONE);

            // A time of zero or less counts as unset and hides the time view, so a recycled row
            // does not keep an earlier task's time.
            long showTime = task.getScheduledStartTime();
            if (showTime > 0) {
                holder.updateTime.setVisibility(View.VISIBLE);
                holder.updateTime.setText(TimeUtil.getDateFormat(showTime));
            } else {
                holder.updateTime.setVisibility(View.GONE);
            }

            Member member = MemberManager.getInstance().getMember(
                    String.valueOf(task.getAssignedTo()));

            Bitmap icon = null;

            if (member != null) {
                icon = member.getIcon();
            }

            // The picture is chosen in this order: the member's own icon; then a download into the
            // member's icon path, when both the user's image URL and the member exist; otherwise
            // the default picture.
            if (icon != null) {
                holder.memberIcon.setImageBitmap(icon);
            } else {
                User user = MemberManager.getInstance().getUser(task.getAssignedTo());

                if (user == null || user.getImageUrl() == null || member == null) {
                    holder.memberIcon.setImageResource(R.drawable.defult_icon);
                } else {
                    ImageDownloadManager.getInstance().download(
                            user.getImageUrl(), holder.memberIcon, member.getIconPath(), false);
                }
            }
        }
        return v;
    }
}
