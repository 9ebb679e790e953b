// Stand-in for the app's backend server: the in-memory records.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The records the server keeps. Field names follow the app's domain classes where a record is
 * sent as one of them.
 */
class Model {

    /** A way to sign in: e-mail and password (type 0), or a social account (1 Google, 2 Facebook, 3 Twitter). */
    static class Auth {
        int authType;
        String email;
        String passwordHash;     // type 0: sha256hex of the password
        String authId;           // social types: the account id
        String authPassword;     // social types: the token the app got from the provider
        String created;
    }

    static class Photo {
        int photoId;
        int memberId;
        String name;             // the file's name under the photo URL
    }

    static class Member {
        int memberId;
        String email;
        String nick;
        int gender = -1;
        int genderFavorite = -1;
        String birthday;
        String language;
        String intro;
        int ethnicity;
        int bodyType;
        int height;
        int personality;
        String hobby;
        String interest;
        int education;
        String occupation;
        int matchingAge;
        int matchingBodyType;
        int matchingHeight;
        int matchingPersonality;
        int purpose;
        String greeting;
        String referrer;
        String address;
        Double lat;
        Double lng;
        String pushKey;
        int cube;
        boolean admin;
        boolean out;             // withdrawn
        String created;
        final List<Auth> auths = new ArrayList<Auth>();
        final List<Photo> photos = new ArrayList<Photo>();
        int defaultPhotoId = -1;
        final Map<Integer, Integer> items = new HashMap<Integer, Integer>();   // itemId -> count
        final Set<Integer> buddies = new LinkedHashSet<Integer>();
        final Set<Integer> blocked = new LinkedHashSet<Integer>();
        final Set<Integer> likedBy = new LinkedHashSet<Integer>();
        final Set<Integer> reportedBy = new LinkedHashSet<Integer>();
    }

    static class Talk {
        int chatId;
        int senderId;            // 0: the system
        int receiverId;
        int chatType;            // 0 text, 1 tap, 2 system code
        String message;
        String lang;
        String createDate;
        int clientKey;
        boolean delivered;       // handed out by getMessages
        boolean received;        // setMessageReceived
        boolean checked;         // setMessageChecked
    }

    static class Ttime {
        long ttimeId;
        int host;
        String title;
        String description;
        String timeBegin;
        int memberAllowed;
        String secret;
        int cube;
        int category;
        String place;
        double lat;
        double lng;
        String tag;
        String attach;
        int state;
        boolean removed;
        String created;
        final List<Integer> guests = new ArrayList<Integer>();
    }

    static class Fun {
        long funId;
        int memberId;            // 0: an admin notice
        String contents;
        String link;
        String attach;
        boolean anonymous;
        int state;
        boolean removed;
        String created;
        final Set<Integer> likes = new LinkedHashSet<Integer>();
        final Set<Integer> reportedBy = new LinkedHashSet<Integer>();
    }

    static class Comment {
        long commentId;
        int commentType;
        long parent;
        int sender;              // 0: posted as admin
        int author;              // the member who posted it
        int receiver;
        String receiverNick;
        String message;
        String created;
        boolean removed;
    }

    static class Item {
        int itemId;
        String itemName;
        String displayName;
        String icon;
        int cube;
        int discount;
        boolean consumable;
    }

    static class Product {
        int productId;
        String sku;
        int amount;
        String unit;
        double price;
    }

    static class Order {
        String orderId;
        int memberId;
        String sku;
        int cube;
        boolean consumed;
    }

    static class Notice {
        int noticeId;
        String lang;
        String title;
        String contents;
        String date;
    }

    static class Region {
        String province;
        String city;
        double lat;
        double lng;
    }
}
