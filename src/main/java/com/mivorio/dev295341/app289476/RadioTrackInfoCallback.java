package com.mivorio.dev295341.app289476;

final class RadioTrackInfoCallback implements TrackInfoTask.Listener {
    final Radio235804 this$0;
    final AudioItem val$a;

    RadioTrackInfoCallback(Radio235804 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$a.title;
        // With no metadata, artist, album and year are blanked rather than left over from an
        // earlier track.
        if (trackMetadata != null) {
            this$0.trackInfoArtist = trackMetadata.artist;
            this$0.trackInfoAlbum = trackMetadata.album;
            this$0.trackInfoYear = trackMetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared on every call, so no stale stream info shows with this item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;
        this$0.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
