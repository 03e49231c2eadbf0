package com.galbetra.BuenasNochesConFlores;

/**
 * Receives clicks on gallery entries.
 */
public interface GalleryItemClickListener {
    void onItemClick(int position);
}
