/*
 * Shows a list of contact cards in a RecyclerView, each row built from one map whose keys (name,
 * mail, img, time, num, address, inner_address, desc) fill the row's fields. onCreateViewHolder
 * inflates row_contact and wraps it in a ContactViewHolder, which looks up the row's child views
 * once. onBindViewHolder then hands that holder to bindHolder. For each optional key, bindHolder
 * shows and fills its block, or hides the block when the key is absent. Tapping the mail, number
 * or address text starts an activity through the adapter's context to send mail, open the dialer
 * or show the address on a map.
 */
package com.melvonor.appschov2.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactAdapter extends RecyclerView.Adapter {

    private String logTag = getClass().getSimpleName();

    private Context context;

    /**
     * One map per row, indexed by adapter position. The list reference is kept as given, so
     * getItemCount reports whatever the caller's list holds at that moment; values are cast per
     * key at bind time, Strings for text keys and an Integer drawable id for "img".
     */
    private ArrayList<HashMap<String, Object>> items;

    /**
     * The raw ArrayList is not checked here, so a list holding something other than maps only
     * fails with a ClassCastException once a row is bound.
     */
    public ContactAdapter(Context _context, ArrayList _items) {
        this.context = _context;

        this.items = _items;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself; viewType
     * is ignored since every row uses the same layout.
     */
    public ContactViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contact, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The cast holds because onCreateViewHolder creates ContactViewHolder instances and
        // nothing else.
        bindHolder((ContactViewHolder) viewHolder, position);
    }

    /**
     * Each field's work is posted to its own view, so it runs later from that view's message queue
     * rather than inside this call; every runnable reads items.get(position) when it runs, not
     * when it is posted.
     */
    public void bindHolder(final ContactViewHolder holder, final int position) {

        // The card's tag carries the raw address value, or null when the row has no address key.
        holder.getCard().setTag(this.items.get(position).get("address"));

        holder.getNameLayout().post(new Runnable() {
            @Override
            public void run() {
                // A missing key hides the whole block with GONE so it takes no space; the else
                // branch sets VISIBLE again because a recycled holder may still have the block
                // hidden from an earlier row.
                if (!items.get(position).containsKey("name")) {
                    holder.getNameLayout().setVisibility(View.GONE);
                } else {
                    holder.getNameLayout().setVisibility(View.VISIBLE);
                    holder.getNameView().setText((String) items.get(position).get("name"));
                }

            }
        });

        holder.getEmailLayout().post(new Runnable() {
            @Override
            public void run() {
                if (!items.get(position).containsKey("mail")) {
                    holder.getEmailLayout().setVisibility(View.GONE);
                } else {
                    holder.getEmailLayout().setVisibility(View.VISIBLE);
                    holder.getMailView().setText((String) items.get(position).get("mail"));
                    // The listener is set anew on every bind, replacing the one left from the row
                    // this holder showed before, so the mail used is always the current row's.
                    holder.getMailView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("plain/text");
                            // EXTRA_EMAIL expects an array of recipients, so the single address is
                            // wrapped in a one-element array.
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{(String) items.get(position).get("mail")});
                            // The chooser, titled Send, lets the user pick which app sends the
                            // mail each time.
                            context.startActivity(Intent.createChooser(emailIntent, "Send"));
                        }
                    });
                }

            }
        });

        holder.getAddressImage().post(new Runnable() {
            @Override
            public void run() {
                // "img" has no presence check: every row must hold an Integer drawable id under
                // it, since the cast unboxes the value and a missing key throws a
                // NullPointerException here.
                int resId = (int) items.get(position).get("img");
                holder.getAddressImage().setImageResource(resId);
            }
        });

        holder.getTimeLayout().post(new Runnable() {
            @Override
            public void run() {
                // Same show-or-hide rule as the name block, driven by the "time" key.
                if (!items.get(position).containsKey("time")) {
                    holder.getTimeLayout().setVisibility(View.GONE);
                } else {
                    holder.getTimeLayout().setVisibility(View.VISIBLE);
                    holder.getTimeView().setText((String) items.get(position).get("time"));
                }

            }
        });

        holder.getNumberLayout().post(new Runnable() {
            @Override
            public void run() {
                if (!items.get(position).containsKey("num")) {
                    holder.getNumberLayout().setVisibility(View.GONE);
                } else {
                    holder.getNumberLayout().setVisibility(View.VISIBLE);
                    holder.getNumberView().setText((String) items.get(position).get("num"));
                    holder.getNumberView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            // ACTION_DIAL only opens the dialer with the number filled in and does
                            // not call; the number is appended as a tel: URI, e.g. "0123456789"
                            // gives tel:0123456789.
                            intent.setData(Uri.parse("tel:" + items.get(position).get("num")));
                            context.startActivity(intent);
                        }
                    });
                }

            }
        });

        holder.getAddressLayout().post(new Runnable() {
            @Override
            public void run() {
                // The same "address" value also fills the card tag set at the top of bindHolder.
                if (!items.get(position).containsKey("address")) {
                    holder.getAddressLayout().setVisibility(View.GONE);
                } else {
                    holder.getAddressLayout().setVisibility(View.VISIBLE);
                    holder.getAddressView().setText((String) items.get(position).get("address"));
                    holder.getAddressView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The coordinates 0,0 are a placeholder and q carries the address
                            // text, so a maps app searches for that text instead of placing a
                            // point.
                            String map = "geo:0,0?q=" + items.get(position).get("address");
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(map));
                            context.startActivity(intent);
                        }
                    });
                }

            }
        });

        holder.getInnerAddressLayout().post(new Runnable() {
            @Override
            public void run() {
                // Same show-or-hide rule, driven by "inner_address"; this block has no click
                // action.
                if (!items.get(position).containsKey("inner_address")) {
                    holder.getInnerAddressLayout().setVisibility(View.GONE);
                } else {
                    holder.getInnerAddressLayout().setVisibility(View.VISIBLE);
                    holder.getInnerAddressView().setText((String) items.get(position).get("inner_address"));
                }
            }
        });

        holder.getDescLayout().post(new Runnable() {
            @Override
            public void run() {
                // Same show-or-hide rule, driven by "desc".
                if (!items.get(position).containsKey("desc")) {
                    holder.getDescLayout().setVisibility(View.GONE);
                } else {
                    holder.getDescLayout().setVisibility(View.VISIBLE);
                    holder.getDescView().setText((String) items.get(position).get("desc"));
                }
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Finds each child view of row_contact once when the row is inflated, so every later bind
     * reuses the references instead of searching the view tree again.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        private final CardView card;

        private final TextView nameView;
        private final TextView addressView;
        private final TextView innerAddressView;
        private final TextView descView;
        private final TextView numberView;
        private final TextView mailView;
        private final ImageView addressImage;

        private final TextView timeView;

        private final LinearLayout timeLayout;
        private final LinearLayout addressLayout;
        private final LinearLayout innerAddressLayout;
        private final LinearLayout descLayout;
        private final LinearLayout numberLayout;
        private final LinearLayout nameLayout;
        private final LinearLayout emailLayout;

        private String tag = getClass().getName();

        public ContactViewHolder(View view) {

            super(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is read at click time, so it reflects the row's current
                    // place and may be RecyclerView.NO_POSITION (-1) while changes are pending.
                    Log.d(tag, "Element " + getAdapterPosition() + " clicked.");
                }
            });

            card = (CardView) view.findViewById(R.id.row_contact);

            addressImage = (ImageView) view.findViewById(R.id.address_img_row_contact);

            nameView = (TextView) view.findViewById(R.id.name_row_contact);
            addressView = (TextView) view.findViewById(R.id.address_row_contact);
            innerAddressView = (TextView) view.findViewById(R.id.inner_address_row_contact);
            descView = (TextView) view.findViewById(R.id.desc_row_contact);
            numberView = (TextView) view.findViewById(R.id.number_row_contact);
            mailView = (TextView) view.findViewById(R.id.mail_row_contact);

            timeView = (TextView) view.findViewById(R.id.time_row_contact);

            timeLayout = (LinearLayout) view.findViewById(R.id.contact_time);
            addressLayout = (LinearLayout) view.findViewById(R.id.contact_address);
            innerAddressLayout = (LinearLayout) view.findViewById(R.id.contact_inner_address);
            descLayout = (LinearLayout) view.findViewById(R.id.contact_desc);
            numberLayout = (LinearLayout) view.findViewById(R.id.contact_number);
            nameLayout = (LinearLayout) view.findViewById(R.id.contact_name);
            emailLayout = (LinearLayout) view.findViewById(R.id.contact_email);
        }

        public TextView getAddressView() {
            return addressView;
        }

        public TextView getInnerAddressView() {
            return innerAddressView;
        }

        public TextView getDescView() {
            return descView;
        }

        public TextView getNameView() {
            return nameView;
        }

        public TextView getNumberView() {
            return numberView;
        }

        public TextView getMailView() {
            return mailView;
        }

        public LinearLayout getTimeLayout() {
            return timeLayout;
        }

        public TextView getTimeView() {
            return timeView;
        }

        public LinearLayout getAddressLayout() {
            return addressLayout;
        }

        public LinearLayout getInnerAddressLayout() {
            return innerAddressLayout;
        }

        public LinearLayout getDescLayout() {
            return descLayout;
        }

        public LinearLayout getNumberLayout() {
            return numberLayout;
        }

        public LinearLayout getNameLayout() {
            return nameLayout;
        }

        public LinearLayout getEmailLayout() {
            return emailLayout;
        }

        public CardView getCard() {
            return card;
        }

        public ImageView getAddressImage() {
            return addressImage;
        }
    }
}
