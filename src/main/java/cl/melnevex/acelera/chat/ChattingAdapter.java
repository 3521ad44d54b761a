/*
 * Turns a list of chat entries into RecyclerView rows, with one layout per entry type: text
 * messages, images and shared locations, each in a local or remote form, plus day headers. The
 * constructor and every onCreateViewHolder call run preProcessItems over the whole list, comparing
 * each entry with the one before it to set its date and avatar flags. getItemViewType hands the
 * entry's type to onCreateViewHolder, which picks the layout and holder. onBindViewHolder then
 * casts the holder back by that same type, fills in text, times and Glide images, and sets tap
 * actions that start viewer or map activities through the stored context.
 */
package cl.melnevex.acelera.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cl.melnevex.acelera.GlideApp;
import cl.melnevex.acelera.R;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChattingAdapter extends RecyclerView.Adapter {

    private static String TAG = "ChattingAdapter";
    /**
     * The caller's list itself, not a copy; entries are read by position and their flags are
     * written in place by preProcessItems.
     */
    private List<ChatEntry> items;
    /**
     * Used for every Glide request, for starting activities from tap handlers, and for the
     * coordinates toast.
     */
    Context context;

    public ChattingAdapter(Context context, List<ChatEntry> data) {
        this.context = context;
        items = data;
        // Runs once here so the flags are set before the first bind.
        preProcessItems();
    }

    /**
     * Entry 0 is skipped, so its flags keep whatever values it came with. For each later entry,
     * showDate is true only when its day string from formatDateLarge differs from the previous
     * entry's, so messages at 09:10 and 23:50 on the same day give false for the second.
     * showAvatar is false when the avatar is null or equal to the previous one, and true
     * otherwise.
     */
    private void preProcessItems() {
        for (int i = 0 ; i < items.size() ; i++) {
            ChatEntry c = items.get(i);
            if (i > 0) {
                c.showDate = !formatDateLarge(c.getDate()).equals(formatDateLarge(items.get(i - 1).getDate())) ? true : false;
                // String equality on the avatar value, so any change in the string counts as a new
                // avatar.
                c.showAvatar = c.getAvatar() == null || c.getAvatar().equals(items.get(i - 1).getAvatar()) ? false : true;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The entry's own type number is the view type, so it must match one of the ChatEntry
        // constants handled in onCreateViewHolder.
        ChatEntry chatItem = items.get(position);
        return chatItem.getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Recomputes all flags each time a holder is created, which picks up entries added to the
        // shared list since the last pass.
        preProcessItems();

        // Media and location entries share the local and the remote media layouts. They differ
        // only in what a tap does. Any other type yields no holder.
        switch (viewType) {
            case ChatEntry.MSG_LOCAL: {
                return new ViewHolderMsgTextLocal(inflater.inflate(R.layout.row_chatting_msg_local, parent, false));
            }
            case ChatEntry.MSG_REMOTE: {
                return new ViewHolderMsgTextRemote(inflater.inflate(R.layout.row_chatting_msg_remote, parent, false));
            }
            case ChatEntry.MEDIA_LOCAL: {
                return new ViewHolderMediaLocal(inflater.inflate(R.layout.row_chatting_media_local, parent, false));
            }
            case ChatEntry.MEDIA_REMOTE: {
                return new ViewHolderMediaRemote(inflater.inflate(R.layout.row_chatting_media_remote, parent, false));
            }
            case ChatEntry.LOCATION_LOCAL: {
                return new ViewHolderMediaLocal(inflater.inflate(R.layout.row_chatting_media_local, parent, false));
            }
            case ChatEntry.LOCATION_REMOTE: {
                return new ViewHolderMediaRemote(inflater.inflate(R.layout.row_chatting_media_remote, parent, false));
            }
            case ChatEntry.HISTORY_DATE: {
                return new ViewHolderDate(inflater.inflate(R.layout.row_chatting_date, parent, false));
            }
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ChatEntry item = items.get(position);

        // Switching on the holder's view type keeps each cast matched to the class that
        // onCreateViewHolder built for that type.
        switch (holder.getItemViewType()) {
            case ChatEntry.MSG_LOCAL: {
                ViewHolderMsgTextLocal viewHolder = (ViewHolderMsgTextLocal) holder;
                viewHolder.message.setText(item.getMessage());
                viewHolder.time.setText(formatTime(item.getDate()));
                break;
            }
            case ChatEntry.MSG_REMOTE: {
                ViewHolderMsgTextRemote viewHolder = (ViewHolderMsgTextRemote) holder;
                viewHolder.message.setText(item.getMessage());
                viewHolder.time.setText(formatTime(item.getDate()));
                // Remote text rows load the sender avatar with a circular crop; local rows have no
                // avatar view.
                GlideApp.with(context)
                        .load(item.getAvatar())
                        .circleCrop()
                        .into(viewHolder.avatar);
                break;
            }
            case ChatEntry.MEDIA_LOCAL: {
                // Center crop runs first and then 30-pixel rounded corners, so the corners are cut
                // on the already cropped image.
                RequestOptions myOptions = new RequestOptions()
                        .transforms(new CenterCrop(), new RoundedCorners(30));

                ViewHolderMediaLocal viewHolder = (ViewHolderMediaLocal) holder;
                // The placeholder drawable shows while the media loads.
                GlideApp.with(context)
                        .load(item.getMedia())
                        .apply(myOptions)
                        .placeholder(R.drawable.fotos)
                        .into(viewHolder.media);
                viewHolder.time.setText(formatTime(item.getDate()));
                // Each bind sets a new listener, replacing one left on a recycled holder, and it
                // captures the item at this position.
                viewHolder.media.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The media string is parsed as a URI and offered to any app that views
                        // images.
                        intent.setDataAndType(Uri.parse(item.getMedia()), "image/*");
                        // NEW_TASK lets the start work from a context that is not an Activity, and
                        // the read grant passes access to the URI on to the receiving app.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);
                    }
                });
                break;
            }
            case ChatEntry.MEDIA_REMOTE: {
                RequestOptions myOptions = new RequestOptions()
                        .transforms(new CenterCrop(), new RoundedCorners(30));
                ViewHolderMediaRemote viewHolder = (ViewHolderMediaRemote) holder;
                viewHolder.time.setText(formatTime(item.getDate()));
                GlideApp.with(context)
                        .load(item.getMedia())
                        .apply(myOptions)
                        .placeholder(R.drawable.fotos)
                        .into(viewHolder.media);
                GlideApp.with(context)
                        .load(item.getAvatar())
                        .circleCrop()
                        .into(viewHolder.avatar);
                viewHolder.media.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(item.getMedia()), "image/*");
                        context.startActivity(intent);
                    }
                });
                break;
            }
            case ChatEntry.LOCATION_LOCAL: {
                RequestOptions myOptions = new RequestOptions()
                        .transforms(new CenterCrop(), new RoundedCorners(30));

                // Location rows reuse the local media holder: the image shows the media string,
                // while the coordinates come from the message text.
                ViewHolderMediaLocal viewHolder = (ViewHolderMediaLocal) holder;
                GlideApp.with(context)
                        .load(item.getMedia())
                        .apply(myOptions)
                        .placeholder(R.drawable.fotos)
                        .into(viewHolder.media);
                viewHolder.time.setText(formatTime(item.getDate()));
                viewHolder.media.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Open the shared location from the message content in a maps app
                        try {
                            // The message must be a JSON object with numeric lat and lon. A
                            // missing key or malformed text throws JSONException, which ends in
                            // the toast.
                            JSONObject jsonUbi = new JSONObject(item.getMessage());
                            Double lat = jsonUbi.getDouble("lat");
                            Double lon = jsonUbi.getDouble("lon");

                            // Locale.ENGLISH keeps a dot as the decimal mark, and %f prints six
                            // decimals, so lat -33.45, lon -70.66 and nick casa give
                            // geo:0,0?q=-33.450000,-70.660000(casa), a query pin labelled with the
                            // nick.
                            String uriLoc = String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f(%s)", lat, lon, item.getNick());
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriLoc));
                            context.startActivity(intent);
                        } catch (JSONException e) {
                            Toast.makeText(context, "Error en las coordenadas", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            }
            case ChatEntry.LOCATION_REMOTE: {
                RequestOptions myOptions = new RequestOptions()
                        .transforms(new CenterCrop(), new RoundedCorners(30));
                ViewHolderMediaRemote viewHolder = (ViewHolderMediaRemote) holder;
                viewHolder.time.setText(formatTime(item.getDate()));
                GlideApp.with(context)
                        .load(item.getMedia())
                        .apply(myOptions)
                        .placeholder(R.drawable.fotos)
                        .into(viewHolder.media);
                GlideApp.with(context)
                        .load(item.getAvatar())
                        .circleCrop()
                        .into(viewHolder.avatar);
                viewHolder.media.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Get the location content
                            JSONObject jsonUbi = new JSONObject(item.getMessage());
                            Double lat = jsonUbi.getDouble("lat");
                            Double lon = jsonUbi.getDouble("lon");

                            // Same geo query form as the local location row, labelled with the
                            // entry's nick.
                            String uriLoc = String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f(%s)", lat, lon, item.getNick());
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriLoc));
                            context.startActivity(intent);
                        } catch (JSONException e) {
                            Toast.makeText(context, "Error en las coordenadas", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            }
            case ChatEntry.HISTORY_DATE: {
                ViewHolderDate viewHolder = (ViewHolderDate) holder;
                // Header rows show the full day string, the same one preProcessItems compares.
                viewHolder.date.setText(formatDateLarge(item.getDate()));
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holder for local text rows, looked up by the ids in row_chatting_msg_local.
     */
    class ViewHolderMsgTextLocal extends RecyclerView.ViewHolder {
        public TextView message;
        public TextView time;
        public TextView date;
        public ViewHolderMsgTextLocal(View view) {
            super(view);
            message = view.findViewById(R.id.textViewLocal);
            time = view.findViewById(R.id.textViewTimeLocal);
            date = view.findViewById(R.id.textViewDate);
        }
    }

    /**
     * Remote text rows use their own message and time ids, plus an avatar view.
     */
    class ViewHolderMsgTextRemote extends RecyclerView.ViewHolder {
        public TextView message;
        public TextView time;
        public TextView date;
        public ImageView avatar;
        public ViewHolderMsgTextRemote(View view) {
            super(view);
            message = view.findViewById(R.id.textViewRemote);
            time = view.findViewById(R.id.textViewTimeRemote);
            avatar = view.findViewById(R.id.imageViewAvatar);
            date = view.findViewById(R.id.textViewDate);
        }
    }

    /**
     * Shared by local image and local location rows.
     */
    class ViewHolderMediaLocal extends RecyclerView.ViewHolder {
        TextView time;
        TextView date;
        ImageView media;
        public ViewHolderMediaLocal(View view) {
            super(view);
            time = view.findViewById(R.id.textViewTime);
            date = view.findViewById(R.id.textViewDate);
            media = view.findViewById(R.id.imageView);
        }
    }

    /**
     * Shared by remote image and remote location rows, which also show the sender avatar.
     */
    class ViewHolderMediaRemote extends RecyclerView.ViewHolder {
        TextView time;
        TextView date;
        ImageView media;
        ImageView avatar;
        public ViewHolderMediaRemote(View view) {
            super(view);
            time = view.findViewById(R.id.textViewTime);
            date = view.findViewById(R.id.textViewDate);
            media = view.findViewById(R.id.imageView);
            avatar = view.findViewById(R.id.imageViewAvatar);
        }
    }

    class ViewHolderDate extends RecyclerView.ViewHolder {
        TextView date;
        public ViewHolderDate(View view) {
            super(view);
            date = view.findViewById(R.id.textViewDate);
        }
    }

    /**
     * Builds a new formatter on each call, using the device default locale and time zone: full
     * weekday name, two-digit day, the literal word de, then the full month name. No year is
     * included, so the same day and month in different years give equal strings.
     */
    private String formatDateLarge(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd 'de' MMMM");
        return sdf.format(date);
    }
    /**
     * 24-hour hours and minutes, so 21:05 stays 21:05 rather than 9:05.
     */
    private String formatTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(date);
    }

}
