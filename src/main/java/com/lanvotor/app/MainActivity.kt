package com.lanvotor.app

/**
 * Same host as the Api and Track endpoints.
 */
private const val APP_URL = "https://service.example/app"
private const val SITE = "https://service.example"

private const val BG = "#06080D"
