/*
 * Declares one enum with three constants and nothing else.
 */
package com.wellevex.ad.bean

enum class Mediation { ADMOB, MAX, LEVEL_PLAY }
