/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): a message read from
 * the extras it arrives with. The keys from, to, collapse_key, message_id, message_type, sent_time
 * and ttl are the message's fields; notification.title, notification.body and the other
 * notification.* keys make its notification part (none without them); every other key is data.
 */
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RemoteMessage {
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "from", "to", "collapse_key", "message_id", "message_type", "sent_time", "ttl"));
    private static final String NOTIFICATION = "notification.";

    private final Bundle mExtras;

    RemoteMessage(Bundle extras) {
        mExtras = extras;
    }

    public String getFrom() {
        return mExtras.getString("from");
    }

    public String getTo() {
        return mExtras.getString("to");
    }

    public String getCollapseKey() {
        return mExtras.getString("collapse_key");
    }

    public String getMessageId() {
        return mExtras.getString("message_id");
    }

    public String getMessageType() {
        return mExtras.getString("message_type");
    }

    public long getSentTime() {
        String t = mExtras.getString("sent_time");
        // A non-numeric string throws NumberFormatException here, and a value stored as a Long
        // reads as 0; Firebase parses either form and gives 0 for bad text.
        return t == null ? 0 : Long.parseLong(t);
    }

    public int getTtl() {
        String t = mExtras.getString("ttl");
        // The TTL is parsed the same way, so bad text throws here too.
        return t == null ? 0 : Integer.parseInt(t);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mExtras.keySet()) {
            Object value = mExtras.get(key);
            if (!FIELDS.contains(key) && !key.startsWith(NOTIFICATION) && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        for (String key : mExtras.keySet()) {
            if (key.startsWith(NOTIFICATION)) {
                return new Notification();
            }
        }
        return null;
    }

    public class Notification {
        private String get(String name) {
            return mExtras.getString(NOTIFICATION + name);
        }

        private String[] args(String name) {
            String v = get(name);
            // The arguments come from a comma-separated string, split without trimming; Firebase
            // reads them from a JSON array.
            return v == null ? null : v.split(",");
        }

        public String getTitle() {
            return get("title");
        }

        public String getTitleLocalizationKey() {
            return get("title_loc_key");
        }

        public String[] getTitleLocalizationArgs() {
            return args("title_loc_args");
        }

        public String getBody() {
            return get("body");
        }

        public String getBodyLocalizationKey() {
            return get("body_loc_key");
        }

        public String[] getBodyLocalizationArgs() {
            return args("body_loc_args");
        }

        public String getIcon() {
            return get("icon");
        }

        public String getColor() {
            return get("color");
        }

        public String getSound() {
            return get("sound");
        }

        public String getTag() {
            return get("tag");
        }

        public String getClickAction() {
            return get("click_action");
        }

        public Uri getLink() {
            String link = get("link");
            return link == null ? null : Uri.parse(link);
        }
    }
}
