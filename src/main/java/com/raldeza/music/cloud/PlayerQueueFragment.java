/*
 * Shows the player's queue in a drag-sort list. A row can be dragged to reorder the queue or
 * removed, and a tap plays that position. Edits go through DragTrackAdapter first, and then the
 * player is given the new queue or told its current track again. A broadcast receiver reloads the
 * adapter from player.getQueue() or just redraws rows when the playing track changes. player can
 * be null after the no-argument constructor until setPlayer is called; the drop, remove and reload
 * paths check for that.
 */
package com.raldeza.music.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;

import com.raldeza.music.cloud.adapter.DragTrackAdapter;
import com.raldeza.music.cloud.dragdrop.DragController;
import com.raldeza.music.cloud.dragdrop.MobaseDragSortListView;
import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.services.MobaseMusicPlayer;

import java.util.ArrayList;

public class PlayerQueueFragment extends BaseFragment implements
        AdapterView.OnItemClickListener {
    private DragController mDragController;

    private DragTrackAdapter mTrackAdapter;

    private boolean mReady = false;

    private ArrayList<MobaseTrackObject> mTracks;

    private MobaseMusicPlayer player;


    /**
     * Registered in initViews and unregistered in onDestroy. The queue action replaces the
     * adapter's tracks with the player's own queue list.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("a.intent.set.data.listview.player")) {
                if (player != null) {
                    mTracks = player.getQueue();
                    mTrackAdapter.setTracks(mTracks);
                }
            } else if (action.equals("a.intent.track.current.play")) {
                if (mTrackAdapter != null) {
                    mTrackAdapter.notifyDataSetChanged();
                }
            }
        }
    };




    /** The system's, when it recreates the page: the activity hands it the player. */
    public PlayerQueueFragment() {
    }

    /**
     * Used when the page is created with a player already at hand.
     */
    public PlayerQueueFragment(MobaseMusicPlayer player) {
        super();
        this.player = player;
    }

    public void setPlayer(MobaseMusicPlayer player) {
        this.player = player;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is used as the queue index, which holds while the adapter shows the
        // player's queue.
        player.playAt(position);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_player_main_fragment;
    }

    @Override
    protected void initViews(View rootContainer) {
        // Registered before the adapter is created. Only the current-track branch checks
        // mTrackAdapter for null.
        registerQueueReceiver();

        dragListView = (MobaseDragSortListView) rootContainer
                .findViewById(R.id.listview);
        // Builds the controller from the public mode fields, so they must be set before initViews
        // to take effect.
        mDragController = createDragController(dragListView);
        mTrackAdapter = new DragTrackAdapter(activity);
        dragListView.setFloatViewManager(mDragController);
        dragListView.setOnTouchListener(mDragController);
        dragListView.setDragEnabled(dragEnabled);
        dragListView.setDropListener(onDrop);
        dragListView.setDragScrollProfile(scrollProfile);
        dragListView.setRemoveListener(onRemove);

        dragListView.setAdapter(mTrackAdapter);
        dragListView.setOnItemClickListener(this);
        mReady = true;
    }

    /**
     * Passed unchanged to DragController in createDragController. Changing them later does not
     * affect a controller that already exists.
     */
    public int dragStartMode = 0;
    public int removeMode = 1;
    public boolean sortEnabled = false;
    public boolean sortOnDropEnabled = true;
    public boolean dragEnabled = true;
    private MobaseDragSortListView dragListView;

    public DragController createDragController(MobaseDragSortListView dslv) {
        DragController controller = new DragController(dslv);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setClickRemoveId(R.id.click_remove);
        controller.setSortEnabled(sortEnabled);
        controller.setSortOnDropEnabled(sortOnDropEnabled);

        controller.setDragStartMode(dragStartMode);
        controller.setRemoveMode(removeMode);
        return controller;
    }

    /**
     * Reorders the adapter, then gives the player the reordered list.
     */
    private MobaseDragSortListView.DropListener onDrop = new MobaseDragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {
            // Dropping a row on its own place changes nothing.
            if (from != to) {
                mTrackAdapter.moveTrack(from, to);
                if (player != null) {
                    // Hand the reordered list back to the player and keep its current track in sync
                    player.setQueue(mTrackAdapter.getTracks());
                    // Finds where the current track moved by its id, then sets the adapter's track
                    // at that position as current.
                    player.setCurrentTrack(mTrackAdapter.getTrack(mTrackAdapter.findTrackPosition(player.getCurrentTrack().getId())));
                }
            }
        }
    };

    private MobaseDragSortListView.RemoveListener onRemove = new MobaseDragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // which is the row index. It is turned into the track before removal; the adapter's
            // list is the player's queue, so the player's index follows its current track.
            mTrackAdapter.removeTrack(mTrackAdapter.getTrack(which));
            if (player != null)
                player.setCurrentTrack(player.getCurrentTrack());
        }
    };

    /**
     * Scroll speed while dragging near an edge, from w.
     */
    private MobaseDragSortListView.DragScrollProfile scrollProfile = new MobaseDragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float w, long t) {
            // Example for w above 0.8: 20 rows give 20 / 0.001 = 20000. Otherwise speed is linear,
            // so w = 0.5 gives 5.0.
            if (w > 0.8f) {
                return mTrackAdapter.getCount() / 0.001f;
            } else {
                return 10.0f * w;
            }
        }
    };

    private void registerQueueReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("a.intent.set.data.listview.player");
        filter.addAction("a.intent.track.current.play");
        getActivity().registerReceiver(mIntentReceiver, filter);
    }

    /**
     * Any failure to unregister the receiver is printed and ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(mIntentReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
