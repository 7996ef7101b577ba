package com.privilor.sherifmostafaquran.mustaphacherif;

/**
 * Callback for one item's track info. It closes dialog 3, fills the player's info fields, marks
 * them ready, then shows dialog 2.
 */
final class Audioplayer_1610892308_a2e67fab48$17 implements TrackInfoCallback {
    final Audioplayer_1610892308_a2e67fab48 player;
    final AudioItem item;

    Audioplayer_1610892308_a2e67fab48$17(Audioplayer_1610892308_a2e67fab48 audioplayer_1610892308_a2e67fab48, AudioItem audioItem) {
        this.player = audioplayer_1610892308_a2e67fab48;
        this.item = audioItem;
    }

    @Override // TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        Audioplayer_1610892308_a2e67fab48.access$5300(this.player);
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
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        Audioplayer_1610892308_a2e67fab48.access$5100(this.player);
        // infoReady is set before showDialog(2) is called.
        this.player.infoReady = true;
        Audioplayer_1610892308_a2e67fab48.access$5500(this.player);
        this.player.showDialog(2);
    }
}
