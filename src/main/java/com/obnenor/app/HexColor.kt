/*
 * Moshi qualifier; runtime retention lets Moshi see it when choosing adapters.
 */
package com.obnenor.app

import com.squareup.moshi.JsonQualifier

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class HexColor
