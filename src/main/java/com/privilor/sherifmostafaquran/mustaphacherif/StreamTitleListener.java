/*
 * Adapts StreamMetadataReader callbacks to one player and item. Each new title goes to
 * showStreamTitle with the bound item, and the message of a known error code is stored in the
 * player's streamError. Both callbacks come on the main thread, because the reader posts them
 * there.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

/**
 * Listener bound to one player and one item, forwarding that item's stream metadata to the player.
 */
final class StreamTitleListener implements StreamMetadataReader.Listener {
    final Audioplayer_1610892308_a2e67fab48 player;
    final AudioItem item;

    StreamTitleListener(Audioplayer_1610892308_a2e67fab48 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override // StreamMetadataReader.Listener
    public final void onMetadata(StreamMetadata metadata) {
        Audioplayer_1610892308_a2e67fab48.showStreamTitle(this.player, this.item, metadata);
    }

    @Override // StreamMetadataReader.Listener
    public final void onError(String message, int code) {
        // Only these error codes keep their message.
        if (code == -3 || code == -1) {
            // Other codes are dropped, and streamError keeps any earlier message.
            this.player.streamError = message;
        }
    }
}
