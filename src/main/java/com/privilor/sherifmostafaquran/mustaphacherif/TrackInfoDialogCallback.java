/*
 * Fills the same player info fields as ItemInfoDialogRunnable, but takes artist, album and genre
 * from the TrackInfo result; title and description still come from the item. Unlike that runnable,
 * it calls removeInfoDialog after setting infoReady rather than before writing the fields, just
 * ahead of showDialog(2).
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

/**
 * Callback for one item's track info. It closes dialog 3, fills the player's info fields, marks
 * them ready, then shows dialog 2.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audioplayer_1610892308_a2e67fab48 player;
    final AudioItem item;

    TrackInfoDialogCallback(Audioplayer_1610892308_a2e67fab48 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override // TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        Audioplayer_1610892308_a2e67fab48.clearInfoReady(this.player);
        this.player.infoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and genre as empty strings
        // instead of null.
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoGenre = trackInfo.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        // TrackInfo has no comment field, so the comment is always blank.
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        Audioplayer_1610892308_a2e67fab48.composeInfoText(this.player);
        // infoReady is set before showDialog(2) is called.
        this.player.infoReady = true;
        Audioplayer_1610892308_a2e67fab48.removeInfoDialog(this.player);
        this.player.showDialog(2);
    }
}
