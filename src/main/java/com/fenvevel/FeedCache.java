package com.fenvevel;

import com.fenvevel.model.PhotoComment;

import java.util.ArrayList;

/**
 * The loaded items of one feed, newest first: questions written here that are not posted yet come
 * first, then the posted ones by descending id. Every change is reported to the update listeners
 * (on the main thread), so a list view can follow the array.
 */
public class FeedCache {

    public interface OnUpdateListener {
        void onItemInserted(int position);

        void onItemRemoved(int position);

        void onItemMoved(int fromPosition, int toPosition);

        void onItemUpdated(int position);
    }

    /**
     * The items; a null entry at the end is the footer row of a list showing them.
     */
    public class FeedArray {
        private final ArrayList<PhotoComment> items = new ArrayList<>();

        public PhotoComment get(int position) {
            return items.get(position);
        }

        /**
         * Counts the footer too.
         */
        public int size() {
            return items.size();
        }

        /**
         * The number of items without the footer.
         */
        public int getArraySize() {
            return hasFooter() ? items.size() - 1 : items.size();
        }

        /**
         * The oldest item, null when there is none.
         */
        public PhotoComment getLastItem() {
            return getArraySize() > 0 ? items.get(getArraySize() - 1) : null;
        }

        public void insertFooter() {
            if (!hasFooter()) insert(items.size(), null);
        }

        public void removeFooter() {
            if (hasFooter()) remove(items.size() - 1);
        }

        private boolean hasFooter() {
            return !items.isEmpty() && items.get(items.size() - 1) == null;
        }
    }

    private final FeedArray array = new FeedArray();
    private final ArrayList<OnUpdateListener> listeners = new ArrayList<>();
    private boolean loaded = false;
    private Integer eofID = null;

    public FeedArray getCache() {
        return array;
    }

    /**
     * True once a first page was loaded.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * True when no item older than the one with this id is left on the backend.
     */
    public boolean isEOF(int id) {
        return eofID != null && id <= eofID;
    }

    public void registerOnUpdateListener(OnUpdateListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterOnUpdateListener(OnUpdateListener listener) {
        listeners.remove(listener);
    }

    private OnUpdateListener[] listeners() {
        return listeners.toArray(new OnUpdateListener[listeners.size()]);
    }

    void insert(int position, PhotoComment item) {
        array.items.add(position, item);
        for (OnUpdateListener l : listeners()) l.onItemInserted(position);
    }

    void remove(int position) {
        array.items.remove(position);
        for (OnUpdateListener l : listeners()) l.onItemRemoved(position);
    }

    /**
     * Puts item in the place of old (if old is still here) and moves it to the top.
     */
    void replace(PhotoComment old, PhotoComment item) {
        int position = array.items.indexOf(old);
        if (position < 0) return;
        array.items.set(position, item);
        for (OnUpdateListener l : listeners()) l.onItemUpdated(position);
        if (position > 0) {
            array.items.add(0, array.items.remove(position));
            for (OnUpdateListener l : listeners()) l.onItemMoved(position, 0);
        }
    }

    void updated(PhotoComment item) {
        int position = array.items.indexOf(item);
        if (position < 0) return;
        for (OnUpdateListener l : listeners()) l.onItemUpdated(position);
    }

    int indexOf(int id) {
        for (int i = 0; i < array.getArraySize(); i++) {
            if (array.items.get(i).getID() == id) return i;
        }
        return -1;
    }

    /**
     * A first page (no max id) replaces the posted items, a later one is added after them. The
     * page goes in before the stale items leave, so the list is never empty in between.
     */
    void addPage(FeedManager.FeedWrapper page) {
        int stale = array.getArraySize();
        for (PhotoComment item : page.photoComments) insert(array.getArraySize(), item);
        if (page.max_id == null) {
            for (int i = stale - 1; i >= 0; i--) {
                if (array.items.get(i).status == PhotoComment.PostStatus.Posted) remove(i);
            }
            eofID = null;
        }
        loaded = true;
        if (page.flag_feedBottomReached) {
            PhotoComment last = array.getLastItem();
            eofID = last != null && last.status == PhotoComment.PostStatus.Posted ? last.getID() : Integer.MAX_VALUE;
        }
    }

    void clear() {
        while (array.size() > 0) remove(array.size() - 1);
        loaded = false;
        eofID = null;
    }
}
