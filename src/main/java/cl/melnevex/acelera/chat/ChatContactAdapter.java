/*
 * Binds Contact items to chat list rows for a ListView, reusing inflated rows through a view
 * holder kept in each row's tag. Each bind fills the name, the last-message text, the unread
 * marker and the avatar. It also sets a click listener that opens ChattingActivity with the
 * contact's ids, room, avatar and nick as extras.
 */
package cl.melnevex.acelera.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.melnevex.acelera.GlideApp;
import cl.melnevex.acelera.R;

import java.util.List;

public class ChatContactAdapter extends ArrayAdapter<Contact> {

    Context context;
    int layoutResourceId;
    /**
     * getView reads items from this field, so a change to this list followed by
     * notifyDataSetChanged shows on the next bind.
     */
    List<Contact> data = null;

    public ChatContactAdapter(Context context, int layoutResourceId, List<Contact> data){
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ChatContactHolder holder;


        if (row == null) {
            // The context has to be an Activity; the cast happens before the try block, so a
            // failed cast reaches the caller instead of being logged.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ChatContactHolder();

            holder.textViewName = row.findViewById(R.id.textViewName);
            holder.textViewInfo = row.findViewById(R.id.textViewInfo);
            holder.markUnread = row.findViewById(R.id.markUnread);

            holder.userImage = row.findViewById(R.id.circleImageView);


            // The holder rides in the tag so a recycled row skips the findViewById lookups.
            row.setTag(holder);
        } else {
            holder = (ChatContactHolder) row.getTag();
        }

        try {
            final Contact chatContact = data.get(position);

            holder.textViewName.setText(chatContact.userName);
            holder.textViewInfo.setText(chatContact.additionalInfo);

            // Both branches set every style explicitly because a recycled row still carries the
            // marker and typeface of the contact it showed before.
            if (chatContact.unreadMessages) {
                holder.markUnread.setVisibility(View.VISIBLE);
                holder.textViewName.setTypeface(null, Typeface.BOLD);
                holder.textViewInfo.setTypeface(null, Typeface.BOLD);
            } else {
                holder.markUnread.setVisibility(View.INVISIBLE);
                holder.textViewName.setTypeface(null, Typeface.NORMAL);
                holder.textViewInfo.setTypeface(null, Typeface.NORMAL);
            }

            // An empty preview is replaced by placeholder text in italic, overriding the bold set
            // above for unread contacts; a null additionalInfo throws here and lands in the catch
            // below.
            if (chatContact.additionalInfo.equals("")) {
                holder.textViewInfo.setText("Aún no hay mensajes");
                holder.textViewInfo.setTypeface(null, Typeface.ITALIC);
            }

            GlideApp.with(context)
                    .load(chatContact.urlAvatar)
                    .circleCrop()
                    .placeholder(R.drawable.placeholder2)
                    .into(holder.userImage);

            // The listener is set on every bind, replacing the recycled row's listener, so a click
            // opens the contact currently shown; chatContact is final so the listener can use it.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, ChattingActivity.class);
                    i.putExtra("ID_USER", chatContact.userID);
                    i.putExtra("ID_OTHER_USER", chatContact.otherUserID);
                    i.putExtra("ID_CAR", chatContact.carID);
                    i.putExtra("ROOM", chatContact.room);
                    i.putExtra("AVATAR", chatContact.urlAvatar);
                    i.putExtra("NICK", chatContact.userName);
                    context.startActivity(i);
                }
            });
        } catch (Exception e) {
            // Any binding failure is logged with the position, and the row is returned partly
            // filled.
            Log.w("ChatContactAdapter",String.valueOf(position));
        }


        return row;


    }

    /**
     * Views looked up once per inflated row.
     */
    static class ChatContactHolder {
        ImageView userImage;
        TextView textViewName;
        TextView textViewInfo;
        TextView markUnread;

    }
}
