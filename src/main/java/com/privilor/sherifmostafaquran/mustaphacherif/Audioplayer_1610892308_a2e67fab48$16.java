package com.privilor.sherifmostafaquran.mustaphacherif;

/**
 * Listener bound to one player and one item, forwarding that item's stream metadata to the player.
 */
final class Audioplayer_1610892308_a2e67fab48$16 implements StreamMetadataReader.Listener {
    final Audioplayer_1610892308_a2e67fab48 player;
    final AudioItem item;

    Audioplayer_1610892308_a2e67fab48$16(Audioplayer_1610892308_a2e67fab48 audioplayer_1610892308_a2e67fab48, AudioItem audioItem) {
        this.player = audioplayer_1610892308_a2e67fab48;
        this.item = audioItem;
    }

    @Override // StreamMetadataReader.Listener
    public final void onMetadata(StreamMetadata metadata) {
        Audioplayer_1610892308_a2e67fab48.access$3300(this.player, this.item, metadata);
    }

    @Override // StreamMetadataReader.Listener
    public final void onError(String str, int i) {
        // Only these error codes keep their message.
        if (i == -3 || i == -1) {
            // Other codes are dropped, and streamError keeps any earlier message.
            this.player.streamError = str;
        }
    }
}
