/*
 * Backs a list of collected chat messages, inflating or recycling one row per CollectMessage and
 * filling it through a ViewHolder kept in the row's tag. Rows of type word or task show the
 * sender's name, icon and message body; every other type shows the matter's name and logo above a
 * file block with subject, sender and time. A selection mode, switched by setCheck, swaps each
 * logo for a checkbox and tracks chosen message ids in checkCollectMessages. Both the checkbox
 * handler and setCheck change that list, then ask the list to redraw.
 */
package com.solsazo.jobchat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.entity.CollectMessage;
import com.solsazo.jobchat.util.ImageUtil;
import com.solsazo.jobchat.util.TimeHelper;
import com.meg7.widget.CustomShapeImageView;

import java.util.ArrayList;
import java.util.List;

public class CollectMessageAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<CollectMessage> list;
    /**
     * True while rows show checkboxes instead of logos; change it through setCheck so the
     * selection is reset.
     */
    private boolean isCheck;
    /**
     * Ids of selected messages; the checkbox handler keeps at most one id here.
     */
    private List<String> checkCollectMessages = new ArrayList<String>();

    String mId = Account.getUserID(context);

    public CollectMessageAdapter(Context context, List<CollectMessage> list) {
        super();
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Treats a null list like an empty one, so an adapter built with null shows no rows.
     */
    @Override public int getCount() {
        if (this.list == null || this.list.size() == 0) {
            return 0;
        }
        return this.list.size();
    }

    /**
     * Returns null when the list is null or empty; for a non-empty list an out-of-range position
     * still reaches List.get.
     */
    @Override public Object getItem(int position) {
        if (this.list != null && this.list.size() != 0) {
            return this.list.get(position);
        }
        return null;
    }

    /**
     * The position doubles as the id, so ids shift when items move.
     */
    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        CollectMessage collectMessage = list.get(position);

        // A fresh row has its child views looked up once and stored as its tag, so a recycled row
        // gets them back from getTag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_collect_msg, null);
            holder.cv_matter_logo =
                (CustomShapeImageView) convertView.findViewById(R.id.collect_matter_logo);
            holder.cb_check = (CheckBox) convertView.findViewById(R.id.collect_check);
            holder.iv_file_type = (ImageView) convertView.findViewById(R.id.collect_file_type);
            holder.layout_msg_file = (LinearLayout) convertView.findViewById(R.id.collect_msg_file);
            holder.tv_collect_time = (TextView) convertView.findViewById(R.id.collect_time);
            holder.tv_file_from = (TextView) convertView.findViewById(R.id.collect_file_from);
            holder.tv_file_name = (TextView) convertView.findViewById(R.id.collect_file_name);
            holder.tv_matterTitle = (TextView) convertView.findViewById(R.id.collect_matter_title);
            holder.tv_msg_content = (TextView) convertView.findViewById(R.id.collect_msg_content);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        if (collectMessage != null) {
            if (isCheck) {
                holder.cb_check.setVisibility(View.VISIBLE);
                holder.cv_matter_logo.setVisibility(View.GONE);
                // Checked state is set in both branches because a recycled checkbox keeps whatever
                // state its previous row left.
                if (checkCollectMessages.contains(collectMessage.getId())) {
                    holder.cb_check.setChecked(true);
                } else {
                    holder.cb_check.setChecked(false);
                }
            } else {
                holder.cb_check.setVisibility(View.GONE);
                holder.cv_matter_logo.setVisibility(View.VISIBLE);
            }

            holder.tv_collect_time.setText(TimeHelper.friendlyTime(collectMessage.getCollectTime()));

            // Any type other than word or task, including null, takes the file layout.
            if (!"word".equals(collectMessage.getType()) && !"task".equals(collectMessage.getType())) {
                holder.tv_matterTitle.setText(collectMessage.getMatterName());
                ImageUtil.loadImage(collectMessage.getMatterLogo(), holder.cv_matter_logo, context);

                holder.layout_msg_file.setVisibility(View.VISIBLE);
                holder.tv_msg_content.setVisibility(View.GONE);

                holder.tv_file_name.setText(collectMessage.getChatMessageBody().getSubject());
                // Shows the sender's name, two spaces and a fixed label, then the message body's
                // time in friendly form.
                holder.tv_file_from.setText(
                    collectMessage.getUserRealName() + "  发布于"
                        + TimeHelper.friendlyTime(collectMessage.getChatMessageBody().getTime()));
            } else {

                holder.tv_matterTitle.setText(collectMessage.getUserRealName());
                ImageUtil.loadImage(collectMessage.getUserIcon(), holder.cv_matter_logo, context);

                holder.layout_msg_file.setVisibility(View.GONE);
                holder.tv_msg_content.setVisibility(View.VISIBLE);
                holder.tv_msg_content.setText(collectMessage.getChatMessageBody().getBody());
            }

            // The listener is set again on every bind, because a recycled checkbox would otherwise
            // act on the position it was first drawn for.
            holder.cb_check.setOnClickListener(new View.OnClickListener() {

                @Override public void onClick(View v) {
                    // Tapping a selected row deselects it; tapping another clears the list first.
                    // For example, with id a selected, tapping b leaves only b.
                    if (checkCollectMessages.contains(list.get(position).getId())) {
                        checkCollectMessages.remove(list.get(position).getId());
                    } else {
                        checkCollectMessages.clear();
                        checkCollectMessages.add(list.get(position).getId());
                    }
                    // Redraws every row so the previously selected checkbox turns off.
                    notifyDataSetChanged();
                }
            });
        }

        return convertView;
    }

    class ViewHolder {

        TextView tv_matterTitle;
        CustomShapeImageView cv_matter_logo;
        CheckBox cb_check;
        TextView tv_collect_time;
        TextView tv_msg_content;
        LinearLayout layout_msg_file;
        ImageView iv_file_type;
        TextView tv_file_name;
        TextView tv_file_from;
    }

    public boolean isCheck() {
        return isCheck;
    }

    /**
     * Entering or leaving selection mode always empties the selection and redraws the rows.
     */
    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
        checkCollectMessages.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so a caller's changes show on the next redraw.
     */
    public List<String> getCheckCollectMessages() {
        return checkCollectMessages;
    }

    /**
     * Replaces the list reference without redrawing; the handler and setCheck then work on the
     * given list.
     */
    public void setCheckCollectMessages(List<String> checkCollectMessages) {
        this.checkCollectMessages = checkCollectMessages;
    }
}
