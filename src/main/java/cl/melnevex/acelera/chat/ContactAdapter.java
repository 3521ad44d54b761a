/*
 * Shows contacts as RecyclerView rows, each with the contact's name and round avatar, all built
 * from the single contact_item layout. onBindViewHolder reads fields straight from the Contact and
 * wires the avatar so that a tap opens CarViewActivity for that contact's car and user.
 */
package cl.melnevex.acelera.chat;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cl.melnevex.acelera.CarViewActivity;
import cl.melnevex.acelera.GlideApp;
import cl.melnevex.acelera.R;

import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter {
    private List<Contact> list;
    Context context;

    public ContactAdapter(Context context, List<Contact> input) {
        this.context = context;
        list = input;
    }

    @Override
    public ContactAdapter.ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item, parent, false);
        return new ContactHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Contact contact = list.get(position);
        ContactHolder holderContact = (ContactHolder) holder;
        holderContact.nameTextView.setText(contact.userName);

        GlideApp.with(context)
                .load("https://assets.example/galeria/" + contact.urlAvatar)
                .circleCrop()
                .placeholder(R.drawable.placeholder2)
                .into(holderContact.userImageView);

        // Set again on every bind, so a recycled holder always opens the contact now at this
        // position.
        holderContact.userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                intent = new Intent(context, CarViewActivity.class);
                intent.putExtra("ID_CAR", contact.carID);
                intent.putExtra("ID_USER", contact.userID);
                // The AVATAR extra carries the raw urlAvatar, not the full address loaded above.
                intent.putExtra("AVATAR", contact.urlAvatar);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    static class ContactHolder extends RecyclerView.ViewHolder {
        TextView nameTextView;
        ImageView userImageView;

        public ContactHolder(View view) {
            super(view);
            nameTextView = view.findViewById(R.id.nameTextView);
            userImageView = view.findViewById(R.id.userImageView);
        }
    }
}
