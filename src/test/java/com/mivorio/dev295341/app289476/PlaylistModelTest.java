/*
 * Checks the playlist model and its list adapter. One test builds a playlist from the Radio133866
 * resource arrays and checks the count, track kinds and folder. The other binds a two-track
 * playlist to a RecyclerView laid out at a fixed size, then checks row text, the current-track
 * indicator, and that tap and long press reach the listeners with the row position.
 */
package com.mivorio.dev295341.app289476;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

    @Test
    public void playlistFromResourceArraysHasOneItemPerFile() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        // The path is set before addTracks; the folder asserted below is its first segment.
        builder.path = "Radio133866/radio_playlist_289476_295341_133866";
        Playlist playlist = builder.addTracks(RuntimeEnvironment.getApplication(), R.array.Radio133866_track_files,
                R.array.Radio133866_track_titles, R.array.Radio133866_track_descriptions,
                R.array.Radio133866_track_types).build();

        // Five entries in the Radio133866 arrays: index 0 is expected to be a live stream, 3 an
        // asset and 4 a downloadable file.
        assertEquals(5, playlist.size());
        assertTrue(playlist.getItem(0).type.isLiveStream());
        AudioItem jingle = playlist.getItem(3);
        assertEquals("Station Jingle", jingle.title);
        assertEquals("The station jingle", jingle.description);
        assertTrue(jingle.isAsset());
        assertEquals("Radio133866", playlist.folder);
        assertTrue(playlist.getItem(4).isDownloadable());
    }

    @Test
    public void adapterShowsOneRowPerTrackAndPassesTapsOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The "stream" and "file" types give a live row at 0 and a downloadable row at 1.
        Playlist playlist = new Playlist.PlaylistBuilder("Radio133866/list", "Radio").addTracks(
                new String[] {"http://localhost/a", "http://localhost/b.mp3"}, new String[] {"Live", "Show"},
                new String[] {"", "A show"}, new String[] {"stream", "file"}).build();
        // Index 1 is current, so only its row should show the indicator.
        playlist.setCurrentIndex(1);
        final List<Integer> clicks = new ArrayList<Integer>();
        final List<Integer> menus = new ArrayList<Integer>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.TrackClickListener() {
            @Override
            public void onTrackClick(int position) {
                clicks.add(position);
            }
        }, new PlaylistAdapter.TrackContextMenuListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                menus.add(position);
            }
        }, playlist, R.layout.audio_list_row_radio133866);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Measure and layout are run by hand so the RecyclerView creates its rows; 480x800 px fits
        // both, hence a child count of 2.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Show", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_indicator).getVisibility());
        assertFalse(list.getChildAt(0).findViewById(R.id.row_indicator).getVisibility() == View.VISIBLE);
        row.performClick();
        // The long click is expected to reach onCreateTrackContextMenu with the same position as
        // the tap.
        row.performLongClick();
        assertEquals(1, (int) clicks.get(0));
        assertEquals(1, (int) menus.get(0));
    }
}
