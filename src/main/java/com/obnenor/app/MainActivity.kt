package com.obnenor.app

/**
 * Request code that tells image editor results apart; it must not clash with other request codes
 * used by the same caller.
 */
const val REQUEST_IMAGE_EDITOR = 4
