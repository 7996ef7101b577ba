/*
 * Immutable holder of one stream title, created by StreamMetadataReader each time the title
 * changes.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

/**
 * Metadata sent within a stream.
 */
final class StreamMetadata {
    final String title;

    StreamMetadata(String title) {
        this.title = title;
    }
}
