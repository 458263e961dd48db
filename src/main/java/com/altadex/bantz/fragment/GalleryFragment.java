/*
 * Reads image file paths from MediaStore, newest first, into a list of paths and shows each one as
 * a square grid cell filled by Glide. The list is refilled each time the view is created, before
 * the adapter is attached. The adapter and the click listener both index that same list by grid
 * position, so a tapped position matches the path drawn in that cell. On a tap, the requester id
 * from the arguments goes to the host together with the cell's screen position, its current
 * drawable and the path.
 */
package com.altadex.bantz.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.altadex.bantz.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * The device's pictures from MediaStore, newest first, in a grid. A tap reports the picture to
 * the host activity with the id of whoever opened the gallery.
 */
public class GalleryFragment extends BaseFragment {

    public interface GalleryFragmentListener {
        void onPictureSelected(String fragmentID, int[] location, Drawable d, String filename);
    }

    private static final String TAG_FRAGMENT_ID = "fragment_id";

    /**
     * The id is kept in the arguments bundle rather than a field, so it is still there when the
     * framework recreates the fragment.
     */
    public static GalleryFragment getInstance(String fragmentID) {
        GalleryFragment result = new GalleryFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TAG_FRAGMENT_ID, fragmentID);
        result.setArguments(bundle);
        return result;
    }

    /**
     * Assigned in onAttach and cleared in onDetach.
     */
    GalleryFragmentListener listener;
    GridView gvGallery;
    /**
     * Paths in display order; the adapter's count and items come straight from this list.
     */
    ArrayList<String> pictures = new ArrayList<>();

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.gallery_title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement GalleryFragmentListener.
        listener = (GalleryFragmentListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gallery, container, false);
        // Filled before setAdapter so the grid's first getCount already sees the pictures.
        loadPictures();
        gvGallery = (GridView) v.findViewById(R.id.gvGallery);
        gvGallery.setAdapter(adapter);
        gvGallery.setOnItemClickListener(itemClick);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference so the destroyed view hierarchy isn't kept alive by the
        // fragment.
        gvGallery = null;
    }

    /**
     * Only the DATA column is read. Rows with a null path are skipped, so the list can be shorter
     * than the cursor. A null cursor leaves the list empty and the grid blank.
     */
    private void loadPictures() {
        pictures.clear();
        Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null)
                    pictures.add(path);
            }
            cursor.close();
        }
    }

    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int[] location = new int[2];
            // Two ints, x then y, so the host knows where on screen the tapped cell sits.
            view.getLocationOnScreen(location);
            listener.onPictureSelected(getArguments().getString(TAG_FRAGMENT_ID), location,
                    ((ImageView) view).getDrawable(), pictures.get(position));
        }
    };

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public String getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since paths carry no numeric key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep their scale type, so it is only set when a new ImageView is
            // made.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(parent.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // Square cells, as wide as the grid's columns.
            imageView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ((GridView) parent).getColumnWidth()));
            // Tied to the fragment, so Glide's requests follow its lifecycle; centerCrop fills the
            // square cell.
            Glide.with(GalleryFragment.this)
                    .load(new File(getItem(position)))
                    .centerCrop()
                    .into(imageView);
            return imageView;
        }
    };
}
