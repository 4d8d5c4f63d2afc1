/*
 * Callback interface that delivers a chosen PhotoFilter to its implementer.
 */
package com.obnenor.app;

import ja.burhanrashid52.photoeditor.PhotoFilter;

public interface FilterListener {
    void onFilterSelected(PhotoFilter photoFilter);
}
