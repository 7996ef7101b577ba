/*
 * Builds the player's info dialog from an item alone, with no lookup result. Title and description
 * come from the item, and artist, album, genre and comment are set to empty strings. Dialog 3 is
 * removed and clearInfoReady and removeInfoDialog are called before any field is written.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

/**
 * Shows dialog 2 without a lookup result. Only title and description come from the item, and the
 * other fields are blank.
 */
final class ItemInfoDialogRunnable implements Runnable {
    final Audioplayer_1610892308_a2e67fab48 player;
    final AudioItem item;

    ItemInfoDialogRunnable(Audioplayer_1610892308_a2e67fab48 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1610892308_a2e67fab48.clearInfoReady(this.player);
        Audioplayer_1610892308_a2e67fab48.removeInfoDialog(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        // Runs only after all six info fields hold this item's values.
        Audioplayer_1610892308_a2e67fab48.composeInfoText(this.player);
        // infoReady is set before showDialog(2) is called.
        this.player.infoReady = true;
        this.player.showDialog(2);
    }
}
