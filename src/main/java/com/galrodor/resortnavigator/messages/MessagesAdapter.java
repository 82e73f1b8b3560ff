/*
 * Binds a list of messages to expandable rows, each backed by live Firebase Realtime Database
 * listeners. Row order comes from messageKeys, and each key is looked up in messageMap. A row's
 * title is coloured from a per-user read flag. Clicking the header marks the message read and
 * toggles its body. An expanded body shows either a two-party chat thread, when topics is null, or
 * the message's description, delivery time, image and action buttons. Expansion state is kept per
 * key in visibleItems across rebinds, and each holder keeps its current listeners so a rebind
 * detaches them before attaching new ones.
 */
package com.galrodor.resortnavigator.messages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseAppCompatActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Message;
import com.galrodor.resortnavigator.store.StoreListingActivity;
import com.galrodor.resortnavigator.utils.DetailButtonUtils;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Adapter whose positions map to keys in messageKeys; the data behind each row is fetched from
 * messageMap and from the user's database nodes while the row is bound.
 */
class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MyHolder> {
    private static final String TAG = "MessagesAdapter";

    private final CampgroundLocation mLocation;
    /**
     * Messages by key; its size is the item count, so messageKeys needs at least as many entries
     * as this map or binding will index past the list.
     */
    private final LinkedHashMap<String, Message> messageMap;
    /**
     * Key for each adapter position; an entry may be null, in which case the row is bound with
     * nothing changed.
     */
    private final List<String> messageKeys;
    /**
     * Topic filter; null switches expanded rows to chat-thread mode in setVisibility, otherwise a
     * message shows only when its user group and category are both in this set.
     */
    private final Set<String> topics;
    /**
     * Formats delivery times as the weekday, month/day and then the app's time format, in the zone
     * chosen in the constructor.
     */
    private final DateTimeFormatter day;
    /**
     * Key of the message the screen was opened for; it starts expanded and is marked read when
     * bound.
     */
    private final String messageId;

    private final int mColorAccent;
    private final int mColorHighlightedText;

    private final RecyclerView mRecyclerView;
    private final BaseAppCompatActivity.OnItemClickListener mListener;
    /**
     * Root under which chat threads are read and written at messages/fromUser/toUser/messageKey.
     */
    private final DatabaseReference mUserWrittenDbRef;
    /**
     * When this equals "messages", expired messages are collapsed even if member-hosted messages
     * are allowed.
     */
    private final String mNode;
    /**
     * Stays null when no user is signed in at construction; the thread code calls equals on it.
     */
    private String mUserId;
    /**
     * Text colours for own and other chat bubbles, picked for contrast against the primary and
     * accent colours.
     */
    private int myText = Color.WHITE, theirText = Color.WHITE;

    /**
     * Expanded state by message key; a missing key or false means collapsed, so the state follows
     * the message rather than the recycled holder.
     */
    private final HashMap<String, Boolean> visibleItems;
    private final Activity mContext;
    private final Boolean isRootMessage;
    private final String detailId;
    private final Boolean isDetailMessage;
    private final StyleUtils su;
    private final Boolean allowMemberHosted;

    /**
     * isNationalTree selects the system-wide data instead of the location's, and a non-empty
     * detailId selects a detail page's messages; location is only read when neither applies.
     */
    MessagesAdapter(Activity context, LinkedHashMap<String, Message> messages, String node, String messageId, CampgroundLocation location,
                    Set<String> topics, RecyclerView recyclerView, List<String> mKeys, Boolean isNationalTree, String detailId,
                    BaseAppCompatActivity.OnItemClickListener listener) {
        mRecyclerView = recyclerView;
        messageKeys = mKeys;
        mLocation = location;
        messageMap = messages;
        isRootMessage = isNationalTree;
        isDetailMessage = !TextUtils.isEmpty(detailId);
        this.detailId = detailId;

        mContext = context;
        mListener = listener;

        //grab locale-specific settings
        DateTimeZone tz = DateTimeZone.forID(!isNationalTree && !isDetailMessage ? location.getTimeZone() : TimeZone.getDefault().getID());
        day = DateTimeFormat.forPattern("E M/d " + context.getString(R.string.default_time_format)).withZone(tz);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(16, 8, 16, 8);
        // Member-hosted expired messages can only stay visible for a location's own messages, and
        // only if the location allows them.
        allowMemberHosted = !isNationalTree && !isDetailMessage && location.getAllowMemberHosted();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            mUserId = user.getUid();
        }
        // National-tree threads live under the "system-data" variant of the user-written root.
        mUserWrittenDbRef = !isNationalTree ? FirebaseUtils.getUserWrittenRef(context) : FirebaseUtils.getUserWrittenRef(context, "system-data");

        mNode = node;

        // style
        su = new StyleUtils(context);
        mColorAccent = su.getColorAccent();
        mColorHighlightedText = su.getColorHighlightedText();
        // myText and theirText are only chosen on API 24 and above; on older devices they stay
        // white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // White is kept when it passes the contrast check against the background colour;
            // otherwise black is used.
            myText = StyleUtils.passesContrast(Color.WHITE, su.getColorPrimary()) ? Color.WHITE : Color.BLACK;
            theirText = StyleUtils.passesContrast(Color.WHITE, su.getColorAccent()) ? Color.WHITE : Color.BLACK;
        }

        this.messageId = messageId;
        this.topics = topics;

        visibleItems = new HashMap<>();
        // Pre-expanding the opened message means its body is shown on its first bind.
        if (!TextUtils.isEmpty(messageId)) {
            visibleItems.put(messageId, true);
        }

    }

    /**
     * Resets a possibly recycled holder, filters and shows the title, attaches the read listener,
     * wires the header toggle, then restores the expanded or collapsed body from visibleItems.
     */
    @Override
    public void onBindViewHolder(final MyHolder holder, final int position) {

        final String messageKey = messageKeys.get(position);
        // A recycled holder stops following the thread of the message it showed before.
        stopFollowingThread(holder);
        if (messageKey != null) {
            final Message message = messageMap.get(messageKey);
            // Example: a message with category "events" and user group "guests" shows when topics
            // holds both; with topics holding only "events" the row is collapsed to zero height.
            if (message.getCategory() == null || (topics.contains(message.getUserGroup()) && topics.contains(message.getCategory()))) {
                holder.expandImageView.setColorFilter(mColorAccent);
                // Restores full size, because a recycled holder may have been squashed to zero
                // height by a hidden or expired message bound earlier.
                holder.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                //hide if it expired
                String expiredText = "";
                // Expired means endTime is set, non-zero and earlier than now; an endTime of 0 is
                // treated as no expiry.
                if (message.getEndTime() != null && message.getEndTime() < Calendar.getInstance().getTimeInMillis() && message.getEndTime() != 0) {
                    expiredText = mContext.getString(R.string.expired_text);
                    // Otherwise the expired message stays in the list with the expired prefix on
                    // its title.
                    if (mNode.equals("messages") || !allowMemberHosted) {
                        holder.view.setLayoutParams(new ViewGroup.LayoutParams(android.R.attr.width, 0));
                    }
                }
                // The title always gets a leading space, with the expired text in front only when
                // expired.
                String title = expiredText + " " + message.getTitle();
                holder.titleTextView.setText(title);
                // Must be cleared here: displayInitialMessage only fills the description while it
                // is empty, so a recycled holder would otherwise keep the previous message's text.
                holder.descriptionTextView.setText("");
                //Mark as read/unread
                String usersMessagesNode = isDetailMessage ? "detail-pages/" + detailId + "/messages" :
                        "campground-locations/" + (isRootMessage ? "system-data" : mLocation.getID()) + "/messages";
                final DatabaseReference userRef = Objects.requireNonNull(FirebaseUtils.getUserRef(mContext)).child(usersMessagesNode)
                        .child(messageKey + "/read");
                // This listener stays attached while the holder shows this message; the one of its
                // earlier bind is removed first, so it is not recoloured by another message.
                if (holder.readListener != null) {
                    holder.readRef.removeEventListener(holder.readListener);
                }
                holder.readRef = userRef;
                holder.readListener = userRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A true flag shows the title in white; a false or missing flag shows it
                        // in the highlighted colour as unread.
                        if (dataSnapshot.getValue() != null && (Boolean) dataSnapshot.getValue()) {
                            holder.titleTextView.setTextColor(Color.WHITE);
                        } else {
                            holder.titleTextView.setTextColor(mColorHighlightedText);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
                // Clicking marks the message read (which recolours the title through the listener
                // above) and toggles by the body's current visibility; only a click expansion
                // scrolls to the row.
                holder.headerLinearLayout.setOnClickListener(view -> {
                    userRef.setValue(true);
                    if (holder.bodyLinearLayout.getVisibility() == View.GONE) {
                        visibleItems.put(messageKey, true); // expand
                        setVisibility(holder, messageKey, message, true, true);
                    } else {
                        visibleItems.put(messageKey, false); // collapse
                        setVisibility(holder, messageKey, message, false, false);
                    }

                    if (mListener != null) {
                        // The binding position is read at click time, because the position
                        // captured at bind can be stale after changes.
                        mListener.onItemClick(holder.getBindingAdapterPosition(), mRecyclerView);
                    }
                });

                //just opened
                if (messageKey.equals(messageId)) {
                    userRef.setValue(true);
                }
                //show or hide it
                if (visibleItems.get(messageKey) == null || Boolean.FALSE.equals(visibleItems.get(messageKey))) {
                    holder.bodyLinearLayout.setVisibility(View.GONE);
                } else {
                    setVisibility(holder, messageKey, message, true, false);
                }
            } else {
                //hide topic if not part of it
                holder.view.setLayoutParams(new ViewGroup.LayoutParams(android.R.attr.width, 0));
            }
        }
    }

    /**
     * Expanding shows the body and the collapse icon, then fills it by mode; collapsing only hides
     * the body and leaves its listeners and content as they are.
     */
    private void setVisibility(MyHolder holder, String messageKey, Message message, Boolean isVisible, Boolean shouldScroll) {
        if (isVisible) {
            holder.bodyLinearLayout.setVisibility(View.VISIBLE);
            holder.expandImageView.setImageResource(R.drawable.ic_expand_less_white_24dp);
            // Without a topic filter the row is a conversation, so the chat list and reply box are
            // shown and the thread is followed live.
            if (topics == null) {
                holder.chatMessages.setVisibility(View.VISIBLE);
                holder.chatResponseLayout.setVisibility(View.VISIBLE);
                openThread(holder, messageKey, message, shouldScroll);
            } else {
                // With a topic filter only the initial message is shown, with no chat area.
                holder.chatMessages.setVisibility(View.GONE);
                holder.chatResponseLayout.setVisibility(View.GONE);
                displayInitialMessage(holder, message, messageKey, shouldScroll);
            }
        } else {
            holder.bodyLinearLayout.setVisibility(View.GONE);
            holder.expandImageView.setImageResource(R.drawable.ic_expand_more_white_24dp);
        }
    }

    /** Removes the listener of the thread this holder follows, if any. */
    private static void stopFollowingThread(MyHolder holder) {
        if (holder.threadListener != null) {
            holder.threadRef.removeEventListener(holder.threadListener);
            holder.threadListener = null;
        }
    }

    /**
     * Attaches one listener to the message's thread node; on each change it redraws every bubble,
     * marks incoming messages seen and rewires the reply button.
     */
    private void openThread(MyHolder holder, String messageKey, Message message, Boolean scrollTo) {
        // The thread this holder showed before, if any, stops rebuilding it.
        stopFollowingThread(holder);

        // Nothing is attached unless the message names both users, since they form the thread
        // path.
        if (message != null && message.getFromUser() != null && message.getToUser() != null) {
            holder.threadRef = mUserWrittenDbRef.child("messages").child(message.getFromUser()).child(message.getToUser()).child(messageKey);
            holder.threadListener = holder.threadRef.addValueEventListener(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // The whole thread is rebuilt on every change, so rows are cleared
                            // first to avoid duplicates.
                            holder.chatMessages.removeAllViews();
                            String toUser = null;
                            String fromUser = null;
                            // The first child is the opening message: it fills the description
                            // area, and its users are kept for addressing replies.
                            Boolean isFirstMessage = true;
                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                Message childMessage = child.getValue(Message.class);
                                if (childMessage != null) {
                                    if (isFirstMessage) {
                                        isFirstMessage = false;
                                        toUser = childMessage.getToUser();
                                        fromUser = childMessage.getFromUser();
                                        displayInitialMessage(holder, childMessage, messageKey, scrollTo);
                                    } else {
                                        LinearLayout row = new LinearLayout(mContext);
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        TextView messageTextView = new TextView(mContext);
                                        messageTextView.setText(childMessage.getDescription());

                                        // Own messages sit at the end side, others at the start.
                                        params.gravity = mUserId.equals(childMessage.getCreator()) ? Gravity.END : Gravity.START;
                                        if (mUserId.equals(childMessage.getCreator())) {
                                            // The wide start margin pushes own bubbles toward the
                                            // end; the mirrored margins below do the same for the
                                            // other side.
                                            params.setMargins(120, 20, 20, 20);
                                            messageTextView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.my_message));
                                            ((GradientDrawable) messageTextView.getBackground()).setColor(su.getColorPrimary());
                                            messageTextView.setTextColor(myText);
                                        } else {
                                            params.setMargins(20, 20, 120, 20);
                                            messageTextView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.their_message));
                                            ((GradientDrawable) messageTextView.getBackground()).setColor(su.getColorAccent());
                                            messageTextView.setTextColor(theirText);
                                        }
                                        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                        messageTextView.setPadding(16, 12, 16, 12);
                                        row.setLayoutParams(params);
                                        row.addView(messageTextView);
                                        // An unseen message addressed to the current user is
                                        // flagged seen in the database; that write changes this
                                        // node, so the listener fires again and redraws the
                                        // thread.
                                        if (!childMessage.getToUserSeen()) {
                                            if (childMessage.getToUser().equals(mUserId)) {
                                                if (child.getKey() != null) {
                                                    mUserWrittenDbRef.child("messages").child(message.getFromUser()).child(message.getToUser()).child(messageKey).child(child.getKey()).child("toUserSeen").setValue(true);
                                                }
                                            }
                                        } else {
                                            // For messages the current user sent, a green check
                                            // shows that the recipient has seen them.
                                            if (!childMessage.getToUser().equals(mUserId)) {
                                                //if it was seen, show a success mark
                                                ImageView seenIndicator = new ImageView(mContext);
                                                seenIndicator.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.baseline_check_circle_white_36, null));
                                                seenIndicator.setColorFilter(Color.GREEN, android.graphics.PorterDuff.Mode.SRC_ATOP);
                                                row.addView(seenIndicator);
                                                LinearLayout.LayoutParams seenParams = new LinearLayout.LayoutParams(50, 50);
                                                seenParams.gravity = Gravity.BOTTOM;
                                                seenIndicator.setLayoutParams(seenParams);
                                            }
                                        }
                                        holder.chatMessages.addView(row);
                                    }

                                }
                            }
                            // Restyled and rewired on each change so the reply uses the users of
                            // the latest first message.
                            holder.chatSubmitResponse.setBackgroundColor(su.getColorAccent());
                            holder.chatSubmitResponse.setTextColor(theirText);
                            String finalToUser = toUser;
                            String finalFromUser = fromUser;
                            holder.chatSubmitResponse.setOnClickListener(view -> {
                                String response = holder.chatResponse.getText().toString();
                                // Nothing is sent for empty text or before a first message has
                                // supplied both users.
                                if (!TextUtils.isEmpty(response) && finalToUser != null && finalFromUser != null) {
                                    holder.chatResponse.getText().clear();
                                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(holder.chatResponse.getWindowToken(), 0);
                                    Message responseMessage = new Message();
                                    responseMessage.setDescription(response);
                                    responseMessage.setFromUser(mUserId);
                                    responseMessage.setCreator(mUserId);
                                    responseMessage.setNeedsSentViaCF(true);
                                    //only select toUser if it wasn't you
                                    responseMessage.setToUser(!mUserId.equals(finalToUser) ? finalToUser : finalFromUser);
                                    // push().getKey() only creates a unique key locally; nothing
                                    // is written at that path.
                                    String responseKey = mUserWrittenDbRef.child("messages").child(finalToUser).child(messageKey).push().getKey();
                                    // The reply is stored in the same thread node this listener
                                    // watches, so it comes back through onDataChange and is drawn
                                    // as a new bubble.
                                    mUserWrittenDbRef.child("messages").child(message.getFromUser()).child(message.getToUser()).child(messageKey).child(responseKey).setValue(responseMessage);
                                }
                            });

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    }
            );
        }
    }

    /**
     * Rebuilds the action buttons each call, then fills the description, delivery time and image
     * once per bind, scrolling to the row if asked.
     */
    private void displayInitialMessage(MyHolder holder, Message message, String messageKey, Boolean mustScroll) {
        // Cleared first because this runs on every bind and on every thread change, which would
        // otherwise stack duplicate buttons.
        holder.buttonLayout.removeAllViews();
        if (!TextUtils.isEmpty(message.getUrl())) {
            // Each button is created inside buttonLayout by StyleUtils; its click opens the
            // message's URL in a viewing app.
            Button openWeb = su.createButton(mContext.getString(R.string.open_url), mContext.getString(R.string.link_svg), holder.buttonLayout, mContext);
            openWeb.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getUrl()));
                mContext.startActivity(intent);
            });
        }
        if (!TextUtils.isEmpty(message.getFileUrl())) {
            Button openFile = su.createButton(mContext.getString(R.string.open_file), mContext.getString(R.string.paperclip_svg), holder.buttonLayout, mContext);
            openFile.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getFileUrl()));
                mContext.startActivity(intent);
            });
        }
        // Form clicks are logged with the message key before the form screen opens.
        if (!TextUtils.isEmpty(message.getFormKey())) {
            Button openForm = su.createButton(mContext.getString(R.string.open_form), mContext.getString(R.string.file_alt_svg), holder.buttonLayout, mContext);
            openForm.setOnClickListener(view -> {
                FirebaseUtils.logViewItemEvent("message_form_click", messageKey, mContext);
                Intent intent = new Intent(mContext, CustomFormActivity.class);
                intent.putExtra("formId", message.getFormKey());
                mContext.startActivity(intent);
            });
        }

        if (!TextUtils.isEmpty(message.getStoreItemKey())) {
            Button openStore = su.createButton(mContext.getString(R.string.view_item), mContext.getString(R.string.shopping_cart_svg), holder.buttonLayout, mContext);
            openStore.setOnClickListener(view -> {
                FirebaseUtils.logViewItemEvent("message_store_click", messageKey, mContext);
                Intent intent = new Intent(mContext, StoreListingActivity.class);
                intent.putExtra("storeItemKey", message.getStoreItemKey());
                mContext.startActivity(intent);
            });
        }

        // Menu items open through the shared main-menu handler, scoped to this adapter's location.
        if (!TextUtils.isEmpty(message.getMenuItemKey())) {
            Button openMenuPage = su.createButton(mContext.getString(R.string.open), mContext.getString(R.string.external_link_svg), holder.buttonLayout, mContext);
            openMenuPage.setOnClickListener(view -> ResortNavigatorUtils.openMainMenuItem(mContext, message.getMenuItemKey(), mLocation));
        }

        if (message.getDetailButtons() != null) {
            // The context must be an AppCompatActivity for this cast to succeed.
            DetailButtonUtils.addDetailButtons(message.getDetailButtons(), holder.buttonLayout, su, mContext.getString(R.string.title_activity_messages), (AppCompatActivity) mContext);
        }

        // Filled only while the description is null or equals the empty string set in
        // onBindViewHolder, so later thread updates neither redo this nor scroll again.
        if (holder.descriptionTextView.getText() == null || holder.descriptionTextView.getText().equals("")) {
            holder.descriptionTextView.setText(message.getDescription());
            // A missing or non-positive delivery time hides both the label and its value.
            if (message.getDeliveryTime() != null && message.getDeliveryTime() > 0) {
                holder.deliveryDateLabelTextView.setVisibility(View.VISIBLE);
                holder.deliveryDateValueTextView.setVisibility(View.VISIBLE);
                holder.deliveryDateValueTextView.setText(day.print(message.getDeliveryTime().longValue()));
            } else {
                holder.deliveryDateLabelTextView.setVisibility(View.GONE);
                holder.deliveryDateValueTextView.setVisibility(View.GONE);
            }

            // Tapping the image opens it in the in-app web view, titled with the message title.
            ResortNavigatorUtils.insertDrawable(message.getDrawable(), holder.drawableImageView, false);
            holder.drawableImageView.setOnClickListener(view -> {
                Intent intent = ResortNavigatorUtils.getActionIntent("website-webview", message.getDrawable(), mContext);
                intent.putExtra("title", message.getTitle());
                mContext.startActivity(intent);
            });

            // Scrolls the title into view at the row's current binding position.
            if (mustScroll) {
                ResortNavigatorUtils.scrollToItem(holder.titleTextView, mRecyclerView, holder.getBindingAdapterPosition());
            }
        }

    }

    /**
     * Counts map entries, not keys, so the two collections must be kept in step by the caller.
     */
    @Override
    public int getItemCount() {
        return messageMap.size();
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_messages, parent, false);
        return new MyHolder(v);
    }

    /**
     * Views of one message row, plus the database references and listeners the adapter attaches
     * while the row is bound.
     */
    public static class MyHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView descriptionTextView;
        ImageView expandImageView;
        LinearLayout headerLinearLayout;
        LinearLayout bodyLinearLayout;
        LinearLayout buttonLayout;
        LinearLayout chatMessages;
        EditText chatResponse;
        LinearLayout chatResponseLayout;
        Button chatSubmitResponse;
        SimpleDraweeView drawableImageView;
        TextView deliveryDateLabelTextView;
        TextView deliveryDateValueTextView;
        /**
         * The root row view, resized by the adapter to hide or show the whole row.
         */
        public View view;
        /**
         * The read-flag and thread listeners of the message this holder shows, with their nodes;
         * each is removed before the holder attaches the next one.
         */
        DatabaseReference readRef, threadRef;
        ValueEventListener readListener, threadListener;

        /**
         * Looks up each child view once so binds avoid repeated findViewById calls.
         */
        MyHolder(View v) {
            super(v);
            view = v;
            titleTextView = v.findViewById(R.id.list_title);
            descriptionTextView = v.findViewById(R.id.description);
            expandImageView = v.findViewById(R.id.list_expand_image);
            headerLinearLayout = v.findViewById(R.id.list_header);
            bodyLinearLayout = v.findViewById(R.id.list_body);
            buttonLayout = v.findViewById(R.id.button_layout);
            chatMessages = v.findViewById(R.id.chat_messages);
            chatResponse = v.findViewById(R.id.chat_response);
            chatResponseLayout = v.findViewById(R.id.chat_response_layout);
            chatSubmitResponse = v.findViewById(R.id.chat_submit_response);
            drawableImageView = v.findViewById(R.id.drawable);
            deliveryDateLabelTextView = v.findViewById(R.id.delivery_date_label);
            deliveryDateValueTextView = v.findViewById(R.id.delivery_date_value);
        }
    }
}
